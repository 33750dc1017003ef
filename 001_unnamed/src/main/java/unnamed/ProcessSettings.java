/*
 * Holds the settings of one process run: arguments, working directory, environment and successful
 * exit values, stored as given without copying.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProcessSettings {
	public final List<String> arguments;
	public final File directory;
	public final Map<String, String> environment;
	public final Set<Integer> successfulExitValues;

	public ProcessSettings(final List<String> arguments, final File directory, final Map<String, String> environment, final Set<Integer> successfulExitValues) {
		this.arguments = arguments;
		this.directory = directory;
		this.environment = environment;
		this.successfulExitValues = successfulExitValues;
	}
}
