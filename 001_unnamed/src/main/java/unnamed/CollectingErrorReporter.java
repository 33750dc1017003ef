/*
 * Collects Rhino parser errors as text lines of the form message: source@line: lineSource, so the
 * caller can read them after parsing, while warnings are dropped.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

final class CollectingErrorReporter implements ErrorReporter {
	public CollectingErrorReporter() {
	}

	/**
	 * Package-visible so the parser's caller reads it directly; as a set, identical error lines
	 * are kept only once.
	 */
	Set<String> errors = new HashSet<>();

	@Override
	public final void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		errors.add(message + ": " + sourceName + "@" + line + ": " + lineSource);
	}

	@Override
	public final EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource,
			int lineOffset) {
		// Recorded the same way as an ordinary error.
		error(message, sourceName, line, lineSource, lineOffset);
		// The parser throws what is returned here.
		return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
	}

	@Override
	public final void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
	}
}
