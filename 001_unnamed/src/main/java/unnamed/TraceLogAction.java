/*
 * Forwards a log call to the logger's trace level, passing format and arguments unchanged.
 */
package unnamed;

import org.slf4j.Logger;

final class TraceLogAction implements LogAction {
	@Override
	public final void log(final Logger logger, final String format, final Object... arguments) {
		logger.trace(format, arguments);
	}
}
