package unnamed;

/**
 * Exit value of a finished process and, when it was read, its output.
 */
public final class ProcessResult {
	public final int exitValue;
	private final OutputBytes output;

	public ProcessResult(final int exitValue, final OutputBytes output) {
		this.exitValue = exitValue;
		this.output = output;
	}

	/**
	 * Throws IllegalStateException when the output was not captured. exitValue is always set.
	 */
	public final OutputBytes output() {
		if (this.output == null) {
			throw new IllegalStateException("output was not read");
		}
		return this.output;
	}
}
