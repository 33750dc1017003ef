/*
 * Wraps an ArrayUnenforcedSet as an AbstractSet, so equals and hashCode follow Set rules: equal
 * size with containment, and a sum of element hashes.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

final class SetEqualityView extends AbstractSet {
    private ArrayUnenforcedSet list;

    SetEqualityView(ArrayUnenforcedSet list) {
        this.list = list;
    }

    @Override
    public final Iterator iterator() {
        return this.list.iterator();
    }

    @Override
    public final int size() {
        return this.list.size();
    }
}
