package unnamed;

import java.nio.file.Path;
import java.util.Objects;

/**
 * An archive or package by its path and its name (the library's SHA-1, or the archive's name).
 */
public final class PathNameKey {

    public final Path path;
    public final String name;

    public PathNameKey(Path path, String name) {
        this.path = path;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Both fields may be null. hashCode uses the same fields, so keys work in hash maps such
        // as ReflectionEntryResolver's.
        return o instanceof PathNameKey && Objects.equals(path, ((PathNameKey) o).path) && Objects.equals(name, ((PathNameKey) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, name);
    }
}
