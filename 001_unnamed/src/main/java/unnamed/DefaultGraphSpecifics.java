package unnamed;

import java.util.Set;

/**
 * Edge sets as small lists: a vertex usually has few edges, so a list beats a hash set.
 */
public final class DefaultGraphSpecifics<V, E> implements EdgeSetFactory<V, E> {
    @Override
    public Set<E> createEdgeSet() {
        return new ArrayUnenforcedSet<>(1);
    }
}
