/*
 * Base class for process lifecycle callbacks; every hook is an empty method, so subclasses
 * override only what they need.
 */
package unnamed;

public abstract class ProcessListener {
	public void beforeStart(final ProcessExecutor executor) {
	}

	public void afterStart(final Process process, final ProcessExecutor executor) {
	}

	public void afterEnd(final Process process, final ProcessResult result) {
	}

	public void afterStop(final Process process) {
	}
}
