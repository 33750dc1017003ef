package unnamed;

import com.ibm.wala.types.TypeReference;

/**
 * Stand-in for the call-graph engine's type reference (a renamed engine API that can't be had here): a WALA TypeReference.
 */
public final class Reference {

    final TypeReference type;

    Reference(TypeReference type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reference && type.equals(((Reference) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
