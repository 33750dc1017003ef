/*
 * Checks that a C# source parsed through DotNetFileLoader yields the expected types, methods,
 * parameters and constructor flags. It does so by running this class's main in a child JVM and
 * comparing the lines it prints. The test writes the source and creates the run/bin and
 * dotNet/DotnetPrioritize/PrioritizeArParser folders under one temporary root. It then starts java
 * with the current class path and keeps only the "class " and "method " lines of the merged
 * output.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * DotnetArParser runs `dotnet run` in ../../dotNet/DotnetPrioritize/PrioritizeArParser, so the parse
 * runs in a JVM of its own, started in a folder with that layout and with the dotnet stand-in first on
 * the PATH.
 */
public class DotnetArParseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static void main(String[] args) throws Exception {
        // Prints one "class" line per top-level declaration and one "method" line per nested
        // declaration. Every nested declaration is cast to ARMethod, so a nested non-method would
        // end the child with a ClassCastException and a non-zero exit.
        ARFile file = new DotNetFileLoader().parseFile(args[0]);
        for (ARType type : file.getDeclarations()) {
            System.out.println("class " + type.getFullyQualifiedName() + " parent " + type.getParent().getName());
            for (ARType member : type.getDeclarations()) {
                ARMethod method = (ARMethod) member;
                // getParameters() is joined by string concatenation, so its toString gives the
                // bracketed list, e.g. "[item, count]" for Add.
                System.out.println("method " + method.getFullyQualifiedName() + method.getParameters() + (method.isConstructor() ? " constructor" : ""));
            }
        }
    }

    @Test
    public void parsesCSharpClassesAndMethodsThroughDotnet() throws Exception {
        File source = PythonArParseTest.write(tmp.getRoot(), "Shop.cs",
                "namespace Demo {",
                "    /* class Hidden { } */",
                "    public class Cart : Base<Item>, IDisposable {",
                "        private List<Item> items = new List<Item>();",
                "        public Cart(int size) : base(size) { }",
                "        public void Add(Item item, int count = 1) { if (count > 0) { items.Add(item); } }",
                "        public void Dispose() { }",
                "    }",
                "}");
        // The child runs in run/bin, so the relative ../../dotNet/... path from the class comment
        // resolves to the folder created on the next line under the same root.
        File work = tmp.newFolder("run", "bin");
        tmp.newFolder("dotNet", "DotnetPrioritize", "PrioritizeArParser");
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DotnetArParseTest.class.getName(), source.getPath());
        builder.directory(work).redirectErrorStream(true);
        // getCanonicalPath resolves ../stubs/bin against this test's working directory, not the
        // child's. Putting it before the inherited PATH makes its dotnet the one found first.
        builder.environment().put("PATH", new File("../stubs/bin").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        // All output is read before waitFor so the child can't block on a full pipe. Stderr is
        // merged in, so a non-zero exit shows everything the child printed as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        // In the expected lines the file name Shop, not namespace Demo, is the parent. The
        // commented-out Hidden class, the field items and the default value of count leave no
        // trace.
        assertEquals(List.of(
                "class Shop:Cart parent Shop",
                "method Shop:Cart:Cart[size] constructor",
                "method Shop:Cart:Add[item, count]",
                "method Shop:Cart:Dispose[]"), output.lines().filter(l -> l.startsWith("class ") || l.startsWith("method ")).toList());
    }
}
