package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Graph kept in two stores made for its type: the edge store holds each edge's endpoints and
 * weight, the adjacency store each vertex's edges. Edges and vertices cannot be removed.
 */
public abstract class AbstractBaseGraph<V, E> extends AbstractGraph<V, E> {
    private final Supplier<E> edgeSupplier;
    private final GraphType type;
    private final EdgeSpecifics<V, E> edges;
    private final Graph<V, E> specifics;

    protected AbstractBaseGraph(Supplier<E> edgeSupplier, GraphType type) {
        GraphSpecificsFactory<V, E> factory = new DefaultGraphSpecificsFactory<>();
        this.edgeSupplier = edgeSupplier;
        this.type = type;
        this.edges = factory.getEdgeSpecificsFactory().apply(type);
        this.specifics = factory.getGraphSpecificsFactory().apply(this, type);
    }

    @Override
    public boolean addVertex(V v) {
        return this.specifics.addVertex(v);
    }

    @Override
    public boolean removeVertex(V v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<V> vertexSet() {
        return Collections.unmodifiableSet(this.specifics.getVertices());
    }

    /**
     * Returns null when the graph refuses a parallel edge.
     */
    @Override
    public E addEdge(V sourceVertex, V targetVertex) {
        E e = this.edgeSupplier.get();
        return this.addEdge(sourceVertex, targetVertex, e) ? e : null;
    }

    @Override
    public boolean addEdge(V sourceVertex, V targetVertex, E e) {
        if (this.edges.containsEdge(e)) {
            return false;
        }
        this.assertVertexExist(sourceVertex);
        this.assertVertexExist(targetVertex);
        if (!this.type.isAllowingSelfLoops() && sourceVertex.equals(targetVertex)) {
            throw new IllegalArgumentException("loops not allowed");
        }
        if (this.type.isAllowingMultipleEdges() ? !this.specifics.addEdge(sourceVertex, targetVertex, e) : !this.specifics.addEdgeIfAbsent(sourceVertex, targetVertex, e)) {
            return false;
        }
        return this.edges.addEdge(e, sourceVertex, targetVertex);
    }

    @Override
    public boolean removeEdge(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<E> edgeSet() {
        return this.edges.edgeSet();
    }

    @Override
    public Set<E> getAllEdges(V sourceVertex, V targetVertex) {
        return this.specifics.getAllEdges(sourceVertex, targetVertex);
    }

    @Override
    public E getEdge(V sourceVertex, V targetVertex) {
        return this.specifics.getEdge(sourceVertex, targetVertex);
    }

    /**
     * Incoming and outgoing edges together; an undirected store returns the same set for both.
     */
    @Override
    public Set<E> edgesOf(V vertex) {
        this.assertVertexExist(vertex);
        Set<E> result = new LinkedHashSet<>(this.specifics.incomingEdgesOf(vertex));
        result.addAll(this.specifics.outgoingEdgesOf(vertex));
        return result;
    }

    @Override
    public Set<E> outgoingEdgesOf(V vertex) {
        this.assertVertexExist(vertex);
        return this.specifics.outgoingEdgesOf(vertex);
    }

    @Override
    public V getEdgeSource(E e) {
        return this.edges.getEdgeSource(e);
    }

    @Override
    public V getEdgeTarget(E e) {
        return this.edges.getEdgeTarget(e);
    }

    @Override
    public double getEdgeWeight(E e) {
        return this.edges.getEdgeWeight(e);
    }

    @Override
    public GraphType getType() {
        return this.type;
    }

    // The adjacency store adds any vertex it is asked about, so unknown vertices are refused first.
    private void assertVertexExist(V v) {
        if (!this.containsVertex(v)) {
            throw new IllegalArgumentException("no such vertex in graph: " + v);
        }
    }
}
