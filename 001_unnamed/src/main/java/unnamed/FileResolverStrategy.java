/*
 * Pluggable way to turn a module file, relative to a base directory, into a module entry.
 */
package unnamed;

import com.ibm.wala.classLoader.ModuleEntry;

import java.io.File;
import java.net.MalformedURLException;

public interface FileResolverStrategy {
  ModuleEntry createModule(File baseDir, File moduleFile) throws MalformedURLException;
}
