/*
 * Configures and starts an operating system process through a ProcessBuilder, then wires the
 * started process for monitoring. The constructor sets up a pump handler that discards output and
 * error, with stderr merged into stdout. start launches the process and rewrites failure messages
 * to describe the command. createResult attaches the stream handler to the started process, builds
 * a ProcessExecution and fires afterStart. The environment map reaches the builder only when
 * applyEnvironment is called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessExecutor {
	public static final Logger logger = LoggerFactory.getLogger(ProcessExecutor.class);
	private static final boolean isWindows;
	public final ProcessBuilder processBuilder;
	/**
	 * Overrides for the child's environment; when applied, a null value removes that variable.
	 */
	public final Map<String, String> environment;
	private Set<Integer> successfulExitValues;
	private ProcessKiller processKiller;
	public StreamHandler streamHandler;
	public boolean readOutput;
	/**
	 * The live listener set; each execution receives its own copy in createResult.
	 */
	public final CompositeProcessListener listeners;
	public LogAction logAction;

	public ProcessExecutor() {
		this.processBuilder = new ProcessBuilder();
		this.environment = new LinkedHashMap<String, String>();
		this.successfulExitValues = null;
		this.processKiller = DefaultProcessKiller.destroyer;
		this.listeners = new CompositeProcessListener();
		this.logAction = LogActions.debug;
		PumpStreamHandler old;
		// The stream handler is still null at this point, so the old error and input targets both
		// resolve to null.
		this.setStreamHandler(new PumpStreamHandler(NullOutputStream.instance, (old = this.getPumpStreamHandler()) == null ? null : old.err, (old == null) ? null : old.input));
		this.setErrorStream(null);
		this.listeners.removeListenersOfType(NoOpProcessListener.class);
		// setErrorStream switches redirection off, so this call must come after it to leave
		// stderr merged into stdout.
		this.setRedirectErrorStream(true);
	}

	private ProcessExecutor setRedirectErrorStream(final boolean redirectErrorStream) {
		this.processBuilder.redirectErrorStream(redirectErrorStream);
		return this;
	}

	private ProcessExecutor setStreamHandler(final StreamHandler streamHandler) {
		checkStreamHandler(streamHandler, this.readOutput);
		this.streamHandler = streamHandler;
		return this;
	}

	public final ProcessExecutor setErrorStream(OutputStream err) {
		// A null stream means the error output is discarded.
		if (err == null) {
			err = NullOutputStream.instance;
		}

      PumpStreamHandler h;
		// Keeps the current output and input targets and replaces only the error target.
		this.setStreamHandler(new PumpStreamHandler((h = this.getPumpStreamHandler()) == null ? null : h.out, err, (h == null) ? null : h.input));
		// A separate error target turns merging off, so stderr goes to err instead of into stdout.
		this.setRedirectErrorStream(false);
		return this;
	}

	/**
	 * Returns null when no handler is set, and throws when the handler is of any other type.
	 */
	private PumpStreamHandler getPumpStreamHandler() {
		if (this.streamHandler == null) {
			return null;
		}
		if (!(this.streamHandler instanceof PumpStreamHandler)) {
			throw new IllegalStateException("Only PumpStreamHandler is supported.");
		}
		return (PumpStreamHandler) this.streamHandler;
	}

	public static void checkStreamHandler(final StreamHandler streamHandler, final boolean readOutput) {
		// Enforced only when readOutput is true; readOutput starts false, so the handlers set in
		// the constructor pass.
		if (readOutput && !(streamHandler instanceof PumpStreamHandler)) {
			throw new IllegalStateException("Only PumpStreamHandler is supported if readOutput is true.");
		}
	}

	public final Process start() {
		Process process;
		try {
			process = this.processBuilder.start();
		} catch (IOException e) {
			// Only an exception whose class is exactly IOException is rewrapped; subclasses
			// propagate unchanged.
			if (e.getClass().equals(IOException.class)) {
				String message = this.getStartFailureMessage();
				ProcessStartException cause = ProcessStartException.fromStartFailure(message, e);
				// If the message carries a parsable error code, a ProcessStartException with that
				// code is thrown; otherwise a plain IOException with the command description.
				if (cause != null) {
					throw sneakyThrow(cause);
				}
				throw sneakyThrow(new IOException(message, e));
			} else {
				throw sneakyThrow(e);
			}
		} catch (RuntimeException e) {
			// Only an exact IllegalArgumentException gets the command description; other runtime
			// exceptions propagate as they are.
			if (e.getClass().equals(IllegalArgumentException.class)) {
				throw new IllegalArgumentException(this.getStartFailureMessage(), e);
			}
			throw e;
		}
		return process;
	}

	private String getStartFailureMessage() {
		return "Could not execute " + this.getCommandDescription();
	}

	/**
	 * For example, command [ls, -l], directory /tmp and environment {A=1} give "[ls, -l] in /tmp
	 * with environment {A=1}."
	 */
	public final String getCommandDescription() {
		String result = this.processBuilder.command().toString();
		if (this.processBuilder.directory() != null) {
			result = result + " in " + this.processBuilder.directory();
		}
		if (!this.environment.isEmpty()) {
			result = result + " with environment " + this.environment;
		}
		return result + '.';
	}

	public final ProcessExecution createResult(final Process process, final ProcessSettings processSettings, final StreamHandler streamHandler, final ByteArrayOutputStream outputStream) {
		if (streamHandler != null) {
			try {
				streamHandler.setProcessInput(process.getOutputStream());
				streamHandler.setProcessOutput(process.getInputStream());
				// With stderr merged into stdout, the error stream is left unattached.
				if (!this.processBuilder.redirectErrorStream()) {
					streamHandler.setProcessError(process.getErrorStream());
				}
			} catch (Exception e) {
				// an IOException while attaching the streams destroys the process
				if (e instanceof IOException) {
					process.destroy();
				}
				throw e;
			}
			streamHandler.start();
		}
      DefaultStreamCloser streamCloser = new DefaultStreamCloser(streamHandler);
		// The execution gets a snapshot of the listeners, so later changes here do not reach it;
		// afterStart fires only once the execution exists.
		ProcessExecution result = new ProcessExecution(process, processSettings, this.processKiller, streamCloser, outputStream, this.listeners.copy(), this.logAction);
		this.listeners.afterStart(process, this);
		return result;
	}

	public final void applyEnvironment() {
		if (this.environment.isEmpty()) {
			return;
		}
      Map<String, String> environment = this.processBuilder.environment();
		for (Map.Entry<String, String> entry : this.environment.entrySet()) {
         String key = entry.getKey();
         String value;
			if ((value = entry.getValue()) == null) {
				environment.remove(key);
			} else {
				environment.put(key, value);
			}
		}
	}

	public static List<String> quoteEmptyArguments(final List<String> commandAndArgumentsList) {
		// Off Windows the same list is returned unchanged. On Windows a copy is made in which each
		// empty argument is replaced by two double quotes.
		if (!ProcessExecutor.isWindows) {
			return commandAndArgumentsList;
		}
      List<String> copy = new ArrayList<String>(commandAndArgumentsList);
      ListIterator<String> iterator = copy.listIterator();
		while (iterator.hasNext()) {
			String e = iterator.next();
			if ("".equals(e)) {
				iterator.set("\"\"");
			}
		}
		return copy;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		isWindows = System.getProperty("os.name").startsWith("Windows");
	}
}
