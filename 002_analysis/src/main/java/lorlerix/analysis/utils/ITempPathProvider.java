/*
 * Supplies one path that callers use as a location for temporary output.
 */
package lorlerix.analysis.utils;

import java.nio.file.Path;

public interface ITempPathProvider {

    Path getTempPath();
}
