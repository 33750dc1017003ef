/*
 * Static file and collection helpers: a same-file test on canonical paths that falls back to
 * absolute paths, concatenation into a new list, and creation of a folder with its parents.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Same-file checks on canonical paths, and small collection and folder helpers.
 */
public final class FileEquality {

    private FileEquality() {
    }

    public static boolean isSame(File first, File second) {
        try {
            return first.getCanonicalFile().equals(second.getCanonicalFile());
        } catch (IOException e) {
            // getCanonicalFile queries the file system and may throw; absolute paths keep "." and
            // ".." segments and links, so two spellings of one file can compare unequal here.
            return first.getAbsoluteFile().equals(second.getAbsoluteFile());
        }
    }

    public static <T> Collection<T> concat(Collection<? extends T> first, Collection<? extends T> second) {
        // The result is a new list holding the first collection's items and then the second's,
        // duplicates kept.
        List<T> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    public static void prepareDirectory(String directory) {
        new File(directory).mkdirs();
    }
}
