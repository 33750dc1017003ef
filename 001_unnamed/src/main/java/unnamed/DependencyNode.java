/*
 * Value object pairing a package name with a version; equals and hashCode both use the two fields,
 * and either may be null, so instances serve as hash keys.
 */
package unnamed;

import java.util.Objects;

public final class DependencyNode {

    private String name;
    private String version;

    public DependencyNode(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DependencyNode that = (DependencyNode) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(version, that.version);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, version);
    }
}
