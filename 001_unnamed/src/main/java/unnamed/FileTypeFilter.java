/*
 * Decides whether an invocation found in a file is kept for type analysis. The runtime file and
 * imports always pass. Any other invocation passes when the file predicate accepts its file, or
 * accepts the file of some type flowing into its input ports, where types are followed through
 * their mappings transitively.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class FileTypeFilter implements InvocationFilter {

  private final Predicate<File> fileFilter;
  private final Predicate<File> typeFilter;

  FileTypeFilter(Predicate<File> arfileFilter, Predicate<File> typeFilter) {
    this.fileFilter = arfileFilter;
    this.typeFilter = typeFilter;
  }

  @Override
  public final boolean acceptsInvocation(TypeAnalysisState state, File file, ARInvocation inv) {
    // A file with exactly this name is accepted whatever the predicates say.
    if (file.getName().equals("lorlerix_runtime.py")) {
      return true;
    }
    if (inv instanceof Import) {
      return true;
    }
    return acceptsFile(state, file, inv);
  }

  @Override
  public final boolean acceptsFile(
      TypeAnalysisState state, File file, ARInvocation inv) {
    if (fileFilter.test(file)) {
      return true;
    }
    // Fallback: accepted when data reaching one of the input ports carries a type defined in an
    // accepted file.
    return anyInputTypeMatches(state, inv, fileFilter);
  }

  private static boolean anyInputTypeMatches(
      TypeAnalysisState state, ARInvocation inv, Predicate<File> fileFilter) {
    Collection<InDataPort> inputs = new ArrayList<>(inv.getInDataPorts());
    // Each port's connection data is a collection of types; flattening and anyMatch stop at the
    // first matching type.
    return inputs.stream()
        .map(port -> port.getConnection().getData())
        .collect(Collectors.toList())
        .stream()
        .flatMap(Collection::stream)
        .anyMatch(
            type ->
                typeReachesMatch(state, type, new HashSet<ARType>(), fileFilter));
  }

  private static boolean typeReachesMatch(
      TypeAnalysisState state, ARType type, HashSet<ARType> seen, Predicate<File> fileFilter) {
    if (fileFilter.test(new File(type.getFilepath()))) {
      return true;
    }

    // Collect the mappings of the type and its parents, up to the enclosing file.
    Set<TypeSet> mappings = new HashSet<>();
    // Gathers mappings from the type and each parent, up to and including the first LazyARFile, or
    // until the parent is null.
    for (; type != null; type = type.getParent()) {
      mappings.addAll(state.getMappings(type));
      if ((type instanceof LazyARFile)) {
        break;
      }
    }

    for (TypeSet mapping : mappings) {
      for (ARType reachable : mapping.types) {
        // The seen set breaks cycles: each reachable type is searched at most once per start, so
        // mutually mapped types still terminate.
        if (!seen.contains(reachable)) {
          seen.add(reachable);
          if (typeReachesMatch(state, reachable, seen, fileFilter)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
