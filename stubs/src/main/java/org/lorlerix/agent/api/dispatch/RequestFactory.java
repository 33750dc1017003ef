package org.lorlerix.agent.api.dispatch;

import lombok.AllArgsConstructor;

/**
 * Stand-in for the vendor agent library's request factory: holds the agent name and versions that a service copy is
 * rebuilt from (read by field name) (a separate library that can't be had here), written from this project's calls.
 */
@AllArgsConstructor
public class RequestFactory {

    private final String agent;
    private final String agentVersion;
    private final String pluginVersion;
}
