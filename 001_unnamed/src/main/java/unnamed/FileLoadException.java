package unnamed;

/**
 * Indicates that a file could not be loaded, e.g. because it is not
 * in the list of allowed paths.
 */
public final class FileLoadException extends Exception {
    /**
     * AnalyzerConfigs.parseFile passes the rejected file path itself as the message.
     */
    public FileLoadException(String message) {
        super(message);
    }
}
