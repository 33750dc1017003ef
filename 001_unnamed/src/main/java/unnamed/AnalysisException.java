/*
 * Checked exception for analysis failures, with an optional underlying cause.
 */
package unnamed;

public final class AnalysisException extends Exception {
	public AnalysisException(String message, Throwable cause) {
		super(message, cause);
	}

	public AnalysisException(String message) {
		super(message);
	}
}
