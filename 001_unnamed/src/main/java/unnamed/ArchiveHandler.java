/*
 * Contract for archive types that unpack an application so its classes can be analyzed.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Map;

public interface ArchiveHandler {
  Pair<Path, Boolean> prepare(Map<Path, String> classesMap) throws AnalysisException;

  // force extraction to target
  void extract(Map<Path, String> classesMap) throws AnalysisException;

}
