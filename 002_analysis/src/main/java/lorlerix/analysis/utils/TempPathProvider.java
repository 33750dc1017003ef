/*
 * Provides temporary locations in two ways: getTempPath creates a new directory, while
 * getSafeRandomDirectory only returns a UUID string and creates no directory. The second method
 * holds an exclusive lock on a registration file in java.io.tmpdir while it reads every recorded
 * name, picks an unused UUID and appends it. The read, the check and the append therefore run as
 * one step.
 */
package lorlerix.analysis.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class TempPathProvider implements ITempPathProvider {

    @Override
    public Path getTempPath() {
        // Each call creates a new directory under java.io.tmpdir with a "lorlerix" name prefix.
        try {
            return Files.createTempDirectory("lorlerix").toAbsolutePath();
        } catch (IOException e) {
            // A failed creation comes back as null rather than as an exception, so callers must
            // check the result.
            return null;
        }
    }
    
    // Names handed out are recorded in a shared, locked registration file so concurrent callers never get the same one
    public String getSafeRandomDirectory() throws IOException {
        Path tempDirRegistration = Paths.get(System.getProperty("java.io.tmpdir"), "lorlerixRandomRegistration");
        // Mode "rw" creates the registration file if it is absent, and resources close in reverse
        // order, so the lock is released before the file is closed.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(tempDirRegistration.toFile(), "rw");
             FileLock lock = randomAccessFile.getChannel().lock()) {
            List<String> existingTemps = getExistingTempDirs(randomAccessFile);
            String randomString = getRandomString(existingTemps);
            append(randomAccessFile, randomString);
            return randomString;
        }
    }

    private void append(RandomAccessFile randomAccessFile, String data) throws IOException {
        // Seeking to the end keeps earlier entries intact wherever reading left the file pointer.
        randomAccessFile.seek(randomAccessFile.length());
        randomAccessFile.write((data + "\n").getBytes());
    }

    private List<String> getExistingTempDirs(RandomAccessFile randomAccessFile) throws IOException {
        String line = randomAccessFile.readLine();
        List<String> existingTemps = new LinkedList<>();
        while (line != null) {
            existingTemps.add(line);
            line = randomAccessFile.readLine();
        }
        return existingTemps;
    }

    private String getRandomString(List<String> existingTemps) {
        String randomString = UUID.randomUUID().toString();
        while (existingTemps.contains(randomString)) {
            randomString = UUID.randomUUID().toString();
        }
        return randomString;
    }

}
