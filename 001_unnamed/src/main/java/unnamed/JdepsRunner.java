package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps to write the class dependency graphs (DOT) of an archive and of single classes, the
 * dependencies within a package included.
 */
public final class JdepsRunner {

    private final File outputDir;
    private final LoggerQueueSingleton logger;

    public JdepsRunner() {
        // Leaves outputDir null. runBatch resolves paths under outputDir, so it needs the
        // two-argument constructor.
        this(null, LoggerQueueSingleton.getInstance());
    }

    public JdepsRunner(File outputDir, LoggerQueueSingleton logger) {
        this.outputDir = outputDir;
        this.logger = logger;
    }

    /** The graphs of the archive and of what it reaches on the class path, unless the folder has them and force is off. */
    public static void run(String classpath, String archive, boolean force, File outputDir) throws IOException {
        // list returns null when the folder does not exist yet. That counts as no graphs, so jdeps
        // runs.
        String[] dots = outputDir.list((dir, name) -> name.endsWith(".dot"));
        // A single .dot file is taken as a complete earlier run.
        if (!force && dots != null && dots.length > 0) {
            return;
        }
        outputDir.mkdirs();
        // -R follows the archive's dependencies on the class path recursively, and -filter:none
        // keeps edges within a package.
        exec(Arrays.asList("jdeps", "-R", "-verbose:class", "-filter:none", "-dotoutput", outputDir.getPath(), "-cp", classpath, archive));
    }

    /** The length of the jdeps command before any class is added. */
    public int commandLength(String classpath) {
        // Joins the parts with single spaces and adds no archive.
        return String.join(" ", command(classpath, new ArrayList<>())).length();
    }

    /**
     * The graphs of the given classes: jdeps takes no class names, so each class file is copied into a folder named after
     * the class path entry holding it, and jdeps runs on those folders ("entry.dot" each).
     */
    public void runBatch(String classpath, List<String> classNames) throws IOException {
        // A linked set keeps one folder per class path entry in first-seen order, however many
        // classes that entry gave.
        Set<String> folders = new LinkedHashSet<>();
        for (String className : classNames) {
            // For example, a.b.Foo becomes a/b/Foo.class, the path inside a folder or jar.
            String entryName = className.replace('.', '/') + ".class";
            // The first entry holding the class wins, as on a class path. A class found in no
            // entry is skipped.
            for (String entry : classpath.split(File.pathSeparator)) {
                // The folder is named by the entry's last path element, so lib/x.jar and
                // other/x.jar share one folder.
                Path folder = outputDir.toPath().resolve("classes").resolve(new File(entry).getName());
                if (copyClass(new File(entry), entryName, folder.resolve(entryName))) {
                    folders.add(folder.toString());
                    break;
                }
            }
        }
        // If no class was found, jdeps does not run.
        if (!folders.isEmpty()) {
            logger.safeLogInfo(":jdeps for classes: " + classNames, JdepsRunner.class);
            exec(command(classpath, folders));
        }
    }

    public File getOutputDir() {
        return outputDir;
    }

    private List<String> command(String classpath, Collection<String> archives) {
        // Unlike run, there is no -R here, so only the copied classes' own edges are written.
        List<String> command = new ArrayList<>(Arrays.asList("jdeps", "-verbose:class", "-filter:none", "-dotoutput", String.valueOf(outputDir), "-cp", classpath));
        command.addAll(archives);
        return command;
    }

    /**
     * Returns true only when the class was copied. Both folders and jars are read; a missing entry
     * gives false.
     */
    private static boolean copyClass(File entry, String entryName, Path target) throws IOException {
        if (entry.isDirectory()) {
            File file = new File(entry, entryName);
            if (file.isFile()) {
                target.getParent().toFile().mkdirs();
                Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            }
            return file.isFile();
        }
        if (!entry.isFile()) {
            return false;
        }
        // A file that is not a zip makes ZipFile throw, which fails the whole batch.
        try (ZipFile zip = new ZipFile(entry)) {
            ZipEntry zipEntry = zip.getEntry(entryName);
            if (zipEntry != null) {
                target.getParent().toFile().mkdirs();
                try (InputStream in = zip.getInputStream(zipEntry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return zipEntry != null;
        }
    }

    private static void exec(List<String> command) throws IOException {
        CommandLineProcess process = new CommandLineProcess(".", command.toArray(new String[0]));
        // Runs in the working directory. Any nonzero exit becomes an IOException that carries
        // jdeps' output.
        if (process.execute() != 0) {
            throw new IOException("jdeps failed: " + process.getProcessOutput());
        }
    }
}
