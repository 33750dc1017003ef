/*
 * Unchecked failure of an execution, carrying a message and the related process result.
 */
package unnamed;

public final class ExecutionFailure extends ExecutionRuntimeException {
	public ExecutionFailure(final String message, final ProcessResult context) {
		super(message, context);
	}
}
