/*
 * Builds a small Node project once for the class and runs the JavaScript parsing and dependency
 * code over it. That code is Parser.build and ThreadTargetMap.parseTranspiled,
 * ExternalDependencyExecutor, NpmDependencies and NpmDotGraphBuilder. The parsers keep errors in
 * static maps keyed by thread name and then by file base name, so the tests look them up with the
 * thread name read at class load. The static factories WalaUtil.factory and
 * SourceModuleLocator.factory are assigned before the parses that follow. Folders outside app,
 * such as broken, names, outer and locked, are its siblings in the same temporary folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

import lorlerix.analysis.rhino.babel.parser.Parser;
import lorlerix.analysis.rhino.babel.parser.WalaUtil;
import lorlerix.analysis.vulnerabilities.ExternalDependencyExecutor;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * Jobs 13-15 on a small Node project: modern syntax, a shebang, requires of a local file, a local package,
 * a declared package in node_modules and undeclared modules. Runs node with ../NodeJsJavaScriptAST.
 */
public class JavaScriptJobsTest {
    /**
     * A class rule, so the project written once by project() serves every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File root;
    /**
     * Read when the class loads and used as the first key into the static error maps.
     */
    private static String thread = Thread.currentThread().getName();

    @BeforeClass
    public static void project() throws IOException {
        // Canonical, so paths built from root compare equal to canonical paths the tested code
        // produces.
        root = tmp.newFolder("app").getCanonicalFile();
        write("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"main\":\"index.js\",\"dependencies\":{\"dep\":\"^1.0.0\"}}");
        write("index.js", "#!/usr/bin/env node\n"
                + "import fs from \"fs\";\n"
                + "const util = require('./util');\n"
                + "const dep = require(\"dep\");\n"
                + "class Foo { constructor(x = 1) { this.x = x; } }\n"
                + "const run = async () => util.helper(await fs.promises.readFile(\"a\")) ?? require(\"undeclared\");\n"
                + "module.exports = { Foo, run, lib: require(\"./lib\") };\n");
        write("util.js", "exports.helper = (x) => x;\n");
        write("lib/package.json", "{\"name\":\"lib\",\"version\":\"1.0.0\"}");
        write("lib/index.js", "module.exports = require(\"other\");\n");
        write("node_modules/dep/package.json", "{\"name\":\"dep\",\"version\":\"1.0.0\",\"main\":\"main.js\"}");
        write("node_modules/dep/main.js", "module.exports = 1;\n");
        // An unclosed parameter list makes a syntax error; the file sits in broken, a sibling of
        // app.
        write("../broken/bad.js", "const a = 1;\nfunction broken( {\n");
    }

    private static void write(String name, String text) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static Map<String, Integer> requireLines(AstRoot ast) {
        Map<String, Integer> lines = new TreeMap<>();
        ast.visit(node -> {
            // Only calls whose target is exactly require count. Quotes are stripped from the first
            // argument, so require("dep") records dep, and the TreeMap gives a sorted, stable
            // toString.
            if (node instanceof FunctionCall && ((FunctionCall) node).getTarget().toSource().equals("require")) {
                lines.put(((FunctionCall) node).getArguments().get(0).toSource().replaceAll("['\"]", ""), node.getLineno());
            }
            return true;
        });
        return lines;
    }

    @Test
    public void jsParseGivesOriginalLinesAndKeepsSyntaxErrors() throws Exception {
        String expected = "{./lib=7, ./util=3, dep=4, fs=2, undeclared=6}";
        File index = new File(root, "index.js");
        File bad = new File(root, "../broken/bad.js").getCanonicalFile();
        WalaUtil.factory = new RelativeFileResolver()::createModule;
        assertEquals(expected, requireLines(Parser.build(index, new File(root, "index_transpiled.js"), root)).toString());
        // Parsing bad.js must not throw; its errors are kept instead.
        Parser.build(bad, new File(bad.getParentFile(), "bad_transpiled.js"), bad.getParentFile());
        SourceModuleLocator.factory = new RelativeFileResolver();
        assertEquals(expected, requireLines(ThreadTargetMap.parseTranspiled(index, new File(root, "index_transpiled.js"), root)).toString());
        ThreadTargetMap.parseTranspiled(bad, new File(bad.getParentFile(), "bad_transpiled.js"), bad.getParentFile());

        for (Map<String, Map<String, Set<String>>> errors : List.of(Parser.errors, ThreadTargetMap.warningsByThreadAndFile)) {
            // Errors are filed under the base name bad, and index gets no entry.
            assertFalse(errors.get(thread).get("bad").isEmpty());
            assertFalse(errors.get(thread).containsKey("index"));
        }
        // Only bad.js remains, so no transpiled file is left in broken.
        assertEquals(Set.of("bad.js"), Set.of(bad.getParentFile().list()));
    }

