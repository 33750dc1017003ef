package unnamed;

import java.util.Set;

/**
 * Makes the edge sets kept per vertex and per endpoint pair.
 */
public interface EdgeSetFactory<V, E> {
    Set<E> createEdgeSet();
}
