/*
 * Runs a shell command in a temporary folder and checks three things: execute returns the exit
 * code, stdout and stderr come back joined with no line breaks, and a missing program throws.
 */
package lorlerix.analysis.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CommandLineProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void givesExitCodeAndMergedOutput() throws Exception {
        CommandLineProcess process = new CommandLineProcess(tmp.getRoot().getPath(),
                new String[]{"sh", "-c", "echo out; echo err >&2; pwd; exit 3"});
        assertEquals(3, process.execute());
        // pwd prints the resolved path of the working folder, so the test compares it against
        // getCanonicalPath.
        assertEquals("outerr" + tmp.getRoot().getCanonicalPath(), process.getProcessOutput());
    }

    @Test(expected = RuntimeException.class)
    public void missingProgramFails() {
        new CommandLineProcess(tmp.getRoot().getPath(), new String[]{"no-such-program-here"}).execute();
    }
}
