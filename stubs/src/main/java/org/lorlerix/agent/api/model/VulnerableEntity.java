package org.lorlerix.agent.api.model;

import lombok.Getter;

/**
 * Stand-in for the vendor agent library's vulnerable entity: an element with its line range (a separate library that can't be had here),
 * written from this project's calls.
 */
@Getter
public class VulnerableEntity {

    private Integer startLine;
    private Integer endLine;
    private String element;
}
