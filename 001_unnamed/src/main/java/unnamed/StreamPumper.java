/*
 * Copies bytes from an input stream to an output stream until its stopped flag is set.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamPumper implements Runnable {
	private static final Logger logger;
	private final InputStream input;
	private final OutputStream output;
	volatile boolean stopped;

	public StreamPumper(final InputStream input, final OutputStream output) {
		this.input = input;
		this.output = output;
		this.stopped = false;
	}

	@Override
	public void run() {
		try {
			while (!this.stopped) {
				// Reads one byte at a time only while bytes are available, so it never blocks on
				// read. After draining, it flushes and sleeps 100 ms before polling again.
				while (this.input.available() > 0 && !this.stopped) {
					this.output.write(this.input.read());
				}
				this.output.flush();
				Thread.sleep(100L);
			}
		} catch (Exception e) {
			StreamPumper.logger.error("Got exception while reading/writing the stream", e);
		}
	}

	static {
		logger = LoggerFactory.getLogger(StreamPumper.class);
	}
}
