/*
 * Pairs a name with a type set; equality and the hash cover both fields, so changing the set while
 * the object sits in a hash collection changes its hash.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A name with the types it holds.
 */
public final class TypeSet {

    public final String key;
    public final Set<ARType> types;

    public TypeSet(String key, Set<ARType> types) {
        this.key = key;
        this.types = types;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeSet && Objects.equals(key, ((TypeSet) o).key) && Objects.equals(types, ((TypeSet) o).types);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, types);
    }
}
