package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Keeps each edge with its endpoint record: the edge itself when it is a BaseEdge, else a new one.
 * Weights are read from weighted edges only when the graph is weighted; otherwise every edge weighs
 * 1.0.
 */
final class EdgeStore<V, E> implements EdgeSpecifics<V, E> {
    private final Map<E, BaseEdge> edges;
    private final boolean weighted;

    EdgeStore(Map<E, BaseEdge> edges, boolean weighted) {
        this.edges = edges;
        this.weighted = weighted;
    }

    @Override
    public V getEdgeSource(E e) {
        return (V) this.record(e).source;
    }

    @Override
    public V getEdgeTarget(E e) {
        return (V) this.record(e).target;
    }

    @Override
    public boolean addEdge(E e, V sourceVertex, V targetVertex) {
        if (this.edges.containsKey(e)) {
            return false;
        }
        BaseEdge record = e instanceof BaseEdge ? (BaseEdge) e : new BaseEdge();
        record.source = sourceVertex;
        record.target = targetVertex;
        this.edges.put(e, record);
        return true;
    }

    @Override
    public boolean containsEdge(E e) {
        return this.edges.containsKey(e);
    }

    @Override
    public Set<E> edgeSet() {
        return Collections.unmodifiableSet(this.edges.keySet());
    }

    @Override
    public double getEdgeWeight(E e) {
        BaseEdge record = this.record(e);
        return this.weighted && record instanceof DefaultWeightedEdge ? ((DefaultWeightedEdge) record).weight : 1.0;
    }

    private BaseEdge record(E e) {
        BaseEdge record = this.edges.get(e);
        if (record == null) {
            throw new IllegalArgumentException("no such edge in graph: " + e);
        }
        return record;
    }
}
