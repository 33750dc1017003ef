package unnamed;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds, over the class graphs of a DOT folder, the classes of each library that the application reaches: the graphs of
 * the given libraries are the libraries' (by archive name or path), the others the application's.
 */
public class ReflectionEntryResolver {

    /** Library (path and SHA-1) to the names of its classes reached from the application. */
    public static Map<PathNameKey, Set<String>> resolve(String dotDir, DotGraphStore state, Map<Path, String> libraries) {
        try {
            // summary.dot holds edges between archives rather than classes, so it is skipped.
            state.processDots(dotDir, file -> !file.endsWith("summary.dot"));
        } catch (java.io.IOException e) {
            // IO failures surface unchecked, because resolve declares no checked exception.
            throw new java.io.UncheckedIOException(e);
        }
        Map<String, PathNameKey> keyByArchive = new HashMap<>();
        // Keyed first by file name, for example lib/x.jar becomes x.jar. A later library with the
        // same file name replaces the earlier one.
        libraries.forEach((path, sha1) -> keyByArchive.put(path.getFileName().toString(), new PathNameKey(path, sha1)));
        // archive name to its class graph
        Map<String, Map<String, Set<String>>> libraryGraphs = new HashMap<>();
        Deque<String[]> queue = new ArrayDeque<>();
        state.graphs.forEach((file, graph) -> {
            String archive = graph.name().value();
            String archivePath = state.archivePathOf(file);
            // A graph whose archive path equals a library path is also keyed by its DOT name, so
            // it maps to that library under either name.
            libraries.keySet().stream().filter(p -> p.toString().equals(archivePath)).findFirst()
                    .ifPresent(p -> keyByArchive.put(archive, keyByArchive.get(p.getFileName().toString())));
            Map<String, Set<String>> edges = DotGraphStore.edges(graph);
            if (keyByArchive.containsKey(archive)) {
                libraryGraphs.put(archive, edges);
            } else {
                // Every edge target in an application graph seeds the search. Edge sources are not
                // queued.
                edges.values().forEach(targets -> targets.forEach(target -> queue.add(new String[]{archive, target})));
            }
        });
        Map<PathNameKey, Set<String>> reached = new HashMap<>();
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            String[] edge = queue.poll();
            String location = DotGraphStore.locationOf(edge[1]);
            // A target without a location belongs to the archive of the graph it came from.
            String archive = location.isEmpty() ? edge[0] : location;
            String name = DotGraphStore.simpleName(edge[1]);
            PathNameKey key = keyByArchive.get(archive);
            // seen holds archive and class pairs, so each class is expanded once even on cycles.
            // Targets outside every library are dropped.
            if (key != null && seen.add(archive + "|" + name)) {
                reached.computeIfAbsent(key, k -> new HashSet<>()).add(name);
                // Follows the library's own edges from the reached class. Targets located in other
                // archives are keyed by that location when polled.
                libraryGraphs.getOrDefault(archive, Collections.emptyMap()).getOrDefault(name, Collections.emptySet())
                        .forEach(target -> queue.add(new String[]{archive, target}));
            }
        }
        return reached;
    }
}
