package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The process input is an OutputStream to write into. The process output and error are
 * InputStreams read from it.
 */
public interface StreamHandler {
	void setProcessInput(OutputStream p0);

   void setProcessOutput(InputStream p0);

   void setProcessError(InputStream p0);

	void start();

	void stop();
}
