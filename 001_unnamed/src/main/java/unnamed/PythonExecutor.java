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
        // The command is split on single spaces, so any argument containing a space becomes
        // several arguments.
        command = String.format("%s %s", interpreter, command);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ProcessRunner executor = new ProcessRunner();
            executor.builder.command(ProcessRunner.normalizeArguments(Arrays.asList(command.split(" "))));
            ProcessRunner.checkStreams(executor.streams, true);
            executor.readOutput = true;
            executor.logger = LogSinks.DEFAULT;
            executor = executor.redirectOutput(outputStream);
            executor.listeners.beforeStart(executor);
            if (executor.builder.command().isEmpty()) {
                throw new IllegalStateException("Command has not been set.");
            }
            ProcessRunner.checkStreams(executor.streams, executor.readOutput);
            executor.applyEnvironment();
            executor.logger.message(ProcessRunner.LOG, "Executing " + executor.commandLine());
            Process process = executor.startProcess();
            executor.logger.message(ProcessRunner.LOG, "Started {}", process);
            ProcessInfo info = new ProcessInfo(new ArrayList<>(executor.builder.command()), executor.builder.directory(),
                    new LinkedHashMap<>(executor.environment), null);

            // when reading output, capture it while still passing it to the configured output
            StreamHandler streams = executor.streams;
            ByteArrayOutputStream capturedOutput = null;
            if (executor.readOutput) {
                StreamPump pump = (StreamPump) executor.streams;
                capturedOutput = new ByteArrayOutputStream();
                OutputStream target = capturedOutput;
                OutputStream out = pump.out;
                // When output is read, it is both captured and still sent to the configured
                // output, unless that output discards its data.
                if (out != null && !(out instanceof DiscardingOutputStream)) {
                    target = new TeeStream(out, target);
                }
                streams = new StreamPump(target, pump.err, pump.input);
            }

            ProcessOutcome outcome = executor.monitor(process, info, streams, capturedOutput).waitForResult();
            String ret = outcome.output().asString("UTF-8");
            String streamed = outputStream.toString("UTF-8");
            int exitValue = outcome.exitValue;

            if (exitValue != 0) {
                // A non-zero exit throws with the streamed output; the catch below wraps it, along
                // with any other failure, in a RuntimeException naming the command.
                throw new Exception(String.format("Process failed [exit code = %d].%n%s", exitValue, streamed));
            }
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Python executor failed for command %s", command), e);
        }
    }
}
