/*
 * Defines the storage operations that the directed and undirected edge-structure classes share:
 * adding vertices, finding edges between two vertices, adding edges with or without a duplicate
 * check, and returning each vertex's edge sets.
 */
package unnamed;

import java.util.Set;
import java.util.function.Supplier;

public interface Graph<V, E> {

    boolean addVertex(V vertex);

    Set<V> getVertices();

    Set<E> getAllEdges(V sourceVertex, V targetVertex);

    E getEdge(V sourceVertex, V targetVertex);

    boolean addEdge(V sourceVertex, V targetVertex, E e);

    boolean addEdgeIfAbsent(V sourceVertex, V targetVertex, E e);

    E createEdge(V sourceVertex, V targetVertex, Supplier<E> edgeSupplier);

    Set<E> incomingEdgesOf(V vertex);

    Set<E> outgoingEdgesOf(V vertex);
}
