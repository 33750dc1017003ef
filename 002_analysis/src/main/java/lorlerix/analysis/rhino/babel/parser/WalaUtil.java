/*
 * Turns a JavaScript file into a WALA module entry through a factory that must be assigned first.
 * If the first attempt with the root directory fails, it tries once more with the file's own
 * folder as the top level.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.ibm.wala.classLoader.ModuleEntry;

import java.io.File;
import java.io.IOException;

public class WalaUtil {
	public static SourceFileModuleFactory factory = null;

	public static ModuleEntry getNodejsRequiredSourceModule(File rootDir, File newFile) throws IOException {
		if (factory == null) {
			throw new RuntimeException("Source file module factory was not initialized");
		}
		ModuleEntry newSource;
		try {
			newSource = factory.make(rootDir, newFile);
		}
		catch (Exception e ) {
			// try again at the file's parent folder
			newSource = factory.make(newFile.getParentFile(), newFile);
		}
		return newSource;
	}

	public interface SourceFileModuleFactory {
		ModuleEntry make(File sourceTopLevelDir, File js) throws IOException;
	}
}
