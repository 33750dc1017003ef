/*
 * Attaches to a process's input, output and error streams, and starts and stops moving data
 * through them.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamHandler {
	void setProcessInput(OutputStream os);

   void setProcessOutput(InputStream is);

   void setProcessError(InputStream is);

	void start();

	void stop();
}
