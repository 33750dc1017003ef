/*
 * Exercises the shared logger against a fresh temporary folder in each test. It covers lines
 * logged only in debug mode, error entries with message codes, JSON dumps written into the log and
 * into separate files, and rolling over to a new log file. Each test points the singleton at its
 * own folder first and turns debug off afterwards, because the instance and its settings outlive
 * any single test.
 */
package lorlerix.analysis.utils;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class LoggerQueueSingletonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    @Before
    public void useTempFolder() {
        logger.setNewTempPath(tmp.getRoot().toPath());
    }

    @After
    public void debugOff() {
        logger.setDebug(false);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(logger.getFilename()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesLinesErrorsAndJsonDumps() throws Exception {
        // This line is logged before debug is on, so it must never reach the file.
        logger.infoWithDebug("dropped while debug is off", getClass());
        logger.setDebug(true);
        logger.infoWithDebug("first line", getClass());
        logger.error(MessageCode.EUA110, "a.js", "failed to convert", getClass());
        logger.safeLogInfo(Collections.singletonMap("k", 1), "dump: ", getClass());
        // The test expects a Class object to fail JSON serialization, so the log gets the
        // caught-throwable note instead of a dump.
        logger.safeLogInfo(String.class, "class: ", getClass());
        logger.infoInNewFile(Collections.singletonMap("k", 2), "dump.json", java.util.Map.class);

        String log = log();
        assertFalse(log.contains("dropped"));
        assertTrue(log.contains(" first line (LoggerQueueSingletonTest)"));
        assertTrue(log.contains("[EUA110] a.js failed to convert (LoggerQueueSingletonTest)"));
        assertTrue(log.contains("dump: {\"k\":1}"));
        // The double space comes from the "class: " prefix being followed by " : ".
        assertTrue(log.contains("class:  : Caught throwable in json serialization:"));
        assertTrue(logger.hasErrors());
        assertEquals("[EUA110] a.js failed to convert (LoggerQueueSingletonTest)",
                logger.getMessages().get(logger.getMessages().size() - 1).toString());
        // infoInNewFile writes pretty-printed JSON to a data folder under the logger's temp path.
        String json = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("data/dump.json")), StandardCharsets.UTF_8);
        assertEquals("{\n  \"k\": 2\n}", json);
    }

    @Test
    public void rollsOverPastTheSizeLimit() throws Exception {
        Thread.sleep(1100);
        Path first = logger.getFilename();
        try (RandomAccessFile file = new RandomAccessFile(first.toFile(), "rw")) {
            // A size of exactly 2000000 bytes keeps the same file, while 2000001 switches to a new
            // one, so the limit is passed only when the size exceeds it.
            file.setLength(2000000);
            assertEquals(first, logger.getFilename());
            file.setLength(2000001);
        }
        Path next = logger.getFilename();
        assertNotEquals(first, next);
        logger.setDebug(true);
        logger.infoWithDebug("after roll-over", getClass());
        // The first file keeps its length, which shows that later lines go only to the new file.
        assertEquals(2000001, first.toFile().length());
        assertTrue(log().contains("after roll-over"));
    }
}
