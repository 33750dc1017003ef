/*
 * Matches dependencies against a framework list read from text. addFrameorkFile loads lines of the
 * form group:artifact into a map from group to its artifacts. send returns the SHA-1 of every
 * dependency whose group and artifact pair was loaded.
 */
package lorlerix.analysis.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.NameSet;

public class LocalFrameworkClassToBeAnalyzedChecker extends FrameworkClassToBeAnalyzedChecker {

    private  Map<String, Set<String>> frameworkMap = new HashMap<>();

    protected LocalFrameworkClassToBeAnalyzedChecker() {

    }

    public void addFrameorkFile(BufferedReader bufferedReader) throws IOException {
        load(bufferedReader);
    }

    private void load(BufferedReader bufferedReader) throws IOException {
        String currentLine = null;
        do {
            // Blank lines are skipped. Only the first two colon-separated parts count, and a line
            // without a colon makes split[1] throw ArrayIndexOutOfBoundsException. Repeated loads
            // add to the same map.
            if (StringUtils.isNotBlank(currentLine = bufferedReader.readLine())) {
                String split[] = currentLine.split(":");
                if (!frameworkMap.containsKey(split[0])) {
                    frameworkMap.put(split[0], new HashSet<>());
                }
                frameworkMap.get(split[0]).add(split[1]);
            }
        } while (currentLine != null);

    }

    @Override
    public NameSet send(Collection<DependencyInfo> dependencies, boolean sendOnlyVulnerable) {
        NameSet classes = new NameSet();
        for (DependencyInfo dependencyInfo : dependencies) {
            if (frameworkMap.containsKey(dependencyInfo.getGroupId())
                    && frameworkMap.get(dependencyInfo.getGroupId()).contains(dependencyInfo.getArtifactId())) {
                classes.classNames.add(dependencyInfo.getSha1());
            }
        }
        // Kept for getvulnerableClassesCallers until the next send replaces it.
        vulnerableClassesCallers = classes;
        return classes;
    }
}
