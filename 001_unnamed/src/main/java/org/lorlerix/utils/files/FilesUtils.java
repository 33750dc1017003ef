package org.lorlerix.utils.files;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;
import lorlerix.analysis.utils.TempPathProvider;

public class FilesUtils {

    /**
     * Creates a new folder, unique across processes, inside the given folder of the system temp folder.
     */
    @SneakyThrows
    public String createTmpFolder(boolean deleteOnExit, TempFolders tempFolder) {
        File folder = Paths.get(System.getProperty("java.io.tmpdir"), tempFolder.getFolderName(),
                new TempPathProvider().getSafeRandomDirectory()).toFile();
        folder.mkdirs();
        if (deleteOnExit) {
            folder.deleteOnExit();
        }
        return folder.getPath();
    }

    /**
     * Moves a downloaded temporary file to the target name and returns its new path.
     */
    @SneakyThrows
    public static Path changeDownloadTemporaryName(File downloadedFile, String targetName) {
        return Files.move(downloadedFile.toPath(), Paths.get(targetName), StandardCopyOption.REPLACE_EXISTING);
    }
}
