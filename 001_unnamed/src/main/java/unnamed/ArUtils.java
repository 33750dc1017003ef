package unnamed;

import java.io.File;
import java.io.IOException;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Path and scope helpers of the abstract representation.
 */
public final class ArUtils {

    private ArUtils() {
    }

    /**
     * The canonical path, or the absolute one when the file system can't tell.
     */
    public static String filePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * The nearest type, from owner out through its parents, whose scope declares the name; null
     * when none does.
     */
    public static ARType resolveType(ARType owner, String name) {
        for (ARType type = owner; type != null; type = type.getParent()) {
            if (type.getScope().contains(name)) {
                return type;
            }
        }
        return null;
    }
}
