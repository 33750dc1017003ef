/*
 * Tests the logback template. It is read and written to a temporary file, loaded into a new
 * LoggerContext with the properties it expects, and must write debug lines but not trace lines to
 * the file.
 */
package org.lorlerix.utils.logger;

import java.io.File;
import java.nio.charset.StandardCharsets;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class LoggerConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void templateConfiguresAFileLog() throws Exception {
        String template = LoggerConfiguration.readLoggerConfigFile(LoggerConfiguration.LOGBACK_CONFIG_FILE_TEMPLATE);
        String configFile = LoggerConfiguration.writeLoggerConfigFileToTempFolder(LoggerConfiguration.LOGBACK_CONFIG_FILE_RUNTIME, template);
        assertEquals(template, FileUtils.readFileToString(new File(configFile), StandardCharsets.UTF_8));

        // The name is placed under the given folder, and the file is later read back with .log
        // appended.
        String logFile = LoggerConfiguration.getLogFileName(tmp.getRoot().getPath());
        assertTrue(logFile.startsWith(tmp.getRoot().getPath() + File.separator));
        // A separate context, so configuring it leaves the logging of the rest of the run
        // untouched.
        LoggerContext context = new LoggerContext();
        // The console is off. The file level is the default, which the assertions below expect to
        // let debug through but not trace.
        context.putProperty(LoggerConfiguration.PARAM_LOG_CONSOLE_LEVEL, "OFF");
        context.putProperty(LoggerConfiguration.PARAM_LOG_FILE_LEVEL, LoggerConfiguration.LOGBACK_DEFAULT_LOG_LEVEL);
        context.putProperty(LoggerConfiguration.PARAM_LOG_FILE_MAX_SIZE, String.valueOf(LoggerConfiguration.LOGBACK_DEFAULT_MAX_FILE_SIZE));
        context.putProperty(LoggerConfiguration.PARAM_LOG_FILE_MAX_COUNT, String.valueOf(LoggerConfiguration.LOGBACK_DEFAULT_MAX_FILE_COUNT));
        context.putProperty(LoggerConfiguration.PARAM_LOG_FILE_PATH, logFile);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(configFile);
        org.slf4j.Logger logger = context.getLogger("scan");
        logger.trace("trace line");
        logger.debug("debug line");
        // Stopping the context stops its appenders, so the file is flushed and closed before it is
        // read.
        context.stop();

        String log = FileUtils.readFileToString(new File(logFile + ".log"), StandardCharsets.UTF_8);
        assertTrue(log.contains("debug line"));
        assertFalse(log.contains("trace line"));
    }

    @Test
    public void missingTemplateAndEmptyPathFallBack() {
        // A missing resource reads as an empty string.
        assertEquals("", LoggerConfiguration.readLoggerConfigFile("/missing.xml"));
        // An empty folder falls back to the default location.
        assertTrue(LoggerConfiguration.getLogFileName("").startsWith(LoggerConfiguration.LOGBACK_DEFAULT_LOCATION));
    }
}
