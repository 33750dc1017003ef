package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the entries of a zip archive (jar, war, ear) into a folder.
 */
public final class ArchiveExtractor {

    private ArchiveExtractor() {
    }

    /** Unpacks the entries whose names pass the filter into target; returns target. */
    public static Path extractTo(String archive, Predicate<String> filter, Path target) throws IOException {
        target.toFile().mkdirs();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && filter.test(entry.getName())) {
                    Path file = target.resolve(entry.getName());
                    file.getParent().toFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return target;
    }

    public static Path extractTo(String archive, Path target) throws IOException {
        return extractTo(archive, acceptAll(), target);
    }

    public static Predicate<String> acceptAll() {
        return name -> true;
    }

    /** The text after the last dot of a path's file name, e.g. "jar"; empty when there is none. */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
