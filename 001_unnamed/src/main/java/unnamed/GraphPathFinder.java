/*
 * Finds a path between two nodes of a graph given by a neighbour provider, using a depth-first
 * search that records each node's parent. An optional node matcher replaces equality when testing
 * for the end, and an optional path validator must accept at least one consecutive triple on the
 * found path before it is returned; otherwise the search goes on.
 */
package unnamed;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

public final class GraphPathFinder<T> {

  private NeighbourProvider<T> neighbourProvider;
  public TriPredicate<T, T, T> pathValidator;
  public BiPredicate<T, T> nodeMatcher;

  public GraphPathFinder(NeighbourProvider<T> neighbourProvider) {
    this.neighbourProvider = neighbourProvider;
  }

  public final List<T> findPath(T start, T end) {
    // stack for depth-first traversal
    Map<T, T> map = new HashMap<>();
    // Used last-in first-out through add and pop, so the most recently pushed neighbour is
    // expanded first.
    Stack<T> deque = new Stack<>();
    Set<T> visited = new HashSet<>();

    deque.add(start);

    while (!deque.isEmpty()) {
      T node = deque.pop();
      // The path check walks back from the matched node, the same path that is returned.
      if ((nodeMatcher != null ? nodeMatcher.test(node, end) : node.equals(end)) && passesPathCheck(start, node, map)) {
        // found the path, return it
        return buildPath(start, node, map);
      }
      // get neighbours
      Set<T> neighbours = neighbourProvider.getNeighbours(node);
      neighbours = neighbours == null ? Collections.emptySet() : neighbours.stream().filter(x -> !visited.contains(x) && !node.equals(x)).collect(Collectors.toSet());
      // A node pushed from several parents keeps the last one, which decides the returned path.
      neighbours.forEach(n -> map.put(n, node));
      deque.addAll(neighbours);
      visited.add(node);
    }
    return null;
  }

  private boolean passesPathCheck(T start, T end, Map<T, T> map) {
    if (pathValidator == null)
      return true;
    // first = node, second= parent, third=grandparent
    // walk the path backwards from end to start
    T parent = null, node = end;
    // For path A, B, C the only test is (A, B, C); paths of fewer than three nodes, including
    // start equal to end, fail.
    while (!start.equals(node)) {
      T grandparent = parent;
      parent = node;
      node = map.get(node);
      if (parent != null && grandparent != null && pathValidator.test(node, parent, grandparent))
        return true;
    }
    return false;
  }

  private static List buildPath(Object start, Object node, Map map) {
    // Parents are prepended, so the list runs from start to the matched node.
    List path = Lists.newArrayList(node);
    while (!start.equals(node)) {
      node = map.get(node);
      path.add(0, node);
    }
    return path;
  }
}
