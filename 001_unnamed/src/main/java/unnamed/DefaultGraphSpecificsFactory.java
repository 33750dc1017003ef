/*
 * Supplies the default storage factories for a graph. The first builds an edge store on a
 * LinkedHashMap, weighted or not as the graph type says. The second builds directed or undirected
 * multigraph specifics, depending on the graph type.
 */
package unnamed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class DefaultGraphSpecificsFactory<V, E> implements GraphSpecificsFactory<V, E> {
   @Override
   public final Function<GraphType, EdgeSpecifics<V, E>> getEdgeSpecificsFactory() {
      // The intersection cast makes the lambda itself serializable, matching the Serializable
      // factory interface.
      return (Function<GraphType, EdgeSpecifics<V, E>> & Serializable) type -> {
         return new EdgeStore<>(new LinkedHashMap<>(), type.isWeighted());
      };
   }

   @Override
   public final BiFunction<Group<V, E>, GraphType, Graph<V, E>> getGraphSpecificsFactory() {
      return (BiFunction<Group<V, E>, GraphType, Graph<V, E>> & Serializable) (group, type) -> {
         // Both branches use the same map types and a new edge-set factory; only the directedness
         // of the type picks the class.
         if (type.isDirectedGraph()) {
            return new DirectedMultiSpecifics<>(group, new LinkedHashMap<>(), new HashMap<>(), createEdgeSetFactory());
         } else {
            return new UndirectedMultiSpecifics<>(group, new LinkedHashMap<>(), new HashMap<>(), createEdgeSetFactory());
         }
      };
   }
}
