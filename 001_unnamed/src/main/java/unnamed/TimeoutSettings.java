package unnamed;

/**
 * How long one try of an analysis may take.
 */
public interface TimeoutSettings {

    /** In milliseconds. */
    int getTimeout();
}
