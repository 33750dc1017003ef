/*
 * Log action that ignores every call and writes nothing.
 */
package unnamed;

import org.slf4j.Logger;

final class NoOpLogAction implements LogAction {
	@Override
	public final void log(final Logger logger, final String format, final Object... arguments) {
	}
}
