/*
 * Single shared holder for the parser directory, plus checks on where this class's code was loaded
 * from.
 */
package unnamed;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;

public enum EuaConfig {
  INSTANCE;
  /**
   * Has to be set before a packaged-jar run asks for the parser script.
   */
  public Path parserDirectory;

  public static boolean isPackagedJar() throws URISyntaxException {
    File codeLocation = getCodeLocation();
    if (codeLocation.exists() && codeLocation.getName().toLowerCase().endsWith(".jar") && !codeLocation.getName().contains("lorlerix-analysis-nodejs-ast")) {
      return true;
    }
    return false;
  }

  public static File getCodeLocation() throws URISyntaxException {
    return new File(EuaConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }


}
