package org.lorlerix.agent.api.model;

/**
 * Stand-in for the vendor agent library's project setup status (a separate library that can't be had here),
 * written from this project's calls.
 */
public enum ProjectSetupStatus {
    SUCCESS, FAILED
}
