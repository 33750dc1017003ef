/*
 * Supplies the adjacent nodes of a graph node; the path finder treats null as none.
 */
package unnamed;

import java.util.Set;

public interface NeighbourProvider<T> {
  Set<T> getNeighbours(T node);
}
