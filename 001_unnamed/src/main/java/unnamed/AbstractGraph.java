package unnamed;

/**
 * Answers vertex membership from the vertex set.
 */
public abstract class AbstractGraph<V, E> implements Group<V, E> {
    @Override
    public boolean containsVertex(V v) {
        return this.vertexSet().contains(v);
    }
}
