package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * The loggers of the agent classes, from SLF4J.
 */
public class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
