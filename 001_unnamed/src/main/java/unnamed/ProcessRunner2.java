package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public final class ProcessRunner2 {
  private ProcessBuilder processBuilder;
  public String output;

  public ProcessRunner2(String path, String[] args) {
    File dir = new File(path);
    this.processBuilder = new ProcessBuilder(args).directory(dir);
    // stderr is merged into stdout so one reader drains both and the child cannot block on a full
    // pipe.
    processBuilder.redirectErrorStream(true);
  }

  public final int run() {
    Process proc = null;
    try {
      proc = processBuilder.start();

      // Read the output from the command
      InputStream stdout = proc.getInputStream();
      BufferedReader stdoutBuffered = new BufferedReader(new InputStreamReader(stdout));

      String outputLine = stdoutBuffered.readLine();
      StringBuilder bld = new StringBuilder();
      // Loop until there are no more lines
      while (outputLine != null) {
        // Lines are joined with no separators.
        bld.append(outputLine);
        outputLine = stdoutBuffered.readLine();
      }
      stdoutBuffered.close();
      output = bld.toString();
      // Output is read to the end before waiting. If the 60 s timeout passes, exitValue throws and
      // this becomes a RuntimeException, and the still running process is destroyed.
      proc.waitFor(60, TimeUnit.SECONDS);
      int ret = proc.exitValue();
      return ret;
    } catch (Exception e) {
      throw new RuntimeException("Failed executing process", e);
    } finally {
      if (proc != null) {
        proc.destroy();
      }
    }
  }
}
