/*
 * Serializable contract for a graph's edge storage: endpoints of each edge, adding and testing
 * edges, the edge set and weights.
 */
package unnamed;

import java.io.Serializable;
import java.util.Set;

public interface EdgeSpecifics<V, E> extends Serializable {
    V getEdgeSource(E e);

    V getEdgeTarget(E e);

    boolean addEdge(E e, V sourceVertex, V targetVertex);

    boolean containsEdge(E e);

    Set<E> edgeSet();

    double getEdgeWeight(E e);
}
