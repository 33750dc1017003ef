package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Writes the scope files of the call-graph engine: the runtime's java.base, the application's class folder and the
 * library jars, one "loader,Java,kind,path" line each.
 */
public final class ScopeFileUtil {

    private ScopeFileUtil() {
    }

    /** scopeFile: the application alone; scopeFile + "All": the application and every jar. */
    public static void extract(String classpath, String appDir, String scopeFile, Set<String> jars) throws IOException {
        // This file lists no jars, so only java.base and the application are in scope.
        write(scopeFile, appDir, java.util.Collections.emptySet());
        // The suffix has no separator, for example scope.txt and scope.txtAll.
        write(scopeFile + "All", appDir, jars);
    }

    /** The application and the jars less the excluded ones. */
    public static void extractForCleanedLibs(String classpath, String appDir, String scopeFile, Set<String> jars, Set<String> excluded) throws IOException {
        // Works on a copy, so the caller's set stays intact and its order is kept.
        Set<String> kept = new java.util.LinkedHashSet<>(jars);
        kept.removeAll(excluded);
        write(scopeFile, appDir, kept);
    }

    private static void write(String scopeFile, String appDir, Set<String> jars) throws IOException {
        List<String> lines = new ArrayList<>();
        // java.base always comes first, under the Primordial loader.
        lines.add("Primordial,Java,jdkModule,java.base");
        lines.add("Application,Java,binaryDir," + appDir);
        // Empty jar names are dropped. Files.write replaces an existing file, one line per entry.
        jars.stream().filter(jar -> !jar.isEmpty()).forEach(jar -> lines.add("Application,Java,jarFile," + jar));
        Files.write(new File(scopeFile).toPath(), lines);
    }
}
