/*
 * Holds the set of edges touching one vertex in an undirected graph, with a read-only view built
 * on first request.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public final class UndirectedEdgeContainer<V, E> implements Serializable
{
    Set<E> edges;
    /**
     * Cached wrapper over the live edges set. It is transient, so it is null after deserialization
     * and getUnmodifiableEdges rebuilds it.
     */
    private transient Set<E> unmodifiableEdges = null;

    UndirectedEdgeContainer(EdgeSetFactory<V, E> edgeSetFactory) {
        this.edges = edgeSetFactory.createEdgeSet();
    }

    public final Set<E> getUnmodifiableEdges() {
        if (this.unmodifiableEdges == null) {
            this.unmodifiableEdges = Collections.unmodifiableSet(this.edges);
        }

        return this.unmodifiableEdges;
    }

    public final void addEdge(E e) {
        this.edges.add(e);
    }
}
