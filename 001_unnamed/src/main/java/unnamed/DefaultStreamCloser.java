/*
 * Closes the three standard streams of a process, after first stopping its stream handler if one
 * is set, so no pumping continues on closed streams. Every close is attempted even when an earlier
 * one fails. Failures are collected, and the first is thrown unchecked with the later ones
 * attached as suppressed.
 */
package unnamed;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStreamCloser implements StreamCloser {
	private static final Logger logger = LoggerFactory.getLogger(DefaultStreamCloser.class);

	private StreamHandler streamHandler;

	public DefaultStreamCloser(final StreamHandler streamHandler) {
		this.streamHandler = streamHandler;
	}

	@Override
	public final void closeStreams(final Process process) {
		if (this.streamHandler != null) {
			this.streamHandler.stop();
		}
		IOException exception = null;

		try {
			process.getOutputStream().close();
		} catch (IOException e) {
			// An output stream already reported as closed is only traced, not counted as a
			// failure.
			if (e.getMessage().equals("Stream closed")) {
				logger.trace("Failed to close process output stream:", e);
			} else {
				exception = mergeExceptions(exception, e);
			}
		}

		try {
			process.getInputStream().close();
		} catch (IOException e) {
			exception = mergeExceptions(exception, e);
		}

		try {
			process.getErrorStream().close();
		} catch (IOException e) {
			exception = mergeExceptions(exception, e);
		}

		if (exception != null) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * For example, failures A then B yield A with B suppressed; when there is no earlier failure,
	 * the new one is returned as is.
	 */
	private static IOException mergeExceptions(IOException exception, IOException additional) {
		if (exception == null) {
			return additional;
		} else {
			Throwables.addSuppressed(exception, additional);
			return exception;
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
