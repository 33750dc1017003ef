/*
 * Drives PythonAnalyzer end to end on a temporary project and site package, then checks its
 * outputs: the import graph written as a dot file, the traces from each vulnerable definition to
 * the project's call of it, the status of a vulnerability whose function the package lacks, and
 * the bad_elements.json that lists it. The middle test calls the analyzer's steps one by one:
 * naming files from resolved elements, filtering elements to reached files, and grouping call
 * cycles. Tests redirect the shared log folder to the temporary root and put it back after each
 * test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class PythonAnalyzerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when each test instance is made, before any test moves the folder, so restoreLogFolder
     * can put it back.
     */
    private final Path logFolder = LoggerQueueSingleton.getInstance().getLorlerixPath();

    private static final ProgressListener LISTENER = new ProgressListener() {
        public void update(boolean forceRegenerate, int level) {
        }

        public void updateWithPercent(boolean forceRegenerate, double percent, int level) {
        }
    };

    @After
    public void restoreLogFolder() {
        LoggerQueueSingleton.getInstance().setNewTempPath(logFolder);
    }

    /**
     * Builds one vulnerability of the library with sha1 5ha1 and artifact vulnlib, with one
     * VulnerableElement per element text; dependency() uses the same sha1 and name, so the two
     * match.
     */
    private static AnalysisLibVulnerableElement vulnerability(String name, String... elements) {
        AnalysisLibVulnerableElement lib = new AnalysisLibVulnerableElement("5ha1", "vulnlib");
        lib.setVulnerability(name);
        for (String element : elements) {
            lib.addElement(new VulnerableElement(1, 9, element));
        }
        return lib;
    }

    private static AnalysisVulnerabilityElements elements(AnalysisLibVulnerableElement... libs) {
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        for (AnalysisLibVulnerableElement lib : libs) {
            // computeIfAbsent starts the set on the first library of a sha1, so libraries sharing
            // a sha1 end up in one set.
            elements.getSha1ToElements().computeIfAbsent(lib.getSha1(), k -> new HashSet<>()).add(lib);
        }
        return elements;
    }

    private static DependencyInfo dependency(File packageFolder) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setArtifactId("vulnlib");
        dependency.setSha1("5ha1");
        dependency.setSystemPath(packageFolder.getPath());
        dependency.getDependencyModulesToPaths().put("vulnlib", packageFolder.getPath());
        return dependency;
    }

    @Test
    public void tracesTheProjectsCallToAVulnerableFunctionOfASitePackage() throws Exception {
        File root = tmp.getRoot();
        new File(root, "work/proj/app").mkdirs();
        File site = new File(root, "site/vulnlib");
        site.mkdirs();
        PythonArParseTest.write(root, "work/proj/main.py", "from app import service", "", "service.handle('ls')");
        PythonArParseTest.write(root, "work/proj/app/__init__.py");
        PythonArParseTest.write(root, "work/proj/app/service.py",
                "from vulnlib.core import run_command, Runner",
                "Runner.start(None)",
                "",
                "",
                "def handle(cmd):",
                "    return run_command(cmd)");
        // A Python 2 print statement that does not parse; the dot file must not name it.
        PythonArParseTest.write(root, "work/proj/app/old.py", "print 'python 2'");
        PythonArParseTest.write(site, "__init__.py");
        PythonArParseTest.write(site, "core.py",
                "import os",
                "",
                "",
                "def run_command(cmd):",
                "    return os.system(cmd)",
                "",
                "",
                "class Runner:",
                "    def start(self):",
                "        return os.getcwd()");
        // The dots and data folders read below are created under this path.
        LoggerQueueSingleton.getInstance().setNewTempPath(root.toPath());
        DependencyInfo dependency = dependency(site);

        // CVE-1 names an existing function as module:function, CVE-2 a function core.py lacks, and
        // CVE-3 a class written with a src. prefix and dots only.
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result =
                new PythonAnalyzer(new AnalysisConfig("python", AnalysisLevel.DeepAnalysis), LISTENER).analyze(List.of(dependency),
                        new File(root, "work/proj").getPath(), elements(vulnerability("CVE-1", "vulnlib.core:run_command"),
                                vulnerability("CVE-2", "vulnlib.core:no_such_function"),
                                vulnerability("CVE-3", "src.vulnlib.core.Runner")),
                        new NameSet(), List.of(dependency), new Utils());

        // the project's import graph, jdeps style; the file that does not parse is left out
        String dot = new String(Files.readAllBytes(root.toPath().resolve("dots/proj.dot")), StandardCharsets.UTF_8);
        assertTrue(dot, dot.contains("// Path: " + new File(root, "work/proj").getCanonicalPath()));
        // Project files are named from the folder above the project, package files by their path
        // plus the artifact in parentheses.
        assertTrue(dot, dot.contains("\"proj/app/service.py\" -> \"vulnlib/core.py (vulnlib)\";"));
        assertFalse(dot, dot.contains("old.py"));
        // the vulnerable function's definition, then the project's call of it
        AnalysisVulnerableElement traced = new AnalysisVulnerableElement("core.py:run_command");
        // A trace lists the vulnerable definition first, then the application caller: its function
        // name, its module name without .py, and its line.
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace("CVE-1");
        trace.add(new AnalysisCodeInvocation("EXTENSION", "run_command", "core", 4));
        trace.add(new AnalysisCodeInvocation("APPLICATION", "handle", "service", 6));
        traced.getVulnerableTraces().add(trace);
        // a class, found under "src.", is named without a member
        AnalysisVulnerableElement tracedClass = new AnalysisVulnerableElement("core.py.Runner");
        AnalysisVulnerabilityTrace classTrace = new AnalysisVulnerabilityTrace("CVE-3");
        classTrace.add(new AnalysisCodeInvocation("EXTENSION", "start", "core", 9));
        // A call at module level names the module itself as the caller.
        classTrace.add(new AnalysisCodeInvocation("APPLICATION", "service", "service", 2));
        tracedClass.getVulnerableTraces().add(classTrace);
        // Compared as sets, so the order of the result's elements is not checked; on failure the
        // message prints the whole result.
        assertEquals(result.first.toString(), Map.of("5ha1", Set.of(traced, tracedClass)), Map.of("5ha1", new HashSet<>(result.first.getVulnerableElements().get("5ha1"))));
        // a function the package lacks
        assertEquals(Map.of("5ha1", Map.of("CVE-2", Status.NO_ELEMENTS_IN_DATABASE)), result.second);
        String bad = new String(Files.readAllBytes(root.toPath().resolve("data/bad_elements.json")), StandardCharsets.UTF_8);
        // The file lists the unmatched CVE-2 only, not the traced vulnerabilities.
        assertTrue(bad, bad.contains("\"cve\": \"CVE-2\"") && !bad.contains("CVE-1") && !bad.contains("CVE-3"));
    }

    @Test
    public void keepsTheElementsOfTheReachedFilesAndGroupsCallCycles() {
        PythonAnalyzer analyzer = new PythonAnalyzer(new AnalysisConfig("python", AnalysisLevel.DeepAnalysis), LISTENER);
        // The first element's text after the star, vulnlib/core/Runner, gives vulnlib/core.py; the
        // second, with no class before the ampersand, gives vulnlib/util.py.
        AnalysisLibVulnerableElement lib = vulnerability("CVE-1", "/s/vulnlib/core.py@Runner&start*vulnlib/core/Runner",
                "/s/vulnlib/util.py@&f*vulnlib/util");
        // a resolved element names its file by the qualifier, cut back to the file's name
        assertEquals(Set.of("vulnlib/core.py", "vulnlib/util.py"), analyzer.getClassNames(lib));

        // A library with a sha1 that no dependency has, so none of its elements survive the
        // filter.
        AnalysisLibVulnerableElement unknownLibrary = new AnalysisLibVulnerableElement("other", "x");
        unknownLibrary.addElement(new VulnerableElement(1, 2, "/s/x/core.py@&f*x/core"));
        // Only /s/vulnlib/core.py is reached, so CVE-2, whose sole element is in util.py, and
        // CVE-1's util.py element both drop out.
        AnalysisVulnerabilityElements kept = analyzer.filterElements(List.of(dependency(new File("/s/vulnlib"))), new Utils(),
                elements(lib, vulnerability("CVE-2", "/s/vulnlib/util.py@&g*vulnlib/util"), unknownLibrary), List.of("/s/vulnlib/core.py"));
        assertEquals(Set.of("5ha1"), kept.getSha1ToElements().keySet());
        AnalysisLibVulnerableElement keptLib = kept.getSha1ToElements().get("5ha1").iterator().next();
        assertEquals("CVE-1", keptLib.getVulnerability());
        assertEquals(List.of(lib.getElements().iterator().next()), new ArrayList<>(keptLib.getElements()));

        // a <-> b is one group: every file on a chain from a to d, and not e, which only leads to d
        Set<Set<String>> results = new HashSet<>();
        // Seeded with an empty group, which is still there at the end beside the group the walk
        // found.
        results.add(new HashSet<>());
        // Start path [a]; a calls b, b calls a and c, c calls itself and d, e calls d; the target
        // is d, and the cycle between a and b and c's call to itself must not keep the walk going.
        analyzer.walkCallChains(new ArrayList<>(List.of("a")), Map.of("a", Set.of("b"), "b", Set.of("a", "c"), "c", Set.of("c", "d"), "e", Set.of("d")),
                Set.of("d"), results, new HashSet<>());
        assertEquals(Set.of(Set.of(), Set.of("a", "b", "c", "d")), new HashSet<>(results));
    }

    @Test
    public void tracesTheResolvedElementOfAVulnerabilityWhoseOtherElementIsNotFound() throws Exception {
        File root = tmp.getRoot();
        new File(root, "work/proj").mkdirs();
        File site = new File(root, "site/vulnlib");
        site.mkdirs();
        PythonArParseTest.write(root, "work/proj/main.py", "from vulnlib.core import run_command", "", "", "def handle(cmd):", "    return run_command(cmd)");
        PythonArParseTest.write(site, "__init__.py");
        PythonArParseTest.write(site, "core.py", "import os", "", "", "def run_command(cmd):", "    return os.system(cmd)");
        LoggerQueueSingleton.getInstance().setNewTempPath(root.toPath());
        DependencyInfo dependency = dependency(site);

        // CVE-1 has a second element in a module, vulnlib.missing, that has no file in the
        // package.
        GlobalVulnerabilityAnalysisResult result = new PythonAnalyzer(new AnalysisConfig("python", AnalysisLevel.DeepAnalysis), LISTENER)
                .analyze(List.of(dependency), new File(root, "work/proj").getPath(), elements(vulnerability("CVE-1", "vulnlib.core:run_command", "vulnlib.missing:f")),
                        new NameSet(), List.of(dependency), new Utils()).first;

        // the call graph is built, though the second element names no file of the package
        AnalysisVulnerableElement traced = new AnalysisVulnerableElement("core.py:run_command");
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace("CVE-1");
        trace.add(new AnalysisCodeInvocation("EXTENSION", "run_command", "core", 4));
        trace.add(new AnalysisCodeInvocation("APPLICATION", "handle", "main", 5));
        traced.getVulnerableTraces().add(trace);
        // Only the resolved element is traced; the unresolved one adds nothing to the result.
        assertEquals(result.toString(), Set.of(traced), new HashSet<>(result.getVulnerableElements().get("5ha1")));
    }
}
