/*
 * Completes one process run: waitForResult blocks until exit, closes the process streams whether
 * or not waiting succeeds, logs the exit code, wraps any captured output and calls afterEnd;
 * afterStop runs on every path, failures included.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Waits for a started process, closes its streams and reports the result to the listeners.
 */
public final class ProcessExecution {
	private final Process process;
	private final ProcessSettings settings;
	private final ProcessKiller killer;
	private final StreamCloser closer;
	private final ByteArrayOutputStream out;
	private final ProcessListener listener;
	private final LogAction logAction;

	public ProcessExecution(final Process process, final ProcessSettings settings, final ProcessKiller killer, final StreamCloser closer, final ByteArrayOutputStream out, final ProcessListener listener, final LogAction logAction) {
		this.process = process;
		this.settings = settings;
		this.killer = killer;
		this.closer = closer;
		this.out = out;
		this.listener = listener;
		this.logAction = logAction;
	}

	public final ProcessResult waitForResult() throws InterruptedException {
		try {
			int exit;
			try {
				exit = this.process.waitFor();
			} catch (InterruptedException e) {
				// On interruption the process is destroyed before the exception is rethrown, and
				// afterEnd is skipped.
				this.killer.destroy(this.process);
				throw e;
			} finally {
				this.closer.closeStreams(this.process);
			}
			this.logAction.log(ProcessExecutor.logger, "{} stopped with exit code {}", this.settings.arguments, exit);
			// The output is null when no capture stream was given, and ProcessResult.output() then
			// throws.
			ProcessResult result = new ProcessResult(exit, this.out == null ? null : new OutputBytes(this.out.toByteArray()));
			this.listener.afterEnd(this.process, result);
			return result;
		} finally {
			this.listener.afterStop(this.process);
		}
	}
}
