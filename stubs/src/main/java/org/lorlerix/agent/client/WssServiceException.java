package org.lorlerix.agent.client;

/**
 * Stand-in for the vendor agent client's service error (a separate library that can't be had here),
 * written from this project's calls.
 */
public class WssServiceException extends Exception {

    public WssServiceException(String message) {
        super(message);
    }

    public WssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
