/*
 * Creates module entries through a strategy set globally.
 */
package unnamed;

import com.ibm.wala.classLoader.ModuleEntry;

import java.io.File;
import java.net.MalformedURLException;

public final class SourceModuleLocator {
	/**
	 * Must be assigned before createSourceModule runs, which otherwise throws.
	 */
	public static FileResolverStrategy factory = null;

	public static ModuleEntry createSourceModule(File baseDir, File moduleFile) throws MalformedURLException {
		if (factory != null) {
			ModuleEntry module = null;
			try {
				module = factory.createModule(baseDir, moduleFile);
			} catch (Exception e) {
				// Retries with the module's own folder as base; a failure here propagates.
				module = factory.createModule(moduleFile.getParentFile(), moduleFile);
			}
			return module;
		}
		throw new RuntimeException("Source file module factory was not initialized");
	}
}
