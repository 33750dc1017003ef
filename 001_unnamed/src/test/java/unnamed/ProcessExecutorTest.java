/*
 * Runs external processes through PythonScriptExecutor and ProcessExecutor and checks three
 * outcomes: a script's stdout returned on success with its stderr and exit code carried in the
 * exception's cause on failure, a failed start raised as ProcessStartException with the command
 * and an error code, and environment overrides where a null value removes a variable.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessExecutorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runScriptReturnsStdoutAndRaisesWithStderr() throws Exception {
		File script = tmp.newFile("echo.py");
		// The script prints its arguments joined by commas, writes warn to stderr, and exits with
		// its second argument, so "x 0" succeeds and "x 3" exits with 3.
		Files.write(script.toPath(), ("import sys\nprint('out:' + ','.join(sys.argv[1:]))\n"
				+ "sys.stderr.write('warn\\n')\nsys.exit(int(sys.argv[2]))\n").getBytes(StandardCharsets.UTF_8));
		PythonScriptExecutor executor = new PythonScriptExecutor();
		executor.pythonPath = "python3";
		assertEquals("out:x,0\n", executor.runScript(script.getPath(), "x 0"));
		try {
			executor.runScript(script.getPath(), "x 3");
			fail();
		} catch (RuntimeException e) {
			// The detail sits on the cause, not on the thrown wrapper: the exit code and the
			// stderr text, but no stdout.
			String message = e.getCause().getMessage();
			assertTrue(message, message.contains("exit code = 3") && message.contains("warn") && !message.contains("out:"));
		}
	}

	@Test
	public void startFailureCarriesTheErrorCode() {
		ProcessExecutor executor = new ProcessExecutor();
		executor.processBuilder.command(Arrays.asList("no-such-program-here", "a"));
		try {
			executor.start();
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ProcessStartException);
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not execute [no-such-program-here, a]. Error=2, "));
		}
	}

	@Test
	public void environmentOverridesSetAndRemoveVariables() {
		ProcessExecutor executor = new ProcessExecutor();
		executor.environment.put("PE_TEST", "1");
		// A null value asks for PATH to be removed from the builder's environment, not set to
		// anything.
		executor.environment.put("PATH", null);
		executor.applyEnvironment();
		Map<String, String> env = executor.processBuilder.environment();
		assertEquals("1", env.get("PE_TEST"));
		assertFalse(env.containsKey("PATH"));
		assertTrue(executor.getCommandDescription().endsWith(" with environment {PE_TEST=1, PATH=null}."));
	}
}
