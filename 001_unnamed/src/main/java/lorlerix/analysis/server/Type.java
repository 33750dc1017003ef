package lorlerix.analysis.server;

/**
 * Which framework checker to use.
 */
public enum Type {
    /**
     * Only these two checkers can be chosen.
     */
    PROD, TESTING
}
