package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the vendor agent library's project model: a project and its dependencies (a separate library that can't be had here),
 * written from this project's calls.
 */
@Getter
@Setter
public class AgentProjectInfo implements Serializable {

    private Coordinates coordinates;
    private ProjectSetupStatus projectSetupStatus;
    private Collection<DependencyInfo> dependencies = new ArrayList<>();
}
