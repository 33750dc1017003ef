/*
 * Collects Rhino parse errors as text in a set, so identical reports are kept once, and drops
 * warnings. Parser reads the set after parsing to record errors per thread and source name.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

class Reporter implements ErrorReporter {

	private Set<String> errors = new HashSet<>();

	public Reporter() {
	}

	public Set<String> getErrors() {
		return errors;
	}

	@Override
	public void error(String message, String sourceName, int line, String lineText, int lineOffset) {
		// The format is "message: source@line: line text"; the column offset is not kept.
		errors.add(message + ": " + sourceName + "@" + line + ": " + lineText);
	}

	@Override
	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineText,
			int lineOffset) {
		error(message, sourceName, line, lineText, lineOffset);
		// The parser throws what is returned here.
		return new EvaluatorException(message, sourceName, line, lineText, lineOffset);
	}

	@Override
	public void warning(String message, String sourceName, int line, String lineText, int lineOffset) {

	}
}
