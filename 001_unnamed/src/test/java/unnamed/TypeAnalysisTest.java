/*
 * Checks the type analysis for Python: a run over a three-file project whose call sites are
 * collected as caller@line -> callee strings, the join, lattice order, cloning and equality of
 * TypeAnalysisState, the Worklist keeping one highest state per node, StateCache's pending sets,
 * and LazyARFile instances of one canonical path sharing a single compile.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public class TypeAnalysisTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsCallSitesAndTargetTypes() throws Exception {
        File root = tmp.newFolder("proj");
        PythonArParseTest.write(root, "util.py", "def helper(text):", "    return text");
        PythonArParseTest.write(root, "shapes.py",
                "from util import helper",
                "",
                "class Shape:",
                "    def describe(self):",
                "        return helper(self)",
                "",
                "class Square(Shape):",
                "    def area(self, side):",
                "        return side");
        File main = PythonArParseTest.write(root, "main.py",
                "import json",
                "import util",
                "from shapes import Square",
                "",
                "def run():",
                "    s = Square()",
                "    s.describe()",
                "    s.area(2)",
                "    json.dumps(2)",
                "    return util.helper(s)");
        PythonArParser parser = new PythonArParser(PythonArParseTest.scriptDir());
        ARFile file = parser.parseFile(main.getPath(), "", null);
        // The entry types are main's top-level declarations, here run alone.
        Set<ARType> entries = new HashSet<>(file.getDeclarations());
        Map<ARFile, Set<ARType>> files = new HashMap<>();
        files.put(file, entries);
        String project = root.getCanonicalPath();
        FileTypeFilter filter = new FileTypeFilter(f -> f.getPath().startsWith(project), f -> false);

        new TypeAnalysisRunner(Language.Python, "", filter, s -> { }, parser).analyze(files, new TimestampTracker(60_000));

        Set<String> calls = new TreeSet<>();
        Set<ARType> seen = new HashSet<>();
        // Walks from main over call targets and declarations; seen stops revisits, since util, for
        // one, is reached from both main and shapes.
        Deque<ARType> todo = new ArrayDeque<>(Set.of(file));
        while (!todo.isEmpty()) {
            ARType type = todo.poll();
            if (seen.add(type)) {
                for (Map.Entry<ARInvocation, Set<ARType>> site : type.getCallSites().getCallsites().entrySet()) {
                    site.getValue().forEach(t -> calls.add(type.getFullyQualifiedName() + "@" + site.getKey().getPosition().getLine() + " -> " + t.getFullyQualifiedName()));
                    todo.addAll(site.getValue());
                }
                // Functions and methods are queued themselves; a class is not, but the next line
                // queues its members.
                type.getDeclarations().stream().filter(t -> !(t instanceof ARClass)).forEach(todo::add);
                type.getDeclarations().forEach(t -> todo.addAll(t.getDeclarations()));
            }
        }
        assertEquals(new TreeSet<>(Set.of(
                "main@2 -> util",                          // imported files; json is left out by the filter
                "main@3 -> shapes",
                "shapes@1 -> util",
                "main:run@6 -> shapes:Square:__init__",    // a constructor
                "main:run@7 -> shapes:Shape:describe",     // an inherited method
                "main:run@8 -> shapes:Square:area",
                "main:run@10 -> util:helper",              // a call into another file
                "shapes:Shape:describe@5 -> util:helper")), calls);
    }

    @Test
    public void statesJoinUpTheLatticeAndCopiesStayApart() {
        // a, b and c are bare ARFiles used only as distinct type values.
        ARMethod owner = new ARMethod();
        ARFile a = new ARFile(), b = new ARFile(), c = new ARFile();
        TypeAnalysisState low = TypeAnalysisState.empty();
        low.addMapping(owner, "x", Set.of(a));
        TypeAnalysisState high = TypeAnalysisState.empty();
        high.addMapping(owner, "x", Set.of(b));
        high.addMapping(new BoundedMethod(owner, c), "y", Set.of(c));   // kept under the invoked method
        // Neither state is higher, since each holds a value the other lacks.
        assertFalse(low.isHigherInLatticeThan(high) || high.isHigherInLatticeThan(low));

        TypeAnalysisState copy = low.clone();
        int hashBefore = low.hashCode();
        // join merges per key: x becomes {a} plus {b}, and y is added from high.
        low.join(high);
        assertTrue(low.isHigherInLatticeThan(high) && !high.isHigherInLatticeThan(low));
        assertEquals(Set.of(a, b), low.getMapping(owner, "x"));
        assertEquals(Set.of(c), low.getMapping(owner, "y"));
        // The hash follows the content, so it moves when join adds mappings.
        assertNotEquals(hashBefore, low.hashCode());

        // a copy keeps the state it was taken from, also after that state or the copy changes
        TypeAnalysisState copyOfCopy = copy.clone();
        // Changing copy after copyOfCopy was taken leaves copyOfCopy without z.
        copy.addMapping(owner, "z", Set.of(c));
        assertEquals(Set.of(a), copyOfCopy.getMapping(owner, "x"));
        assertTrue(copyOfCopy.getMapping(owner, "z").isEmpty() && low.getMapping(owner, "z").isEmpty());
        TypeAnalysisState same = TypeAnalysisState.empty();
        same.addMapping(owner, "x", Set.of(a));
        // States with the same mappings are equal and hash alike, however they were built.
        assertEquals(same, copyOfCopy);
        assertEquals(same.hashCode(), copyOfCopy.hashCode());

        // the worklist keeps one item per node: the highest state
        Worklist worklist = new Worklist(new StateCache());
        // Node 1 gets same, then low, which is higher and replaces it, then copyOfCopy, which
        // equals same and is below low, so it is not kept; node 2 keeps same, so items ends as the
        // assertion shows.
        worklist.add(new Pair<>(1, same));
        worklist.add(new Pair<>(1, low));
        worklist.add(new Pair<>(1, copyOfCopy));
        worklist.add(new Pair<>(2, same));
        assertEquals(List.of(new Pair<>(1, low), new Pair<>(2, same)), worklist.items);
    }

    @Test
    public void pendingStatesOfANodeAreKept() {
        StateCache cache = new StateCache();
        Pair<Integer, AnalysisState> pending = new Pair<>(1, TypeAnalysisState.empty());
        // pendingFor returns a set that the next call for the same node sees with the added entry.
        cache.pendingFor(1).add(pending);
        assertEquals(Set.of(pending), cache.pendingFor(1));
    }

    @Test
    public void lazyFilesOfOnePathCompileOnce() throws Exception {
        File lib = PythonArParseTest.write(tmp.getRoot(), "lib.py", "def f():", "    pass");
        BaseAnalysis analysis = LanguageAnalyzer.create(Language.Python, "", new AllowAllFilter(), new PythonArParser(PythonArParseTest.scriptDir()));
        List<String> events = new ArrayList<>();
        LazyARFile first = new LazyARFile(lib.toPath(), analysis, t -> events.add("work1"), t -> events.add("connect"), () -> events.add("ready"), null);
        // The extra . segment changes the path text only; the two instances still compare equal
        // and share hash and id.
        LazyARFile second = new LazyARFile(Paths.get(tmp.getRoot().getPath(), ".", "lib.py"), analysis,
                t -> events.add("work2 " + t.getName()), t -> events.add("connect"), () -> events.add("ready"), null);
        assertTrue(first.equals(second) && first.hashCode() == second.hashCode() && first.getId() == second.getId());
        // Not ready before the first createArFile call.
        assertFalse(first.ready());
        assertEquals(lib.getCanonicalPath(), second.getFilepath());

        ARFile compiled = first.createArFile();
        // The second instance returns the same ARFile without compiling again, and is ready after
        // it.
        assertSame(compiled, second.createArFile());
        assertTrue(second.ready());
        assertEquals("f", second.getDeclarations().get(0).getName());
        // both connectors, then only the latest target work, once
        assertEquals(List.of("connect", "connect", "work2 lib"), events);
        // A new instance for an already compiled path runs its ready callback at construction, so
        // ready is the fourth event.
        new LazyARFile(lib.toPath(), analysis, t -> { }, t -> { }, () -> events.add("ready"), null);
        assertEquals("ready", events.get(3));
    }
}
