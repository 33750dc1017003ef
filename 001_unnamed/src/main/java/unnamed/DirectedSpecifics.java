/*
 * Stores a directed graph's structure as one container per vertex, holding that vertex's incoming
 * and outgoing edges; edge endpoints are read through the owning Group. A lookup between two
 * vertices scans the source's outgoing set and compares each edge's target. Adding an edge records
 * it as outgoing on the source and incoming on the target. Containers are created on demand, so
 * touching a vertex never passed to addVertex registers it in the map.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

public class DirectedSpecifics<V, E> implements Serializable, Graph<V, E> {
    protected Group<V, E> graph;
    /**
     * The vertex set is this map's key set, so a vertex exists here once it has a container.
     */
    private Map<V, DirectedEdgeContainer<V, E>> containers;
    protected EdgeSetFactory<V, E> edgeSetFactory;

    public DirectedSpecifics(Group<V, E> graph, Map<V, DirectedEdgeContainer<V, E>> containers, EdgeSetFactory<V, E> edgeSetFactory) {
        this.graph = Objects.requireNonNull(graph);
        this.containers = Objects.requireNonNull(containers);
        this.edgeSetFactory = Objects.requireNonNull(edgeSetFactory);
    }

    @Override
    public final boolean addVertex(V v) {
        // Returns false, and leaves the existing container alone, for a vertex already present.
        if (this.containers.get(v) == null) {
            this.containers.put(v, new DirectedEdgeContainer(this.edgeSetFactory));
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
        // Stays null, not an empty set, when either vertex is unknown to the graph. Otherwise it
        // becomes a list-backed set, possibly empty, in outgoing order.
        Set<E> edges = null;
        if (this.graph.containsVertex(sourceVertex) && this.graph.containsVertex(targetVertex)) {
            edges = new ArrayUnenforcedSet<>();
            Iterator iterator = this.getEdgeContainer(sourceVertex).outgoing.iterator();

            while (iterator.hasNext()) {
                E e = (E) iterator.next();
                // Only the target is compared, because every edge in the source's outgoing set
                // already starts at the source.
                if (this.graph.getEdgeTarget(e).equals(targetVertex)) {
                    edges.add(e);
                }
            }
        }

        return edges;
    }

    @Override
    public E getEdge(V sourceVertex, V targetVertex) {
        // Returns the first matching outgoing edge, or null if there is none or either vertex is
        // unknown.
        if (this.graph.containsVertex(sourceVertex) && this.graph.containsVertex(targetVertex)) {
            Iterator iterator = this.getEdgeContainer(sourceVertex).outgoing.iterator();

            while (iterator.hasNext()) {
                E e = (E) iterator.next();
                if (this.graph.getEdgeTarget(e).equals(targetVertex)) {
                    return e;
                }
            }
        }

        return null;
    }

    @Override
    public boolean addEdge(V sourceVertex, V targetVertex, E e) {
        // Does no duplicate check and always returns true. A self-loop lands in both the outgoing
        // and the incoming set of its one vertex.
        DirectedEdgeContainer<V, E> ec = this.getEdgeContainer(sourceVertex);
        ec.addOutgoing(e);
        ec = this.getEdgeContainer(targetVertex);
        ec.addIncoming(e);

        return true;
    }

    @Override
    public boolean addEdgeIfAbsent(V sourceVertex, V targetVertex, E e) {
        DirectedEdgeContainer<V, E> ec = this.getEdgeContainer(sourceVertex);
        // Rejects e when an edge already leads from source to target. For example, with a→b
        // present, a second a→b returns false and leaves the graph unchanged.
        for (E anEdge : ec.outgoing) {
            if (this.graph.getEdgeTarget(anEdge).equals(targetVertex)) {
                return false;
            }
        }

        ec.addOutgoing(e);
        this.getEdgeContainer(targetVertex).addIncoming(e);
        return true;
    }

    @Override
    public E createEdge(V sourceVertex, V targetVertex, Supplier<E> eSupplier) {
        // Same test as addEdgeIfAbsent, but the supplier builds the edge only after the test
        // passes; null signals that an edge already exists.
        DirectedEdgeContainer<V, E> ec = this.getEdgeContainer(sourceVertex);
        for (E anEdge : ec.outgoing) {
            if (this.graph.getEdgeTarget(anEdge).equals(targetVertex)) {
                return null;
            }
        }

        E edge = eSupplier.get();
        ec.addOutgoing(edge);
        this.getEdgeContainer(targetVertex).addIncoming(edge);
        return edge;
    }

    @Override
    public final Set<E> incomingEdgesOf(V vertex) {
        DirectedEdgeContainer<V, E> ec = this.getEdgeContainer(vertex);
        // The read-only view is built once and cached in the container. It wraps the live set, so
        // later additions show through.
        if (ec.unmodifiableIncoming == null) {
            ec.unmodifiableIncoming = Collections.unmodifiableSet(ec.incoming);
        }

        return ec.unmodifiableIncoming;
    }

    @Override
    public final Set<E> outgoingEdgesOf(V vertex) {
        DirectedEdgeContainer<V, E> ec = this.getEdgeContainer(vertex);
        if (ec.unmodifiableOutgoing == null) {
            ec.unmodifiableOutgoing = Collections.unmodifiableSet(ec.outgoing);
        }

        return ec.unmodifiableOutgoing;
    }

    /**
     * Because an unknown vertex gets a new container, even read calls such as incomingEdgesOf add
     * that vertex to the map.
     */
    private DirectedEdgeContainer<V, E> getEdgeContainer(V vertex) {
        DirectedEdgeContainer<V, E> ec = this.containers.get(vertex);
        if (ec == null) {
            ec = new DirectedEdgeContainer(this.edgeSetFactory);
            this.containers.put(vertex, ec);
        }

        return ec;
    }
}
