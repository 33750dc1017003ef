package org.lorlerix.agent.api.model;

/**
 * Stand-in for the vendor agent library's kind of dependency (a separate library that can't be had here),
 * written from this project's calls.
 */
public enum DependencyType {
    MAVEN, NPM, PYTHON, GO
}
