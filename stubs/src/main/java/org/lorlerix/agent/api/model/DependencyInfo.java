package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the vendor agent library's dependency model: one dependency and its children; equal on its coordinates, SHA-1 and
 * path, not its children (a separate library that can't be had here),
 * written from this project's calls.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"groupId", "artifactId", "version", "commit", "sha1", "systemPath"})
public class DependencyInfo implements Serializable {

    private String groupId;
    private String artifactId;
    private String version;
    private String type;
    private String classifier;
    private String scope;
    private String sha1;
    private String commentlessSha1;
    private String otherPlatformSha1;
    private String additionalSha1;
    private String systemPath;
    private String filename;
    private String commit;
    private String dependencyFile;
    private String architecture;
    private DependencyType dependencyType;
    private Map<String, String> checksums = new HashMap<>();
    private Collection<DependencyInfo> children = new ArrayList<>();
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();
}
