/*
 * Unchecked exception for a file that failed to parse, carrying the cause and the parser instance
 * that was running.
 */
package unnamed;

public class ParseFailureException extends RuntimeException {
    private AnalyzerConfigs parser;

    public ParseFailureException(AnalyzerConfigs parser, String errorMessage, Throwable exception) {
        super(errorMessage, exception);
        this.parser = parser;
    }
}
