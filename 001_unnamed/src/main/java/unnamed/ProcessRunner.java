package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command in a fixed working directory and returns its standard output as one
 * string.
 */
public final class ProcessRunner {
    String[] args;
    private String workDir;

    public ProcessRunner(String workDir, String ...args) {
        this.workDir = workDir;
        // Null arguments are dropped here, so callers may pass optional values as null without
        // them reaching the command line.
        this.args = Arrays.stream(args)
                .filter(Objects::nonNull)
                .toArray(String[]::new);
    }

    /**
     * The command comes from the parameter, not the stored args; callers that want the stored args
     * must put them into the array themselves.
     */
    final String run(String[] args) {
        // stderr is discarded, not read, so the child cannot block on a full error pipe and it
        // stays out of the returned output.
        ProcessBuilder builder = new ProcessBuilder(args)
                .directory(new File(this.workDir))
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        StringBuilder output = new StringBuilder();
        Process p;

        try {
            p = builder.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Lines are joined with no separator, so line breaks in the output are lost; the
            // output is only usable when line breaks carry no meaning, as in JSON.
            String line = r.readLine();
            while (line != null) {
                output.append(line);
                line = r.readLine();
            }
            r.close();

            // Reading to end of stream comes before the wait, so the child cannot block on a full
            // output pipe; on a timeout the child is destroyed and the output read so far is still
            // returned.
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroy();
            }

        } catch (InterruptedException | IOException e) {
            // Both start failures and interruption surface as one unchecked exception.
            throw new RuntimeException("Failed executing process", e);
        }

        return output.toString();
    }
}
