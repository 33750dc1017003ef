package unnamed;

import java.io.File;
import java.net.MalformedURLException;

public interface FileResolverStrategy {
  /**
   * Creates a readable module for moduleFile, relative to baseDir.
   */
  ResolvedFile createModule(File baseDir, File moduleFile) throws MalformedURLException;
}
