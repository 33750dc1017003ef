/*
 * Listener whose after-start and after-stop callbacks do nothing; both are final, so subclasses
 * cannot change them.
 */
package unnamed;

public class NoOpProcessListener extends ProcessListener {
	@Override
	public final void afterStart(final Process process, final ProcessExecutor executor) {
	}

	@Override
	public final void afterStop(final Process process) {
	}
}
