/*
 * Builds small jars, a war and an ear at test time with the system Java compiler, then runs
 * JarWarAnalyzer on them at deep, rough and reflection levels. It checks the JSON traces of the
 * result, the per-CVE statuses and the files written. jar() compiles and packs, zip() writes raw
 * name/bytes entries, and entries() reads a jar back under a path prefix so it can be nested
 * inside a war. element() and dependency() build the vulnerability entries and dependency list
 * that a sha1 string links. analyze() wires them into one run and leaves its output folder in the
 * field out for the checks that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The Java archive analysis end to end, on jars, a war and an ear built here from small sources.
 */
public class JarWarAnalyzerTest {

    /**
     * Source pairs for the library: Vuln has bad and good, and Impl reaches Vuln.bad only through
     * the Api interface, which the reflection tests depend on.
     */
    static final String[] LIB = {"lib/Vuln.java", "package lib;\npublic class Vuln {\n public static void bad() {}\n public static void good() {}\n}\n",
            "lib/Api.java", "package lib;\npublic interface Api {\n void go();\n}\n",
            "lib/Impl.java", "package lib;\npublic class Impl implements Api {\n public void go() {\n  Vuln.bad();\n }\n}\n"};
    static final String CALLS_BAD = "package app;\npublic class Main {\n public static void main(String[] a) {\n  run();\n }\n static void run() {\n  String s = \"x\".trim();\n  lib.Vuln.bad();\n }\n}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles the sources ("path", "text", ...) for Java 11 (WALA 1.6.0 reads class files up to Java 16) into a jar. */
    static File jar(File target, String classpath, String... sources) throws IOException {
        // Each call makes fresh temporary folders, so sources of an earlier jar never end up in
        // this one.
        Path src = Files.createTempDirectory("src");
        Path classes = Files.createTempDirectory("classes");
        // -g keeps line tables, which the "line":8 check needs; --release 11 fixes the class-file
        // version.
        List<String> args = new ArrayList<>(Arrays.asList("-d", classes.toString(), "-cp", classpath, "-g", "--release", "11"));
        // Sources arrive as path/text pairs, so i steps by two and sources[i + 1] is the text.
        for (int i = 0; i < sources.length; i += 2) {
            Path file = src.resolve(sources[i]);
            file.getParent().toFile().mkdirs();
            Files.write(file, sources[i + 1].getBytes());
            args.add(file.toString());
        }
        // The compiler returns 0 on success; with null streams its diagnostics go to the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        List<Object> entries = new ArrayList<>();
        // Each class file becomes an entry named by its path under classes, e.g. app/Main.class,
        // followed by its bytes, the alternating layout zip() expects.
        for (Path p : (Iterable<Path>) Files.walk(classes).filter(Files::isRegularFile)::iterator) {
            entries.add(classes.relativize(p).toString());
            entries.add(Files.readAllBytes(p));
        }
        return zip(target, entries.toArray());
    }

    /** A zip of the given entries ("name", bytes, ...). */
    static File zip(File target, Object... entries) throws IOException {
        // Closing the stream in try-with-resources finishes the archive before the file is
        // returned.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target.toPath()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return target;
    }

    /** The entries of a jar under a prefix, as zip() takes them. */
    static List<Object> entries(File jar, String prefix) throws IOException {
        List<Object> entries = new ArrayList<>();
        try (JarFile file = new JarFile(jar)) {
            for (ZipEntry e : (Iterable<java.util.jar.JarEntry>) file.stream()::iterator) {
                // The prefix re-roots each entry, e.g. app/Main.class becomes
                // WEB-INF/classes/app/Main.class.
                entries.add(prefix + e.getName());
                entries.add(file.getInputStream(e).readAllBytes());
            }
        }
        return entries;
    }

    static AnalysisLibVulnerableElement element(String sha1, String vulnerability, String... names) {
        // The library name is "lib-" + sha1, and every name gets its own VulnerableElement with
        // the same two fixed numbers.
        AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement(sha1, "lib-" + sha1);
        element.setVulnerability(vulnerability);
        for (String name : names) {
            element.addElement(new VulnerableElement(1, 2, name));
        }
        return element;
    }

    static DependencyInfo dependency(File jar, String sha1) {
        DependencyInfo dependency = new DependencyInfo();
        // The analyzer reaches the jar through this absolute path; the sha1 ties it to elements
        // with the same key.
        dependency.setSystemPath(jar.getAbsolutePath());
        dependency.setSha1(sha1);
        return dependency;
    }

