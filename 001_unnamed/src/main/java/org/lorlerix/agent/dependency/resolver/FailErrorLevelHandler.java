package org.lorlerix.agent.dependency.resolver;

import org.slf4j.Logger;

/**
 * Reports a failed step of a dependency resolver at error level.
 */
public class FailErrorLevelHandler {

    public void handleFailErrorLevel(String message, Logger logger, String stage) {
        // For example, stage "Init" and message "x" log "Init failed: x".
        logger.error("{} failed: {}", stage, message);
    }
}
