package unnamed;

import java.util.Set;

/**
 * A graph of vertices V joined by edges E, as the edge stores and GraphDelegator see it.
 */
public interface Group<V, E> {
    boolean containsVertex(V v);

    boolean addVertex(V v);

    boolean removeVertex(V v);

    Set<V> vertexSet();

    E addEdge(V sourceVertex, V targetVertex);

    boolean addEdge(V sourceVertex, V targetVertex, E e);

    boolean removeEdge(E e);

    Set<E> edgeSet();

    /**
     * Returns every edge between the two vertices, where getEdge returns only one.
     */
    Set<E> getAllEdges(V sourceVertex, V targetVertex);

    E getEdge(V sourceVertex, V targetVertex);

    Set<E> edgesOf(V vertex);

    Set<E> outgoingEdgesOf(V vertex);

    V getEdgeSource(E e);

    V getEdgeTarget(E e);

    double getEdgeWeight(E e);

    /**
     * These are the flags (direction, self-loops, parallel edges, weights) that the graph works
     * under.
     */
    GraphType getType();
}
