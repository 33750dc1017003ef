/*
 * Runs one shell command that writes to both streams and exits with 3: ProcessRunner2 returns the
 * exit code and keeps both streams, without newlines, in output, while ProcessRunner returns
 * stdout alone.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class ProcessRunnerTest {

    private static final String[] COMMAND = {"sh", "-c", "echo out; echo err >&2; exit 3"};

    @Test
    public void runnersGiveExitCodeAndOutput() {
        ProcessRunner2 merged = new ProcessRunner2(".", COMMAND);
        assertEquals(3, merged.run());
        assertEquals("outerr", merged.output);

        ProcessRunner stdoutOnly = new ProcessRunner(".", "a", null, "b");
        // The null argument is dropped.
        assertArrayEquals(new String[]{"a", "b"}, stdoutOnly.args);
        assertEquals("out", stdoutOnly.run(COMMAND));
    }

    @Test(timeout = 20000)
    public void largeErrorOutputDoesNotBlockTheRunner() {
        // 300000 bytes on stderr must not stall a runner that returns only stdout.
        String[] command = {"sh", "-c", "head -c 300000 /dev/zero >&2; echo out"};
        assertEquals("out", new ProcessRunner(".").run(command));
    }

    @Test(expected = RuntimeException.class)
    public void missingProgramFails() {
        new ProcessRunner(".").run(new String[]{"no-such-program-here"});
    }
}
