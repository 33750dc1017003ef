/*
 * Unchecked exception that keeps the process result it concerns alongside its message.
 */
package unnamed;

public class ExecutionRuntimeException extends RuntimeException {
	private final ProcessResult context;

	public ExecutionRuntimeException(final String message, final ProcessResult context) {
		super(message);
		this.context = context;
	}
}
