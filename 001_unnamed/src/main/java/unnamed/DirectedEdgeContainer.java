package unnamed;

import java.util.Set;

/**
 * Incoming and outgoing edges of one vertex. The unmodifiable views are made on first use.
 */
final class DirectedEdgeContainer<V, E> {
    Set<E> incoming;
    Set<E> outgoing;
    transient Set<E> unmodifiableIncoming;
    transient Set<E> unmodifiableOutgoing;

    DirectedEdgeContainer(EdgeSetFactory<V, E> edgeSetFactory) {
        this.incoming = edgeSetFactory.createEdgeSet();
        this.outgoing = edgeSetFactory.createEdgeSet();
    }

    void addIncoming(E e) {
        this.incoming.add(e);
    }

    void addOutgoing(E e) {
        this.outgoing.add(e);
    }
}
