package unnamed;

/**
 * Receives the progress of an analysis: a step done, or a percentage, with the analyzer's level.
 */
public interface ProgressListener {

    void update(boolean forceRegenerate, int level);

    /**
     * Reports a percentage rather than one finished step. level works as in update.
     */
    void updateWithPercent(boolean forceRegenerate, double percent, int level);
}
