/*
 * Wraps another graph and forwards every query and change to it, so both views share one set of
 * vertices and edges and a change made through either is seen by the other. Methods left
 * non-final, such as edge lookups, edge adding and toString, can be overridden by a subclass to
 * alter behavior. The vertex and edge sets, removals, weights and type always come straight from
 * the wrapped graph.
 */
package unnamed;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class GraphDelegator<V, E> extends AbstractGraph<V, E> implements Serializable, Group<V, E> {
	private final Group<V, E> delegate;

	// Both suppliers are always null.
	private final Supplier<V> vertexSupplier;
	private final Supplier<E> edgeSupplier;

	/**
	 * Construct a new GraphDelegator.
	 *
	 * @param graph the delegate graph.
	 */
	public GraphDelegator(Group<V, E> graph) {
		// A null graph fails here with a NullPointerException rather than on first use.
		this.delegate = Objects.requireNonNull(graph, "graph must not be null");
		this.vertexSupplier = null;
		this.edgeSupplier = null;
	}

	@Override
	public Set<E> getAllEdges(V sourceVertex, V targetVertex) {
		return delegate.getAllEdges(sourceVertex, targetVertex);
	}

	@Override
	public E getEdge(V sourceVertex, V targetVertex) {
		return delegate.getEdge(sourceVertex, targetVertex);
	}

	@Override
	public E addEdge(V sourceVertex, V targetVertex) {
		return delegate.addEdge(sourceVertex, targetVertex);
	}

	@Override
	public boolean addEdge(V sourceVertex, V targetVertex, E e) {
		return delegate.addEdge(sourceVertex, targetVertex, e);
	}

	@Override
	public final boolean addVertex(V v) {
		return delegate.addVertex(v);
	}

	@Override
	public final boolean removeEdge(E e) {
		return delegate.removeEdge(e);
	}

	@Override
	public final boolean removeVertex(V v) {
		return delegate.removeVertex(v);
	}

	@Override
	public final Set<E> edgeSet() {
		return delegate.edgeSet();
	}

	@Override
	public Set<E> edgesOf(V vertex) {
		return delegate.edgesOf(vertex);
	}

	@Override
	public Set<E> outgoingEdgesOf(V vertex) {
		return delegate.outgoingEdgesOf(vertex);
	}

	/**
	 * Returns the wrapped graph's text, so the delegator prints exactly like the graph it wraps.
	 */
	@Override
	public String toString() {
		return delegate.toString();
	}

	@Override
	public final Set<V> vertexSet() {
		return delegate.vertexSet();
	}

	@Override
	public V getEdgeSource(E e) {
		return delegate.getEdgeSource(e);
	}

	@Override
	public V getEdgeTarget(E e) {
		return delegate.getEdgeTarget(e);
	}

	@Override
	public final double getEdgeWeight(E e) {
		return delegate.getEdgeWeight(e);
	}

	@Override
	public final GraphType getType() {
		return delegate.getType();
	}
}
