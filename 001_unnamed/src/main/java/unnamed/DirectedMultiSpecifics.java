/*
 * Adds an index on source and target to the directed adjacency storage, so a lookup between two
 * vertices reads one map entry instead of scanning outgoing edges. addEdge updates the containers
 * for each vertex through the base class and then files the edge under its endpoint pair.
 * addEdgeIfAbsent and createEdge check the index and then go through addEdge, so every insert
 * keeps both structures in step.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public final class DirectedMultiSpecifics<V, E> extends DirectedSpecifics<V, E> {
    /**
     * Edges grouped under the Pair built from source and target, in that order.
     */
    private Map<Pair<V, V>, Set<E>> edgesByEndpoints;


    public DirectedMultiSpecifics(Group<V, E> graph, Map<V, DirectedEdgeContainer<V, E>> containers, Map<Pair<V, V>, Set<E>> edgesByEndpoints, EdgeSetFactory<V, E> edgeSetFactory) {
        super(graph, containers, edgeSetFactory);
        this.edgesByEndpoints = Objects.requireNonNull(edgesByEndpoints);
    }

    @Override
    public final Set<E> getAllEdges(V sourceVertex, V targetVertex) {
        if (this.graph.containsVertex(sourceVertex) && this.graph.containsVertex(targetVertex)) {
            Set<E> es = this.edgesByEndpoints.get(new Pair<>(sourceVertex, targetVertex));

            if (es == null) {
                return Collections.emptySet();
            } else {
                Set<E> edges = this.edgeSetFactory.createEdgeSet();
                edges.addAll(es);
                return edges;
            }
        } else {
            return null;
        }
    }

    @Override
    public final E getEdge(V sourceVertex, V targetVertex) {
        // Unlike getAllEdges, this skips the vertex check: an unknown vertex just finds no entry
        // and gives null. With parallel edges it returns whichever one the set's iterator yields
        // first.
        Set<E> es = this.edgesByEndpoints.get(new Pair<>(sourceVertex, targetVertex));
        return !(es == null || es.isEmpty()) ? es.iterator().next() : null;
    }

    @Override
    public final boolean addEdge(V sourceVertex, V targetVertex, E e) {
        // The base addEdge always returns true, so the pair index is updated after every
        // adjacency update.
        if (!super.addEdge(sourceVertex, targetVertex, e)) {
            return false;
        } else {
            // The set for a pair is created lazily, when the first edge between those two vertices
            // arrives.
            Pair<V, V> endpointPair = new Pair<>(sourceVertex, targetVertex);
            Set<E> es = this.edgesByEndpoints.get(endpointPair);
            if (es != null) {
                es.add(e);
            } else {
                es = this.edgeSetFactory.createEdgeSet();
                es.add(e);
                this.edgesByEndpoints.put(endpointPair, es);
            }

            return true;
        }
    }

    @Override
    public final boolean addEdgeIfAbsent(V sourceVertex, V targetVertex, E e) {
        // Returns false and stores nothing if the index already holds any edge from source to
        // target.
        return this.getEdge(sourceVertex, targetVertex) != null ? false : this.addEdge(sourceVertex, targetVertex, e);
    }

    @Override
    public final E createEdge(V sourceVertex, V targetVertex, Supplier<E> eSupplier) {
        // The supplier is called only when the pair is free, so no edge object is built for a
        // rejected pair; a taken pair gives null.
        if (this.getEdge(sourceVertex, targetVertex) != null) {
            return null;
        } else {
            E createdEdge = eSupplier.get();
            this.addEdge(sourceVertex, targetVertex, createdEdge);
            return createdEdge;
        }
    }
}
