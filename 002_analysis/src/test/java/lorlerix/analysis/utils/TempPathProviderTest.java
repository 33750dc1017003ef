/*
 * Checks that TempPathProvider draws distinct directory names and appends each one as a line to
 * the lorlerixRandomRegistration file in java.io.tmpdir. This holds within one process and across
 * three JVMs started together on the same folder. Each child JVM runs main, which prints 20 names
 * one per line, and the test compares those names with the registry. A further check requires
 * getTempPath to give an existing directory whose name starts with lorlerix.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.google.common.io.CharStreams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class TempPathProviderTest {

    private static final int DRAWS = 20;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Draws from the registry in the java.io.tmpdir it is given, one name a line. */
    public static void main(String[] args) throws IOException {
        for (int i = 0; i < DRAWS; i++) {
            System.out.println(new TempPathProvider().getSafeRandomDirectory());
        }
    }

    private List<String> registry() throws IOException {
        return Files.readAllLines(tmp.getRoot().toPath().resolve("lorlerixRandomRegistration"));
    }

    @Test
    public void drawsAreRecordedAndTempFoldersMade() throws Exception {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The registry appears in the folder named by this property, so the property is pointed at
        // the temporary folder for the draws and restored in finally for later code.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        try {
            TempPathProvider provider = new TempPathProvider();
            String first = provider.getSafeRandomDirectory();
            String second = provider.getSafeRandomDirectory();
            assertNotEquals(first, second);
            assertEquals(List.of(first, second), registry());
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
        // This provider is made after the property is restored, so its path lies in the real temp
        // folder.
        Path temp = new TempPathProvider().getTempPath();
        assertTrue(Files.isDirectory(temp));
        assertTrue(temp.getFileName().toString().startsWith("lorlerix"));
        assertFalse(ExtractionHelper.INSTANCE.shouldExtract());
    }

    @Test
    public void drawsAreUniqueAcrossProcesses() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<Process> processes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Every child runs this class's main with the same class path and tmpdir, and its
            // stderr is merged into stdout so one stream can be read.
            processes.add(new ProcessBuilder(java, "-Djava.io.tmpdir=" + tmp.getRoot(), "-cp",
                    System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start());
        }
        List<String> drawn = new ArrayList<>();
        for (Process process : processes) {
            // Output is read to the end before waitFor, so a child never blocks on a full pipe.
            drawn.addAll(CharStreams.readLines(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            assertEquals(0, process.waitFor());
        }
        // Three JVMs drawing 20 names each gives 60 lines; 60 distinct values means no name
        // repeats, and the registry must hold exactly those 60 lines.
        assertEquals(3 * DRAWS, new HashSet<>(drawn).size());
        assertEquals(new HashSet<>(drawn), new HashSet<>(registry()));
        assertEquals(3 * DRAWS, registry().size());
    }
}
