package unnamed;

/**
 * A scan of the analyzed sources failed.
 */
public final class ScanException extends Exception {

    /**
     * A checked exception, so callers of a scan must handle or declare it.
     */
    public ScanException(String message) {
        super(message);
    }
}