    /**
     * Set by each analyze() call, so file checks always refer to the latest run.
     */
    File out;

    Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(AnalysisLevel level, File app, List<DependencyInfo> deps, AnalysisLibVulnerableElement... elements) throws Exception {
        AnalysisVulnerabilityElements all = new AnalysisVulnerabilityElements();
        for (AnalysisLibVulnerableElement e : elements) {
            // Elements with the same sha1 share one set, so s2 carries both CVE-2 and CVE-3.
            all.getSha1ToElements().computeIfAbsent(e.getSha1(), k -> new HashSet<>()).add(e);
        }
        AnalysisConfig config = new AnalysisConfig(AnalysisConfig.JAVA, level);
        // Naming the folder after the app file keeps the app.war and app.ear runs of one test
        // apart; newFolder fails if the name already exists.
        out = tmp.newFolder("work-" + app.getName(), "out");
        config.outputDir = out.getPath();
        config.forceRegenerate = true;
        // Progress updates are ignored.
        ProgressListener listener = new ProgressListener() {
            public void update(boolean force, int analyzerLevel) {
            }

            public void updateWithPercent(boolean force, double percent, int analyzerLevel) {
            }
        };
        // Returns the result and a map from sha1 to CVE to status, which tests read as first and
        // second.
        return new JarWarAnalyzer(config, listener).analyze(deps, app.getPath(), all, new NameSet(), deps, new Utils());
    }

    /** The trace of the result holds the names in this order (vulnerable element first). */
    static void assertTrace(GlobalVulnerabilityAnalysisResult result, String... names) {
        // Works on the JSON text. Each name must occur as the start of a "name" value at or after
        // the previous match, so "lib.Vuln" also matches "lib.Vuln.bad()V".
        String json = result.toString();
        int at = 0;
        for (String name : names) {
            int next = json.indexOf("\"name\":\"" + name, at);
            assertTrue(name + " in order in " + json, next >= 0);
            at = next;
        }
    }

    @Test
    public void deepTracesTheCallAndTellsWhyOthersHaveNone() throws Exception {
        File lib = jar(tmp.newFile("lib.jar"), "", LIB);
        File lib2 = jar(tmp.newFile("lib2.jar"), "", "lib2/Other.java", "package lib2;\npublic class Other {\n public static void bad() {}\n}\n");
        File app = jar(tmp.newFile("app.jar"), lib.getPath(), "app/Main.java", CALLS_BAD);
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> r = analyze(AnalysisLevel.DeepAnalysis, app,
                Arrays.asList(dependency(lib, "s1"), dependency(lib2, "s2")),
                element("s1", "CVE-1", "lib.Vuln:bad"), element("s2", "CVE-2", "lib2.Other:bad"), element("s2", "CVE-3", "lib2.Missing:x"));
        // The deep trace goes from the vulnerable method to the caller run, not to main.
        assertTrace(r.first, "lib.Vuln.bad()V", "app.Main.run()V");
        // the call sits after other instructions, so its bytecode offset differs from its instruction index
        assertTrue(r.first.toString().contains("\"line\":8"));
        // s2 has no reachable element, so it gets no vulnerable entry. Other.bad exists but is
        // never called, giving CVE-2 SUCCESS, while lib2.Missing is absent from the jar, giving
        // CVE-3 NO_ELEMENTS_IN_DATABASE.
        assertFalse(r.first.getVulnerableElements().containsKey("s2"));
        assertEquals(Status.SUCCESS, r.second.get("s2").get("CVE-2"));
        assertEquals(Status.NO_ELEMENTS_IN_DATABASE, r.second.get("s2").get("CVE-3"));
        // The last path is relative to out, so the library's dot file sits in a dots folder beside
        // it.
        for (String file : new String[]{"paths.json", "vulnerableEntities.json", "ImpreciseReachableEntities.json", "call_graph_CVE-1_app.Main .dot", "../dots/lib.jar.dot"}) {
            assertTrue(file, new File(out, file).exists());
        }
    }

