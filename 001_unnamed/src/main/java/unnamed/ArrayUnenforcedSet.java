package unnamed;

import java.util.ArrayList;
import java.util.Set;

/**
 * List exposed as a Set without duplicate checks. Equals and hashCode use set rules through
 * SetEqualityView.
 */
public final class ArrayUnenforcedSet<E> extends ArrayList<E> implements Set<E> {
    public ArrayUnenforcedSet() {
    }

    public ArrayUnenforcedSet(byte b) {
        super(1);
    }

    @Override
    public final boolean equals(Object o) {
        return (new SetEqualityView(this, (byte) 0)).equals(o);
    }

    @Override
    public final int hashCode() {
        return (new SetEqualityView(this, (byte) 0)).hashCode();
    }
}
