/*
 * Strategy for closing the standard streams of a process.
 */
package unnamed;

public interface StreamCloser {
	void closeStreams(Process process);
}
