package unnamed;

import com.ibm.wala.classLoader.JarFileModule;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.util.config.FileOfClasses;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the call-graph engine's scope reader (a renamed engine API that can't be had here): reads a scope file
 * through WALA's AnalysisScopeReader with WALA's Java60RegressionExclusions. WALA 1.6.0 has no "jdkModule" entry, so such
 * a line ("Primordial,Java,jdkModule,java.base") is served from the running JDK's module image, copied once into a jar.
 * WALA 1.6.0 reads class files up to Java 16 (version 60), so the copied classes are marked as version 60 at most; the
 * analysed application's own classes must be compiled for Java 16 or older.
 */
public final class ClassSetLoader {

    private static final int NEWEST_VERSION = 60;

    private ClassSetLoader() {
    }

    public static ClassSet load(String scopeFile, ClassLoader loader) throws IOException {
        AnalysisScope scope = AnalysisScope.createJavaAnalysisScope();
        FileOfClasses exclusions;
        try (InputStream in = AnalysisScopeReader.class.getClassLoader().getResourceAsStream("Java60RegressionExclusions.txt")) {
            exclusions = new FileOfClasses(in);
        }
        scope.setExclusions(exclusions);
        for (String line : Files.readAllLines(new File(scopeFile).toPath())) {
            String[] parts = line.split(",");
            if (parts.length == 4 && parts[2].equals("jdkModule")) {
                ClassLoaderReference ref = scope.getLoader(com.ibm.wala.core.util.strings.Atom.findOrCreateUnicodeAtom(parts[0]));
                scope.addToScope(ref, new JarFileModule(new JarFile(moduleJar(parts[3], exclusions))));
            } else if (!line.isBlank()) {
                AnalysisScopeReader.instance.processScopeDefLine(scope, loader, line);
            }
        }
        return new ClassSet(scope);
    }

    /** The module's classes, less the excluded ones, in a jar kept in the temp folder. */
    private static File moduleJar(String module, FileOfClasses exclusions) throws IOException {
        File jar = new File(System.getProperty("java.io.tmpdir"), "wala-jdk-" + Runtime.version().feature() + "-" + module + ".jar");
        if (jar.exists()) {
            return jar;
        }
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        Path root = jrt.getPath("modules", module);
        File tmp = File.createTempFile(jar.getName(), ".tmp", jar.getParentFile());
        try (Stream<Path> walk = Files.walk(root); OutputStream out = Files.newOutputStream(tmp.toPath());
             JarOutputStream jarOut = new JarOutputStream(out)) {
            List<Path> classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            for (Path p : classes) {
                String name = root.relativize(p).toString();
                if (!name.equals("module-info.class") && !exclusions.contains(name.substring(0, name.length() - 6))) {
                    jarOut.putNextEntry(new ZipEntry(name));
                    byte[] bytes = Files.readAllBytes(p);
                    if ((bytes[6] << 8 | bytes[7] & 0xff) > NEWEST_VERSION) {
                        bytes[6] = 0;
                        bytes[7] = NEWEST_VERSION;
                    }
                    jarOut.write(bytes);
                    jarOut.closeEntry();
                }
            }
        }
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return jar;
    }
}
