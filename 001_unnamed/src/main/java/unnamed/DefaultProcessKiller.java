/*
 * Ends a process by calling Process.destroy; one shared instance is exposed as destroyer.
 */
package unnamed;

public final class DefaultProcessKiller implements ProcessKiller {
   public static final ProcessKiller destroyer = new DefaultProcessKiller();
	@Override
	public final void destroy(final Process process) {
		process.destroy();
	}

}
