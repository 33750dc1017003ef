/*
 * Parses Python files with the parser AnalyzerConfigs gives for Language.Python and checks the
 * tree it returns: declarations and their parents, scopes, the file's cfg, resolved import paths
 * and the flow of one method, plus the SyntaxErrorException for a file that does not parse.
 * scriptDir and write are also used by the other Python tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.MemberExpression;

public class PythonArParseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File scriptDir() throws Exception {
        // Climbs three levels from sources/ar/ar_exporter.py: to ar, then to sources, then to the
        // folder holding sources, which is the folder the parser is given.
        return new File(AnalyzerConfigs.class.getResource("/sources/ar/ar_exporter.py").toURI()).getParentFile().getParentFile().getParentFile();
    }

    static File write(File dir, String name, String... lines) throws Exception {
        File file = new File(dir, name);
        // Lines are joined with a newline and one more newline ends the file, so write(dir,
        // "a.py", "x", "y") writes x, newline, y, newline, and a call with no lines writes a lone
        // newline.
        Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> names(List<? extends ARType> types) {
        return types.stream().map(ARType::getName).collect(Collectors.toList());
    }

    @Test
    public void parsesClassesMethodsImportsAndCalls() throws Exception {
        File lib = write(tmp.getRoot(), "lib.py", "class Base:", "    pass");
        File app = write(tmp.getRoot(), "app.py",
                "import os",
                "from lib import Base",
                "",
                "class Child(Base):",
                "    kind = 'child'",
                "",
                "    def __init__(self, name, *rest, **opts):",
                "        self.name = name",
                "",
                "    def greet(self, other=None):",
                "        return os.path.join(self.name, other)",
                "",
                "def make():",
                "    return Child('x').greet()");
        ARFile file = AnalyzerConfigs.getParser(Language.Python).parseFile(app.getPath(), "", scriptDir());

        assertEquals(app.getCanonicalPath(), file.getFilepath());
        // Only the class and the function are declarations; the two imports are not.
        assertEquals(List.of("Child", "make"), names(file.getDeclarations()));
        ARClass child = (ARClass) file.getDeclarations().get(0);
        assertEquals("Base", ((Identifier) child.getSuperClassExpressions().get(0)).getName());
        assertEquals(List.of("__init__", "greet"), names(child.getDeclarations()));
        ARMethod init = (ARMethod) child.getDeclarations().get(0);
        ARMethod greet = (ARMethod) child.getDeclarations().get(1);
        ARMethod make = (ARMethod) file.getDeclarations().get(1);
        assertSame(child, greet.getParent());
        assertSame(file, child.getParent());
        // __init__ is the constructor, greet an instance method, and the top-level make neither.
        assertTrue(init.isConstructor() && greet.isInstanceMethod() && !make.isInstanceMethod() && !greet.isConstructor());

        // scopes: imports, declarations, assignments, parameters
        assertTrue(file.getScope().containsAll(List.of("os", "Base", "Child", "make")));
        assertTrue(child.getScope().containsAll(List.of("kind", "__init__", "greet")));
        assertTrue(init.getScope().containsAll(List.of("self", "name", "rest", "opts")));
        // The varargs name comes without its star.
        assertEquals("rest", init.getVarargs());

        // the file's cfg: stub, two imports, the class, the file's return
        List<String> kinds = file.getCfg().stream().map(n -> n.getClass().getSimpleName()).collect(Collectors.toList());
        // Each import becomes an Assignment that binds the name, and the def of make adds no node
        // to the file's cfg.
        assertEquals(List.of("StubNode", "Assignment", "Assignment", "ARClass", "ReturnFile"), kinds);
        // The from-import's right side is a member access on an Import, which resolves to the
        // lib.py beside app.py.
        Import fromLib = (Import) ((MemberExpression) ((Assignment) file.getCfg().get(2)).getRhs()).getObject();
        assertEquals(lib.getCanonicalPath(), fromLib.getImportedFilepath());
        // A plain import of os resolves to a file ending in os.py.
        assertTrue(((Import) ((Assignment) file.getCfg().get(1)).getRhs()).getImportedFilepath().endsWith("os.py"));

        // control flow of greet: the default, then the call's parts in order, then the return
        List<String> flow = new ArrayList<>();
        AnalysisNode root = greet.getAnalysisRoot();
        AnalysisNode node = root;
        // Taking only the first successor and stopping when the root comes round again relies on
        // greet's flow being one ring with no branches.
        do {
            flow.add(node.getClass().getSimpleName());
            node = node.getSuccessors().iterator().next();
        } while (node != root);
        // The default None is assigned first; then come os, os.path and os.path.join, then self
        // and self.name, then other, the invocation and the return.
        assertEquals(List.of("StubNode", "NoneLiteral", "DefaultAssignment", "Identifier", "MemberExpression", "MemberExpression",
                "Identifier", "MemberExpression", "Identifier", "MethodInvocation", "Return"), flow);
    }

    @Test
    public void syntaxErrorRaisesSyntaxErrorException() throws Exception {
        File bad = write(tmp.getRoot(), "bad.py", "def broken(:", "    pass");
        try {
            AnalyzerConfigs.getParser(Language.Python).parseFile(bad.getPath(), "", scriptDir());
            fail();
        } catch (SyntaxErrorException e) {
            // The message is the path as given, not its canonical form.
            assertEquals(bad.getPath(), e.getMessage());
        }
    }
}
