package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import lorlerix.analysis.utils.Utils;

/**
 * Walks the class graphs backwards from vulnerable classes to the application's classes that reach them: the entries.
 * Records the edges walked (caller to callees), the archive of each class met, each target's entries and each entry's
 * distance to its target.
 */
public final class VulnerableEntryFinder {

    /**
     * Owned by the caller and filled across calls: each target's entries, and each entry's
     * smallest distance over all targets.
     */
    private final Map<String, Set<String>> entriesByTarget;
    private final Map<String, Integer> distances;
    private final int timeoutMs;
    /**
     * Grow with every call on this finder and are handed out live by the getters.
     */
    private final Map<String, Set<String>> visited = new HashMap<>();
    private final Map<String, String> classArchives = new HashMap<>();

    public VulnerableEntryFinder(Map<String, Set<String>> entriesByTarget, Map<String, Integer> distances, int timeoutMs) {
        this.entriesByTarget = entriesByTarget;
        this.distances = distances;
        this.timeoutMs = timeoutMs;
    }

    /**
     * The classes of the application at appPath (passing the filter) from which a target class is reached. The graphs
     * are read from dotDir when the store is empty or reload is asked.
     */
    public Set<String> findVulnerableEntries(String appPath, Set<String> targets, String dotDir, DotGraphStore state, Utils utils, AcceptAllFilter filter, boolean reload) throws Exception {
        // Taken before the graphs load, so loading time counts against the timeout.
        long start = System.currentTimeMillis();
        if (reload || state.graphs.isEmpty()) {
            state.processDots(dotDir, file -> !file.endsWith("summary.dot"));
        }
        Map<String, Set<String>> callers = new HashMap<>();
        Map<String, String> archives = new HashMap<>();
        state.graphs.forEach((file, graph) -> DotGraphStore.edges(graph).forEach((from, targetNames) -> {
            // A class found in several graphs keeps the archive of the first graph met.
            archives.putIfAbsent(from, state.archivePathOf(file));
            // Callee labels go through simpleName, so an edge to "lib.V (lib.jar)" counts as a
            // caller of target "lib.V".
            targetNames.forEach(to -> callers.computeIfAbsent(DotGraphStore.simpleName(to), k -> new HashSet<>()).add(from));
        }));
        Set<String> entries = new HashSet<>();
        for (String target : targets) {
            // Breadth-first per target: depth is the fewest edges back to this target, and each
            // class is queued at most once per target.
            Map<String, Integer> depth = new HashMap<>(Collections.singletonMap(target, 0));
            Deque<String> queue = new ArrayDeque<>(Collections.singleton(target));
            while (!queue.isEmpty()) {
                // Checked only per node: a timeout of -1 throws at the first node, and an empty
                // target set never throws.
                if (System.currentTimeMillis() - start > timeoutMs) {
                    throw new TimeoutException("entry search for " + targets + " took over " + timeoutMs + " ms");
                }
                String node = queue.poll();
                String archive = archives.get(node);
                // A class that appears in no graph as a caller, such as a target seen only as
                // callee, is recorded with null.
                classArchives.put(node, archive);
                if (archive != null && isUnder(archive, appPath) && filter.test(node)) {
                    entries.add(node);
                    entriesByTarget.computeIfAbsent(target, k -> new HashSet<>()).add(node);
                    distances.merge(node, depth.get(node), Math::min);
                }
                for (String caller : callers.getOrDefault(node, Collections.emptySet())) {
                    // Every edge into the node is recorded, even from a caller already queued.
                    visited.computeIfAbsent(caller, k -> new HashSet<>()).add(node);
                    if (!depth.containsKey(caller)) {
                        depth.put(caller, depth.get(node) + 1);
                        queue.add(caller);
                    }
                }
            }
        }
        return entries;
    }

    private static boolean isUnder(String archive, String appPath) {
        // The separator stops "/x/app2" from counting as under "/x/app".
        return archive.equals(appPath) || archive.startsWith(appPath + File.separator);
    }

    /** Caller to callees, for each edge walked. */
    public Map<String, Set<String>> getVisited() {
        return visited;
    }

    /** Class to the archive it belongs to. */
    public Map<String, String> getClassArchives() {
        return classArchives;
    }
}
