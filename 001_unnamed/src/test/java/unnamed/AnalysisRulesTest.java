/*
 * Builds its fixtures in a temporary folder: two dot graphs, one for an application and one for a
 * library, each with a Path comment, and small zips made by JarWarAnalyzerTest helpers. The graph
 * tests hand each finder and resolver call a new DotGraphStore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * The rules the Java analysis rests on: entry search over the class graphs, entry order, element matching and archive
 * extraction.
 */
public class AnalysisRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dots() throws Exception {
        File dir = tmp.newFolder("dots");
        // app.B calls lib.V, which is written with its archive in parentheses. app.C reaches only
        // java.lang.Object, so it never leads to lib.V.
        Files.write(new File(dir, "app.dot").toPath(), Arrays.asList("digraph \"app\" {", "    // Path: /x/app",
                "   \"app.A\" -> \"app.B\";", "   \"app.B\" -> \"lib.V (lib.jar)\";", "   \"app.C\" -> \"java.lang.Object (java.base)\";", "}"));
        // lib.W calls lib.V from inside the library, giving a caller that lies outside the
        // application.
        Files.write(new File(dir, "lib.jar.dot").toPath(), Arrays.asList("digraph \"lib.jar\" {", "    // Path: /x/lib.jar",
                "   \"lib.V\" -> \"java.lang.Object (java.base)\";", "   \"lib.W\" -> \"lib.V\";", "}"));
        return dir;
    }

    @Test
    public void entrySearchWalksBackToTheApplication() throws Exception {
        File dir = dots();
        Map<String, Set<String>> byTarget = new HashMap<>();
        Map<String, Integer> distances = new HashMap<>();
        VulnerableEntryFinder finder = new VulnerableEntryFinder(byTarget, distances, 10000);
        Set<String> entries = finder.findVulnerableEntries("/x/app", Collections.singleton("lib.V"), dir.getPath(), new DotGraphStore(), new Utils(), new AcceptAllFilter(), false);
        // From lib.V the walk meets app.B and lib.W at depth 1 and app.A at depth 2. lib.W's
        // archive is /x/lib.jar, outside /x/app, so it is not an entry.
        assertEquals(new HashSet<>(Arrays.asList("app.A", "app.B")), entries);
        assertEquals(Integer.valueOf(1), distances.get("app.B"));
        assertEquals(Integer.valueOf(2), distances.get("app.A"));
        // visited maps caller to callees for each edge walked: app.A called app.B.
        assertEquals(Collections.singleton("app.B"), finder.getVisited().get("app.A"));
        // Classes outside the application still get their archive recorded.
        assertEquals("/x/lib.jar", finder.getClassArchives().get("lib.V"));

        // The finder calls filter.test, and this subclass overrides accept; the expected result
        // shows that the rejection reaches test.
        AcceptAllFilter notB = new AcceptAllFilter() {
            @Override
            public boolean accept(String className) {
                return !className.equals("app.B");
            }
        };
        // app.B is rejected as an entry but is still walked through, so app.A behind it is still
        // found.
        assertEquals(Collections.singleton("app.A"), new VulnerableEntryFinder(new HashMap<>(), new HashMap<>(), 10000)
                .findVulnerableEntries("/x/app", Collections.singleton("lib.V"), dir.getPath(), new DotGraphStore(), new Utils(), notB, false));
        try {
            // With -1 ms the first check in the loop already throws, since any elapsed time of
            // zero or more exceeds -1.
            new VulnerableEntryFinder(new HashMap<>(), new HashMap<>(), -1)
                    .findVulnerableEntries("/x/app", Collections.singleton("lib.V"), dir.getPath(), new DotGraphStore(), new Utils(), notB, false);
            // Reached only if no TimeoutException was thrown.
            assertTrue("no timeout", false);
        } catch (TimeoutException expected) {
        }

        Map<PathNameKey, Set<String>> reached = ReflectionEntryResolver.resolve(dir.getPath(), new DotGraphStore(),
                Collections.singletonMap(new File("/x/lib.jar").toPath(), "s1"));
        // One key, the lib.jar path with SHA-1 s1, is expected to map to lib.V alone.
        assertEquals(Collections.singletonMap(new PathNameKey(new File("/x/lib.jar").toPath(), "s1"), Collections.singleton("lib.V")), reached);
    }

    @Test
    public void nearestEntryComesFirst() {
        AnalysisLibVulnerableElement e = JarWarAnalyzerTest.element("s1", "CVE-1", "lib.V");
        Map<String, Set<AnalysisLibVulnerableElement>> byEntry = new HashMap<>();
        byEntry.put("app.A", Collections.singleton(e));
        byEntry.put("app.B", Collections.singleton(e));
        Map<String, Integer> distances = new HashMap<>();
        distances.put("app.A", 2);
        distances.put("app.B", 1);
        // distances give app.B 1 and app.A 2, so app.B comes first for the shared element.
        assertEquals(Arrays.asList("app.B", "app.A"), new VulnerabilityHelper().sortEntryClassesByDistance(byEntry, new HashMap<>(), distances).get(e));
    }

    @Test
    public void elementsAreKeptByTheirReachedClass() {
        AnalysisVulnerabilityElements elements = new AnalysisVulnerabilityElements();
        elements.getSha1ToElements().put("s1", new HashSet<>(Arrays.asList(JarWarAnalyzerTest.element("s1", "CVE-1", "lib.V:bad", "lib.X:run"),
                JarWarAnalyzerTest.element("s1", "CVE-2", "lib.X"))));
        elements.getSha1ToElements().put("s2", new HashSet<>(Collections.singleton(JarWarAnalyzerTest.element("s2", "CVE-3", "lib.V"))));
        // Only lib.V was reached, and only s1 has a dependency passed in.
        AnalysisVulnerabilityElements kept = VulnerabilityHelper.filterElements(elements, Collections.singleton("lib.V"),
                Collections.singleton(JarWarAnalyzerTest.dependency(new File("lib.jar"), "s1")), new Utils());
        // s2 is dropped even though its element names lib.V, and CVE-2 is dropped since lib.X was
        // not reached.
        assertEquals(Collections.singleton("s1"), kept.getSha1ToElements().keySet());
        AnalysisLibVulnerableElement only = kept.getSha1ToElements().get("s1").iterator().next();
        assertEquals(1, kept.getSha1ToElements().get("s1").size());
        assertEquals("CVE-1", only.getVulnerability());
        assertEquals("lib.V:bad", only.getElements().iterator().next().getElement());
        // Within CVE-1 only lib.V:bad stays; lib.X:run goes because its class part was not
        // reached.
        assertEquals(1, only.getElements().size());
    }

    @Test
    public void fatJarKeepsItsOwnClassesAtTheRoot() throws Exception {
        byte[] bytes = {1};
        // A fat jar: application classes under BOOT-INF/classes, a class that lib.jar also holds,
        // and a META-INF file.
        File jar = JarWarAnalyzerTest.zip(tmp.newFile("app.jar"), "BOOT-INF/classes/app/Main.class", bytes, "lib/Shared.class", bytes, "META-INF/x.txt", bytes);
        File lib = JarWarAnalyzerTest.zip(tmp.newFile("lib.jar"), "lib/Shared.class", bytes);
        // lib.jar is passed in as a known dependency with SHA-1 s1.
        Pair<Path, Boolean> prepared = new WarArchive(jar, tmp.getRoot().toPath(), true, new NameSet()).prepare(Collections.singletonMap(lib.toPath(), "s1"));
        assertTrue(prepared.second);
        // The prepared root is the folder eua-compound-jar inside the given target folder.
        assertEquals(new File(tmp.getRoot(), "eua-compound-jar").toPath(), prepared.first);
        assertTrue(prepared.first.resolve("app/Main.class").toFile().exists());
        // Application classes move to the root, and the BOOT-INF/classes prefix is gone.
        assertFalse(prepared.first.resolve("BOOT-INF/classes").toFile().exists());
        // lib/Shared.class, which lib.jar also holds, is not kept.
        assertFalse(prepared.first.resolve("lib/Shared.class").toFile().exists());
        // A dot in a folder name does not count as an extension.
        assertEquals("", ArchiveExtractor.getExtension("/a.b/c"));
    }
}
