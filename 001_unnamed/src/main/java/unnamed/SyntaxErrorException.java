/*
 * ParseFailureException subtype thrown when a nested cause's message mentions SyntaxError, so
 * callers can tell syntax errors apart.
 */
package unnamed;

public final class SyntaxErrorException extends ParseFailureException {
    private AnalyzerConfigs parser;

    public SyntaxErrorException(AnalyzerConfigs parser, String errorMessage, Throwable exception) {
        super(parser, errorMessage, exception);
        this.parser = parser;
    }
}
