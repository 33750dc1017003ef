/*
 * Unchecked exception raised when a path given for parsing is null or empty.
 */
package unnamed;

public final class ImportParseException extends RuntimeException {
    public ImportParseException(String message) {
        super(message);
    }
}
