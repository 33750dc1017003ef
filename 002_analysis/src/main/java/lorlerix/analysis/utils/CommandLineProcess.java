/*
 * Runs an external command in a given working directory, merging its error output into standard
 * output. execute reads that output to the end, stores it, then returns the exit code.
 * getProcessOutput gives null until execute has run.
 */
package lorlerix.analysis.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Helper class which acts as a utility to execute commands by spawning processes
 */
public class CommandLineProcess {
    private static final int PROCESS_TIMEOUTS_SECONDS = 60;
    private ProcessBuilder processBuilder;
    private boolean debug;
    private String processOutput;

    public CommandLineProcess(String rootDirectory, String[] args, boolean debug) {
        this(rootDirectory, args);
        this.debug = debug;
    }

    public CommandLineProcess(String rootDirectory, String[] args) {
        File workingDirectory = new File(rootDirectory);
        processBuilder = new ProcessBuilder(args).directory(workingDirectory);
        processBuilder.redirectErrorStream(true);
    }

    public int execute() {
        try {
            Process process = processBuilder.start();
            processOutput = readStream(process.getInputStream());
            // The output is read to end of stream before this wait. If the process is still alive
            // after 60 seconds, exitValue throws, and execute wraps that in a RuntimeException.
            process.waitFor(PROCESS_TIMEOUTS_SECONDS, TimeUnit.SECONDS);
            return process.exitValue();
        } catch (Exception e) {
            throw new RuntimeException("Failed executing process", e);
        }
    }

    private String readStream(InputStream st) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(st));
        String line = reader.readLine();
        StringBuilder res = new StringBuilder();

        // Lines are joined with no separator, so "a" and "b" become "ab".
        while (line != null) {
            res.append(line);
            if (debug) {
                System.out.println(line);
            }
            line = reader.readLine();
        }

        return res.toString();
    }

    public String getProcessOutput() {
        return processOutput;
    }
}