    @Test
    public void jsParseCutsOnlyTheJsExtensionFromTheSourceName() throws Exception {
        // A file whose name has js twice, to check that cjs.js yields the key cjs.
        write("../names/cjs.js", "var a = 1;\nfunction broken( {\n");
        File cjs = new File(root, "../names/cjs.js").getCanonicalFile();
        WalaUtil.factory = new RelativeFileResolver()::createModule;
        SourceModuleLocator.factory = new RelativeFileResolver();
        AstRoot built = Parser.build(cjs, new File(cjs.getParentFile(), "cjs_transpiled.js"), cjs.getParentFile());
        AstRoot parsed = ThreadTargetMap.parseTranspiled(cjs, new File(cjs.getParentFile(), "cjs_transpiled.js"), cjs.getParentFile());
        for (AstRoot ast : List.of(built, parsed)) {
            // Both parses keep the original file path as source name, not the transpiled one.
            assertEquals(cjs.getPath(), ast.getSourceName());
        }
        assertFalse(Parser.errors.get(thread).get("cjs").isEmpty());
        assertFalse(ThreadTargetMap.warningsByThreadAndFile.get(thread).get("cjs").isEmpty());
    }

    @Test
    public void externalDependencies() {
        String json = new Gson().toJson(new ExternalDependencyExecutor(root.getPath(), "out", "url", LoggerFactory.getLogger("test"))
                .getExternalDependencies());
        // other comes from lib/index.js, and lib is local because it has its own package.json;
        // dep, declared and in node_modules, is in neither list.
        assertEquals("{\"globalModules\":[\"fs\",\"other\",\"undeclared\"],\"localModules\":[\"" + root + "/lib\"]}", json);
        // A folder that does not exist gives null rather than empty lists.
        assertNull(new ExternalDependencyExecutor(root + "/missing", "out", "url", LoggerFactory.getLogger("test")).getExternalDependencies());
    }

    private static String externalDependencies(String dir) throws IOException {
        return new Gson().toJson(new ExternalDependencyExecutor(new File(root, dir).getCanonicalPath(), "out", "url", LoggerFactory.getLogger("test"))
                .getExternalDependencies());
    }

    @Test
    public void externalDependenciesAboveTheScannedFolder() throws IOException {
        // The parent folder, and a sibling whose path begins with the scanned folder's, hold no package.json.
        write("../outer/app/index.js", "module.exports = 1;\n");
        write("../outer/app-two/package.json", "{\"name\":\"app-two\",\"version\":\"1.0.0\"}");
        write("../outer/app-two/index.js", "require('../app');\nrequire('../');\nrequire('fs');\n");
        // '../app' and '../' point to folders without a package.json, and the sibling app shares a
        // prefix with app-two, yet neither is listed as local; only fs remains.
        assertEquals("{\"globalModules\":[\"fs\"],\"localModules\":[]}", externalDependencies("../outer/app-two"));
    }

    @Test
    public void externalDependenciesSkipAFolderThatCannotBeListed() throws IOException {
        write("../locked/app/index.js", "require('fs');\n");
        write("../locked/app/open/a.js", "require('os');\n");
        File locked = new File(root, "../locked/app/closed");
        // Clears read permission for everyone; the assumption skips the test where the folder can
        // still be listed.
        assertTrue(locked.mkdir() && locked.setReadable(false, false));
        assumeTrue(locked.list() == null);
        // The unreadable closed folder is skipped while open/a.js still contributes os.
        assertEquals("{\"globalModules\":[\"fs\",\"os\"],\"localModules\":[]}", externalDependencies("../locked/app"));
    }

    @Test
    public void requireGraphAndDot() throws Exception {
        // Fills the static fields read by the next three checks.
        NpmDependencies.scanEntry(root.getPath());
        String index = root + "/index.js";
        // Each require target maps to the files that require it: local targets become file paths
        // (./util to util.js, ./lib to lib/index.js), and packages stay as names.
        assertEquals("{" + root + "/lib/index.js=[" + index + "], " + root + "/util.js=[" + index + "], dep=[" + index + "], fs=["
                + index + "], other=[" + root + "/lib/index.js], undeclared=[" + index + "]}", new TreeMap<>(NpmDependencies.getRequireGraph()).toString());
        assertEquals(Set.of("dep", "fs", "other", "undeclared"), NpmDependencies.externalModules);
        assertEquals(Set.of(index, root + "/util.js", root + "/lib/index.js"), NpmDependencies.getScannedFiles());

        NpmDotGraphBuilder builder = new NpmDotGraphBuilder();
        builder.buildDependencyDot(root.getPath(), Set.of(new DependencyNode("dep", "1.0.0")));
        assertTrue(builder.dotGraph.startsWith("digraph \"DirectedGraph\" {"));
        // The graph ends with the edge from index.js to dep's main.js, the file named by main in
        // its package.json, and uses \r\n line ends.
        assertTrue(builder.dotGraph.endsWith("]; \r\n\"" + index + "\"->\"" + root + "/node_modules/dep/main.js\"\r\n}"));
        assertEquals(new File(index), new LineNumberElement(root, root, Set.of("run"), 6, 6).getFileName());
    }
}