    @Test
    public void roughTracesTheClassesOnly() throws Exception {
        File lib = jar(tmp.newFile("lib.jar"), "", LIB);
        File app = jar(tmp.newFile("app.jar"), lib.getPath(), "app/Main.java", "package app;\npublic class Main {\n public static void main(String[] a) {\n  lib.Vuln.good();\n }\n}\n");
        // The app calls only good, yet the rough trace still links class lib.Vuln to app.Main, and
        // CVE-1 is recorded as FAILURE.
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> r = analyze(AnalysisLevel.RoughAnalysis, app, Arrays.asList(dependency(lib, "s1")), element("s1", "CVE-1", "lib.Vuln:bad"));
        assertTrace(r.first, "lib.Vuln", "app.Main");
        assertEquals(Status.FAILURE, r.second.get("s1").get("CVE-1"));
    }

    @Test
    public void reflectionFollowsClassForName() throws Exception {
        File lib = jar(tmp.newFile("lib.jar"), "", LIB);
        File app = jar(tmp.newFile("app.jar"), lib.getPath(), "app/Main.java", "package app;\npublic class Main {\n public static void main(String[] a) throws Exception {\n  ((lib.Api) Class.forName(a[0]).getDeclaredConstructor().newInstance()).go();\n }\n}\n");
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> r = analyze(AnalysisLevel.ReflectionAnalysis, app, Arrays.asList(dependency(lib, "s1")), element("s1", "CVE-1", "lib.Vuln:bad"));
        // Main names no implementation class, only Class.forName with a runtime argument, yet the
        // trace runs from Vuln through Impl and Api to Main.
        assertTrace(r.first, "lib.Vuln", "lib.Impl", "lib.Api", "app.Main");
    }

    @Test
    public void deepOnWarAndEar() throws Exception {
        File lib = jar(tmp.newFile("lib.jar"), "", LIB);
        // The app classes are re-rooted under WEB-INF/classes and the library jar nested whole
        // under WEB-INF/lib; the ear then holds the war as a single entry.
        List<Object> war = entries(jar(tmp.newFile("app.jar"), lib.getPath(), "app/Main.java", CALLS_BAD), "WEB-INF/classes/");
        war.addAll(Arrays.asList("WEB-INF/lib/lib.jar", Files.readAllBytes(lib.toPath())));
        File warFile = zip(tmp.newFile("app.war"), war.toArray());
        File ear = zip(tmp.newFile("app.ear"), "app.war", Files.readAllBytes(warFile.toPath()));
        for (File app : new File[]{warFile, ear}) {
            assertTrace(analyze(AnalysisLevel.DeepAnalysis, app, Arrays.asList(dependency(lib, "s1")), element("s1", "CVE-1", "lib.Vuln:bad")).first,
                    "lib.Vuln.bad()V", "app.Main.run()V");
        }
    }

    @Test
    public void reflectionFollowsEveryTargetInOneJar() throws Exception {
        // copyOf pads the copy with six nulls, which arraycopy fills with three more path/text
        // pairs.
        String[] lib = Arrays.copyOf(LIB, LIB.length + 6);
        System.arraycopy(new String[]{"lib/Api2.java", "package lib;\npublic interface Api2 {\n void run();\n}\n",
                "lib/Impl2.java", "package lib;\npublic class Impl2 implements Api2 {\n public void run() {\n  Other.bad();\n }\n}\n",
                "lib/Other.java", "package lib;\npublic class Other {\n public static void bad() {}\n}\n"}, 0, lib, LIB.length, 6);
        File libJar = jar(tmp.newFile("lib.jar"), "", lib);
        File app = jar(tmp.newFile("app.jar"), libJar.getPath(), "app/Main.java", "package app;\npublic class Main {\n public static void main(String[] a) throws Exception {\n"
                + "  ((lib.Api) Class.forName(a[0]).getDeclaredConstructor().newInstance()).go();\n  ((lib.Api2) Class.forName(a[1]).getDeclaredConstructor().newInstance()).run();\n }\n}\n");
        String json = analyze(AnalysisLevel.ReflectionAnalysis, app, Arrays.asList(dependency(libJar, "s1")),
                element("s1", "CVE-1", "lib.Vuln:bad"), element("s1", "CVE-2", "lib.Other:bad")).first.toString();
        // Each cast interface must lead to its own implementation: Api to Impl and Api2 to Impl2.
        assertTrue(json, json.contains("\"name\":\"lib.Impl\"") && json.contains("\"name\":\"lib.Impl2\""));
    }
}
