/*
 * Stores an undirected graph's structure as one edge set per vertex, with endpoints read from the
 * owning Group. An edge is recorded in the sets of both its ends, or once for a self-loop. Lookups
 * scan the source vertex's set and match an edge in either orientation. Incoming and outgoing
 * edges are the same set. Containers are created on demand, so touching an unknown vertex
 * registers it.
 */
package unnamed;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class UndirectedSpecifics<V, E> implements Serializable, Graph<V, E> {
    protected Group<V, E> graph;
    /**
     * The vertex set is this map's key set; a vertex exists once it has a container.
     */
    private Map<V, UndirectedEdgeContainer<V, E>> containers;
    protected EdgeSetFactory<V, E> edgeSetFactory;

    public UndirectedSpecifics(Group<V, E> graph, Map<V, UndirectedEdgeContainer<V, E>> containers, EdgeSetFactory<V, E> edgeSetFactory) {
        this.graph = Objects.requireNonNull(graph);
        this.containers = Objects.requireNonNull(containers);
        this.edgeSetFactory = Objects.requireNonNull(edgeSetFactory);
    }

    @Override
    public final boolean addVertex(V v) {
        if (this.containers.get(v) == null) {
            this.containers.put(v, new UndirectedEdgeContainer(this.edgeSetFactory));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final Set<V> getVertices() {
        // Returns the map's live key set, not a copy.
        return this.containers.keySet();
    }

    @Override
    public Set<E> getAllEdges(V sourceVertex, V targetVertex) {
        // Stays null when either vertex is unknown to the graph. Otherwise it holds every edge
        // joining the two in either direction, in the order of the source's set.
        Set<E> edges = null;
        if (this.graph.containsVertex(sourceVertex) && this.graph.containsVertex(targetVertex)) {
            edges = new ArrayUnenforcedSet<>();
            Iterator iterator = this.getEdgeContainer(sourceVertex).edges.iterator();

            while (iterator.hasNext()) {
                E e = (E) iterator.next();
                // The source's set also holds edges to other neighbours, so each edge must be
                // checked against both ends.
                if (this.isConnecting(sourceVertex, targetVertex, e)) {
                    edges.add(e);
                }
            }
        }

        return edges;
    }

    @Override
    public E getEdge(V sourceVertex, V targetVertex) {
        // Returns the first edge joining the two in either orientation, or null.
        if (this.graph.containsVertex(sourceVertex) && this.graph.containsVertex(targetVertex)) {
            Iterator iterator = this.getEdgeContainer(sourceVertex).edges.iterator();

            while (iterator.hasNext()) {
                E e = (E) iterator.next();
                if (this.isConnecting(sourceVertex, targetVertex, e)) {
                    return e;
                }
            }
        }

        return null;
    }

    private boolean isConnecting(Object sourceVertex, Object targetVertex, E e) {
        // Example: an edge stored with source a and target b matches both (a, b) and (b, a), while
        // a self-loop at a matches only (a, a).
        boolean equalsToEdge = sourceVertex.equals(this.graph.getEdgeSource(e)) && targetVertex.equals(this.graph.getEdgeTarget(e));
        boolean oppositeEqualsToEdge = sourceVertex.equals(this.graph.getEdgeTarget(e)) && targetVertex.equals(this.graph.getEdgeSource(e));
        return equalsToEdge || oppositeEqualsToEdge;
    }

    @Override
    public boolean addEdge(V sourceVertex, V targetVertex, E e) {
        this.getEdgeContainer(sourceVertex).addEdge(e);
        // A self-loop is stored once, so a vertex a with a loop and one edge to b has two entries
        // in its set, not three. Always returns true.
        if (!sourceVertex.equals(targetVertex)) {
            this.getEdgeContainer(targetVertex).addEdge(e);
        }

        return true;
    }

    @Override
    public boolean addEdgeIfAbsent(V sourceVertex, V targetVertex, E e) {
        UndirectedEdgeContainer<V, E> ec = this.getEdgeContainer(sourceVertex);
        Iterator iterator = ec.edges.iterator();

        Object o;
        // Scans the source's edges and reaches the insert only when the iterator runs out with no
        // edge joining the pair. For example, with a–b present, adding b–a returns false.
        do {
            if (!iterator.hasNext()) {
                ec.addEdge(e);
                // A self-loop is stored once, as in addEdge.
                if (!sourceVertex.equals(targetVertex)) {
                    this.getEdgeContainer(targetVertex).addEdge(e);
                }
                return true;
            }

            o = iterator.next();
        } while (!this.isConnecting(sourceVertex, targetVertex, (E) o));

        return false;
    }

    @Override
    public E createEdge(V sourceVertex, V targetVertex, Supplier<E> eSupplier) {
        // Same scan as addEdgeIfAbsent, but the supplier builds the edge only once no match is
        // found; a match gives null.
        UndirectedEdgeContainer<V, E> ec = this.getEdgeContainer(sourceVertex);
        Iterator iterator = ec.edges.iterator();

        Object o;
        do {
            if (!iterator.hasNext()) {
                E edge = eSupplier.get();
                ec.addEdge(edge);
                if (!sourceVertex.equals(targetVertex)) {
                    this.getEdgeContainer(targetVertex).addEdge(edge);
                }
                return edge;
            }

            o = iterator.next();
        } while (!this.isConnecting(sourceVertex, targetVertex, (E) o));

        return null;
    }

    @Override
    public final Set<E> incomingEdgesOf(V vertex) {
        return this.getEdgeContainer(vertex).getUnmodifiableEdges();
    }

    @Override
    public final Set<E> outgoingEdgesOf(V vertex) {
        return this.getEdgeContainer(vertex).getUnmodifiableEdges();
    }

    /**
     * Because an unknown vertex gets a new container, read calls such as outgoingEdgesOf also add
     * that vertex to the map.
     */
    private UndirectedEdgeContainer<V, E> getEdgeContainer(V vertex) {
        UndirectedEdgeContainer<V, E> ec = this.containers.get(vertex);
        if (ec == null) {
            ec = new UndirectedEdgeContainer(this.edgeSetFactory);
            this.containers.put(vertex, ec);
        }

        return ec;
    }
}
