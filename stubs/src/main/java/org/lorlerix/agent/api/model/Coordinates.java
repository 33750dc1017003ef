package org.lorlerix.agent.api.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the vendor agent library's project coordinates (a separate library that can't be had here),
 * written from this project's calls.
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
public class Coordinates implements Serializable {

    private String groupId;
    private String artifactId;
    private String version;
}
