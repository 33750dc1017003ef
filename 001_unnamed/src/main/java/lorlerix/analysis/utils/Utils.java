package lorlerix.analysis.utils;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Lookups over dependency lists by SHA-1, and the class path built from their system paths.
 */
public class Utils {

    /**
     * The filter is needed because groupingBy rejects a null key. Groups keep the order in which
     * each SHA-1 is first seen, and each group keeps input order.
     */
    public Map<String, List<DependencyInfo>> groupBySha1(Collection<DependencyInfo> dependencies) {
        return dependencies.stream().filter(dependency -> dependency.getSha1() != null)
                .collect(Collectors.groupingBy(DependencyInfo::getSha1, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * SHA-1 to system path; the first dependency of a SHA-1 wins.
     */
    public Map<String, String> mapBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, String> sha1ToPath = new LinkedHashMap<>();
        // Entries lacking a SHA-1 or a path are skipped. putIfAbsent keeps the first path of a
        // repeated SHA-1, and the LinkedHashMap keeps first-seen order.
        dependencies.stream().filter(dependency -> dependency.getSha1() != null && dependency.getSystemPath() != null)
                .forEach(dependency -> sha1ToPath.putIfAbsent(dependency.getSha1(), dependency.getSystemPath()));
        return sha1ToPath;
    }

    /**
     * SHA-1 to the absolute system path.
     */
    public Map<String, Path> mapAbsolutePathsBySha1(Collection<DependencyInfo> dependencies) {
        Map<String, Path> sha1ToPath = new LinkedHashMap<>();
        // Relative paths resolve against the working directory at the time of the call.
        mapBySha1(dependencies).forEach((sha1, path) -> sha1ToPath.put(sha1, Paths.get(path).toAbsolutePath()));
        return sha1ToPath;
    }

    /**
     * The paths joined into a class path.
     */
    public static String toClasspath(Map<String, Path> paths) {
        // Joins with the platform separator (':' or ';') in map order; an empty map gives an empty
        // string.
        return paths.values().stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }

    public static File getFile(String fileName) {
        return new File(fileName);
    }

    /**
     * Deep copies of the dependencies, children included; null gives an empty list.
     */
    public static List<DependencyInfo> cloneDependencies(Collection<DependencyInfo> dependencies) {
        List<DependencyInfo> clones = new ArrayList<>();
        if (dependencies != null) {
            // Null entries are skipped. Each copy goes through Java serialization, so a dependency
            // that is not Serializable fails the cast with ClassCastException.
            dependencies.stream().filter(Objects::nonNull)
                    .forEach(dependency -> clones.add((DependencyInfo) SerializationUtils.clone((Serializable) dependency)));
        }
        return clones;
    }
}
