/*
 * Runs the configured interpreter with a command line as a child process and returns its standard
 * output decoded as UTF-8. Subclasses set the protected interpreter field before calling execute.
 * The interpreter and the command are joined with a space and then split back on single spaces
 * into process arguments. Standard error goes to a separate buffer and is used only to build the
 * message when the exit code is non-zero. Failures, including that non-zero exit, come out as a
 * RuntimeException that names the full command.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public abstract class PythonExecutor {

    protected String interpreter = null;

    protected PythonExecutor() {}

    protected final String execute(String command) {
        command = String.format("%s %s", interpreter, command);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ProcessExecutor executor = new ProcessExecutor();
            // Splitting on single spaces turns an argument that contains a space into several
            // arguments. Consecutive spaces produce empty strings, and these pass through
            // quoteEmptyArguments.
            executor.processBuilder.command(ProcessExecutor.quoteEmptyArguments(Arrays.asList(command.split(" "))));
            ProcessExecutor.checkStreamHandler(executor.streamHandler, true);
            executor.readOutput = true;
            executor.logAction = LogActions.debug;
            executor.setErrorStream(outputStream);
            executor.listeners.beforeStart(executor);
            if (executor.processBuilder.command().isEmpty()) {
                throw new IllegalStateException("Command has not been set.");
            }
            ProcessExecutor.checkStreamHandler(executor.streamHandler, executor.readOutput);
            executor.applyEnvironment();
            executor.logAction.log(ProcessExecutor.logger, "Executing " + executor.getCommandDescription());
            Process process = executor.start();
            executor.logAction.log(ProcessExecutor.logger, "Started {}", process);
            ProcessSettings info = new ProcessSettings(new ArrayList<>(executor.processBuilder.command()), executor.processBuilder.directory(),
                    new LinkedHashMap<>(executor.environment), null);

            // when reading output, capture it while still passing it to the configured output
            StreamHandler streams = executor.streamHandler;
            ByteArrayOutputStream capturedOutput = null;
            if (executor.readOutput) {
                PumpStreamHandler pump = (PumpStreamHandler) executor.streamHandler;
                capturedOutput = new ByteArrayOutputStream();
                OutputStream target = capturedOutput;
                OutputStream out = pump.out;
                if (out != null && !(out instanceof NullOutputStream)) {
                    target = new TeeOutputStream(out, target);
                }
                streams = new PumpStreamHandler(target, pump.err, pump.input);
            }

            ProcessResult outcome = executor.createResult(process, info, streams, capturedOutput).waitForResult();
            String ret = outcome.output().decode("UTF-8");
            String streamed = outputStream.toString("UTF-8");
            int exitValue = outcome.exitValue;

            // The streamed text is standard error, gathered through setErrorStream, so the
            // script's diagnostics appear in the failure message.
            if (exitValue != 0) {
                throw new Exception(String.format("Process failed [exit code = %d].%n%s", exitValue, streamed));
            }
            return ret;
        } catch (Exception e) {
            // This wraps the non-zero-exit Exception thrown above as well as any start or wait
            // failure, and keeps the original as the cause.
            throw new RuntimeException(String.format("Python executor failed for command %s", command), e);
        }
    }
}
