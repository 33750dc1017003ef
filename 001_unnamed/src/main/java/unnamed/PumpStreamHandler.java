/*
 * The setters only queue threads; start launches them and stop joins them, so callers must run the
 * setters, then start, then stop once the process has ended. The logging context of the thread
 * calling the setters is copied into each pump thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Copies the process stdout and stderr into the given targets and feeds the given input to the
 * process stdin, each on its own daemon thread. A null target leaves that stream unread.
 */
public class PumpStreamHandler implements StreamHandler {
	public final OutputStream out;
	public final OutputStream err;
	public final InputStream input;
	private final List<Thread> threads = new ArrayList<>();

	public PumpStreamHandler(final OutputStream out, final OutputStream err, final InputStream input) {
		this.out = out;
		this.err = err;
		this.input = input;
	}

	@Override
	public void setProcessInput(final OutputStream os) {
		if (this.input == null) {
			// With no input, the process stdin is closed at once, so a program reading it sees end
			// of stream instead of blocking.
			close(os);
		} else {
			this.addThread(() -> {
				copy(this.input, os);
				// Closing after the copy tells the process that its input has ended.
				close(os);
			});
		}
	}

	@Override
	public void setProcessOutput(final InputStream is) {
		if (this.out != null) {
			this.addThread(() -> copy(is, this.out));
		}
	}

	@Override
	public void setProcessError(final InputStream is) {
		if (this.err != null) {
			this.addThread(() -> copy(is, this.err));
		}
	}

	private void addThread(Runnable task) {
		Map<String, String> context = MDC.getCopyOfContextMap();
		Thread thread = new Thread(context == null ? task : new MdcPropagatingRunnable(task, context));
		// Daemon threads do not keep the JVM alive if a pump blocks on a stream that never ends.
		thread.setDaemon(true);
		this.threads.add(thread);
	}

	@Override
	public void start() {
		for (Thread thread : this.threads) {
			thread.start();
		}
	}

	@Override
	public void stop() {
		try {
			for (Thread thread : this.threads) {
				// Joining before flushing means all copied bytes have reached the targets; an
				// interrupt ends the wait, restores the flag and skips both flushes.
				thread.join();
			}
			if (this.out != null) {
				this.out.flush();
			}
			if (this.err != null) {
				this.err.flush();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			ProcessExecutor.logger.debug("Failed to flush the process output", e);
		}
	}

	private static void copy(final InputStream is, final OutputStream os) {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) != -1; ) {
				os.write(buffer, 0, n);
			}
		} catch (IOException e) {
			ProcessExecutor.logger.debug("Got exception while reading/writing the stream", e);
		}
	}

	private static void close(final OutputStream os) {
		try {
			os.close();
		} catch (IOException e) {
			ProcessExecutor.logger.debug("Failed to close the process input", e);
		}
	}
}
