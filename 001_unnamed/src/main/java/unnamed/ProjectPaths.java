package unnamed;

import java.nio.file.Paths;

/**
 * Resolves paths of the product's parts, given relative to the working directory.
 */
final class ProjectPaths {

    private ProjectPaths() {
    }

    static String resolve(String path) {
        // For example, "a/../b" run from /w becomes /w/b. Symbolic links are not resolved.
        return Paths.get(path).toAbsolutePath().normalize().toString();
    }
}
