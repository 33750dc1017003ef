package org.lorlerix.utils.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import lorlerix.analysis.utils.CommandLineProcess;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs the commands of the dependency managers in a folder.
 */
public class Cli {

    private final Logger logger = LoggerFactory.getLogger(Cli.class);

    public String[] getCommandParams(String command, String... params) {
        return ArrayUtils.insert(0, params, command);
    }

    /**
     * True when the command ends with exit code 0; false when it fails or cannot be started.
     */
    public boolean runCmdWithoutOutput(String rootDirectory, String[] params) {
        try {
            return new CommandLineProcess(rootDirectory, params).execute() == 0;
        } catch (RuntimeException e) {
            logger.debug("Could not run {}: {}", String.join(" ", params), e.getMessage());
            return false;
        }
    }

    /**
     * The lines the command prints on its standard output, or null when it fails or cannot be started.
     */
    public List<String> runCmd(String rootDirectory, String[] params) {
        try {
            Process process = new ProcessBuilder(params).directory(new File(rootDirectory))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> lines = IOUtils.readLines(process.getInputStream(), Charset.defaultCharset());
            return process.waitFor() == 0 ? lines : null;
        } catch (IOException | InterruptedException e) {
            logger.debug("Could not run {}: {}", String.join(" ", params), e.getMessage());
            return null;
        }
    }
}
