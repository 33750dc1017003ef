/*
 * Runs CallGraphResolver over small JavaScript files and checks the graph, its caching, the dot
 * file written and how failures are recorded. Each test gets fresh statuses, errorLibs and result
 * maps and one element, CVE-1 on twice, from the fields. build() passes these into every call, so
 * whatever the resolver records lands where the assertions read it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Job 16: call graphs of a main file and its sources through WALA's JavaScript front end, with the
 * project's parser (node and ../NodeJsJavaScriptAST).
 */
public class JsCallGraphTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private AnalysisConfig config;
    /**
     * Status per sha1 and CVE, written by the resolver on failure.
     */
    private final Map<String, Map<String, Status>> statuses = new HashMap<>();
    /**
     * Per main file, the files that failed with it.
     */
    private final Map<File, Set<File>> errorLibs = new HashMap<>();
    private final GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
    private final AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement("sha1", "lib");

    @Before
    public void setUp() throws IOException {
        dir = tmp.newFolder("app").getCanonicalFile();
        config = new AnalysisConfig(AnalysisConfig.JAVASCRIPT, AnalysisLevel.DeepAnalysis);
        config.outputDir = tmp.newFolder("out").getPath();
        element.setVulnerability("CVE-1");
        element.addElement(new VulnerableElement(1, 3, "twice"));
    }

    private File write(String name, String text) throws IOException {
        return Files.writeString(new File(dir, name).toPath(), text).toFile();
    }

    private CallGraph build(CallGraphResolver resolver, File main, Set<File> sources) throws Exception {
        // The fixed 2 reappears as the _2 suffix of the dot file name checked later.
        return resolver.buildCallGraph(config.outputDir, result, element, 2, sources, main, errorLibs);
    }

    @Test
    public void buildsCachesAndWritesDot() throws Exception {
        File main = write("main.js", "const util = require('./util');\nfunction start(x = 1) {\n  return helper(x);\n}\n"
                + "const helper = (y) => y * 2;\nstart();\n");
        File util = write("util.js", "function twice(n) {\n  return n + n;\n}\ntwice(3);\n");
        config.forceRegenerate = true;
        CallGraphResolver resolver = new CallGraphResolver(config, new VulnerabilityHelper(), statuses, new JsVulnerabilityAnalyzer());

        CallGraph graph = build(resolver, main, Set.of(util));
        Map<String, Integer> lines = new HashMap<>();
        for (CGNode node : graph) {
            String name = node.getMethod().getDeclaringClass().getName().toString();
            // Project functions appear as classes named "L" plus their file path, so this filter
            // drops library code and the last path segment is the function name.
            if (name.startsWith("L" + dir)) {
                lines.put(name.substring(name.lastIndexOf('/') + 1), ((AstMethod) node.getMethod()).getSourcePosition().getFirstLine());
            }
        }
        // First lines: start at 2 and the helper arrow at 5 in main.js, twice at 1 in util.js.
        assertEquals(Integer.valueOf(2), lines.get("start"));
        assertEquals(Integer.valueOf(5), lines.get("helper"));
        assertEquals(Integer.valueOf(1), lines.get("twice"));
        assertFalse(resolver.callGraphFailed);
        // A successful build records nothing in errorLibs, statuses or result.
        assertTrue(errorLibs.isEmpty() && statuses.isEmpty() && result.getVulnerableElements().isEmpty());

        // The same main and sources give back the same graph instance from the cache, and the dot
        // file is named from main.js, CVE-1 and the 2.
        assertSame(graph, build(resolver, main, Set.of(util)));
        String dot = Files.readString(new File(config.outputDir, "call_graphmain.jsCVE-1.dot_2").toPath());
        assertTrue(dot.startsWith("digraph") && dot.contains("/start") && dot.contains("/twice"));
    }

    @Test
    public void failuresAreRecorded() throws Exception {
        File bad = write("bad.js", "const a = 1;\nfunction broken( {\n");
        File gone = new File(dir, "gone.js");
        CallGraphResolver resolver = new CallGraphResolver(config, new VulnerabilityHelper(), statuses, new JsVulnerabilityAnalyzer());

        // Parse errors mark the graph failed, fresh or from the cache; they are kept under the main file.
        CallGraph graph = build(resolver, bad, Set.of());
        assertTrue(resolver.callGraphFailed);
        assertTrue(ThreadTargetMap.warningsByThreadAndFile.values().stream().anyMatch(m -> m.containsKey(bad.getPath())));
        // The cached graph keeps the failed mark.
        assertSame(graph, build(resolver, bad, Set.of()));
        assertTrue(resolver.callGraphFailed);

        // A file that can't be loaded gives no graph and is kept in errorLibs.
        assertNull(build(resolver, bad, Set.of(gone)));
        assertEquals(Set.of(bad, gone), errorLibs.get(bad));
        assertTrue(statuses.isEmpty() && result.getVulnerableElements().isEmpty());
        // Cleared so the next part sees only what the timeout adds.
        errorLibs.clear();

        // Over the time limit: errorLibs, the statuses and the result all get the failure (the
        // build goes on in the background and may add to errorLibs later).
        // A file not built before (its parse alone takes far longer than the limit).
        File slow = write("slow.js", "function f() {}\nf();\n");
        config.options = Map.of("euaCx100", "1");
        try {
            // A new resolver, so nothing cached by the earlier calls is used.
            build(new CallGraphResolver(config, new VulnerabilityHelper(), statuses, new JsVulnerabilityAnalyzer()), slow, Set.of(bad));
            fail();
        } catch (TimeoutException expected) {
        }
        // On timeout, errorLibs holds bad under slow, CVE-1 under sha1 becomes FAILURE, and result
        // gains the sha1 key.
        assertTrue(errorLibs.get(slow).contains(bad));
        assertEquals(Map.of("sha1", Map.of("CVE-1", Status.FAILURE)), statuses);
        assertEquals(Set.of("sha1"), result.getVulnerableElements().keySet());
    }
}
