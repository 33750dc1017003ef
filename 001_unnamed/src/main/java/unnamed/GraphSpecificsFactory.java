/*
 * Serializable source of the factories a graph uses to build its edge storage and structure from a
 * graph type.
 */
package unnamed;

import java.io.Serializable;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface GraphSpecificsFactory<V, E> extends Serializable {
    Function<GraphType, EdgeSpecifics<V, E>> getEdgeSpecificsFactory();

    BiFunction<Group<V, E>, GraphType, Graph<V, E>> getGraphSpecificsFactory();

    /**
     * Returns a new DefaultGraphSpecifics on each call.
     */
    default EdgeSetFactory<V, E> createEdgeSetFactory() {
        return new DefaultGraphSpecifics<>();
    }
}
