/*
 * Runs a task with the given MDC map installed on the executing thread, then clears that thread's
 * MDC afterwards even when the task throws.
 */
package unnamed;

import java.util.Map;

import org.slf4j.MDC;

public final class MdcPropagatingRunnable implements Runnable {
	private final Runnable task;
	private final Map contextMap;

	public MdcPropagatingRunnable(final Runnable task, final Map contextMap) {
		this.task = task;
		this.contextMap = contextMap;
	}

	@Override
	public final void run() {
		MDC.setContextMap(this.contextMap);
		try {
			this.task.run();
		} finally {
			MDC.clear();
		}
	}
}
