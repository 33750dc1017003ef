/*
 * Holds shared log actions: noOp drops every call, and debug logs at debug level.
 */
package unnamed;

public final class LogActions {
	public static final LogAction noOp = new NoOpLogAction();
	public static final LogAction debug;

	static {
		new TraceLogAction();
		debug = new DebugLogAction();
		new InfoLogAction();
	}
}
