/*
 * Presents an ArrayList as a Set without checking for duplicates. Equality and hashing follow Set
 * rules through SetEqualityView, so element order is ignored.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Set;

public final class ArrayUnenforcedSet<E> extends ArrayList<E> implements Set<E> {
    public ArrayUnenforcedSet() {
    }

    public ArrayUnenforcedSet(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public final boolean equals(Object o) {
        return new SetEqualityView(this).equals(o);
    }

    @Override
    public final int hashCode() {
        return new SetEqualityView(this).hashCode();
    }
}
