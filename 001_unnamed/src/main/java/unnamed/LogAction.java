/*
 * Strategy for writing one formatted log message to a given logger.
 */
package unnamed;

import org.slf4j.Logger;

public interface LogAction {
	void log(final Logger logger, final String format, final Object... arguments);
}
