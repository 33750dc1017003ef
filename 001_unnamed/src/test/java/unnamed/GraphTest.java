/*
 * Exercises the graph types in four ways: an undirected SimpleGraph seen through GraphDelegator,
 * and a directed multigraph made from AbstractBaseGraph with SpecificsBuilder flags. It also calls
 * UndirectedSpecifics directly and runs GraphPathFinder over a plain successor map. Each test
 * builds its own objects, so no state passes between them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class GraphTest {
	@Test
	public void simpleGraphAndDelegator() {
		SimpleGraph<String, DefaultEdge> g = new SimpleGraph<>(DefaultEdge.class);
		Group<String, DefaultEdge> view = new GraphDelegator<>(g);
		for (String v : Arrays.asList("a", "b", "c")) {
			assertTrue(view.addVertex(v));
		}
		DefaultEdge ab = g.addEdge("a", "b");
		// In an undirected simple graph b-a duplicates a-b, so addEdge returns null, and
		// getEdge("b", "a") later yields ab itself.
		assertNull(g.addEdge("b", "a"));
		// Edges added through the delegator land in g, so edgesOf("b") sees both ab and bc.
		DefaultEdge bc = view.addEdge("b", "c");
		assertSame(ab, g.getEdge("b", "a"));
		assertEquals(new HashSet<>(Arrays.asList(ab, bc)), view.edgesOf("b"));
		assertEquals("c", g.getEdgeTarget(bc));
		assertEquals(2, view.edgeSet().size());
		// A DefaultEdge has weight 1.0, compared exactly with delta 0.
		assertEquals(1.0, view.getEdgeWeight(ab), 0);
		assertTrue(view.containsVertex("c") && !view.containsVertex("d"));
		assertFalse(view.getType().isDirectedGraph());
	}

	@Test
	public void simpleGraphRefusesLoopsAndUnknownVertices() {
		SimpleGraph<String, DefaultEdge> g = new SimpleGraph<>(DefaultEdge.class);
		g.addVertex("a");
		// "a" checks the self-loop refusal and "x" the unknown target; each must throw
		// IllegalArgumentException, and fail(target) names the case that did not.
		for (String target : Arrays.asList("a", "x")) {
			try {
				g.addEdge("a", target);
				fail(target);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Neither refused call left an edge or added vertex x.
		assertTrue(g.edgeSet().isEmpty());
		assertEquals(Collections.singleton("a"), g.vertexSet());
	}

	@Test
	public void directedMultigraph() {
		SpecificsBuilder builder = new SpecificsBuilder();
		// The chained assignment sets all three flags to true before build() reads them.
		builder.directed = builder.allowingMultipleEdges = builder.allowingSelfLoops = true;
		// The empty anonymous body lets the test instantiate AbstractBaseGraph with an edge
		// supplier and the built specifics.
		Group<String, DefaultEdge> g = new AbstractBaseGraph<String, DefaultEdge>(DefaultEdge::new, builder.build()) {
		};
		g.addVertex("a");
		g.addVertex("b");
		DefaultEdge ab1 = g.addEdge("a", "b");
		DefaultEdge ab2 = g.addEdge("a", "b");
		DefaultEdge ba = g.addEdge("b", "a");
		DefaultEdge aa = g.addEdge("a", "a");
		assertEquals(new HashSet<>(Arrays.asList(ab1, ab2)), g.getAllEdges("a", "b"));
		assertSame(ba, g.getEdge("b", "a"));
		assertEquals(new HashSet<>(Arrays.asList(ab1, ab2, aa)), g.outgoingEdgesOf("a"));
		// edgesOf("a") holds ab1, ab2, ba and the loop aa once, giving 4.
		assertEquals(4, g.edgesOf("a").size());
		assertEquals("b", g.getEdgeSource(ba));
	}

	@Test
	public void undirectedSpecificsStoreASelfLoopOnce() {
		UndirectedSpecifics<String, DefaultEdge> specifics = new UndirectedSpecifics<>(new SimpleGraph<>(DefaultEdge.class), new HashMap<>(), new DefaultGraphSpecifics<>());
		assertTrue(specifics.addEdgeIfAbsent("a", "a", new DefaultEdge()));
		assertNotNull(specifics.createEdge("b", "b", DefaultEdge::new));
		// A self-loop is counted once among outgoing edges, whether added by addEdgeIfAbsent (a)
		// or createEdge (b).
		assertEquals(1, specifics.outgoingEdgesOf("a").size());
		assertEquals(1, specifics.outgoingEdgesOf("b").size());
	}

	@Test
	public void pathFinderFindsAPathOrNull() {
		Map<String, Set<String>> next = new HashMap<>();
		next.put("a", new HashSet<>(Arrays.asList("b", "x")));
		next.put("b", Collections.singleton("c"));
		// next::get gives null for c and x, which have no entry, and findPath("c", "a") must then
		// end with null.
		GraphPathFinder<String> finder = new GraphPathFinder<>(next::get);
		assertEquals(Arrays.asList("a", "b", "c"), finder.findPath("a", "c"));
		assertNull(finder.findPath("c", "a"));
		// Rejecting every node whose parent is b cuts the only route a, b, c, so the path becomes
		// null.
		finder.pathValidator = (node, parent, grandparent) -> !"b".equals(parent);
		assertNull(finder.findPath("a", "c"));
	}

	/**
	 * The timeout fails the test instead of hanging if the search does not end.
	 */
	@Test(timeout = 10000)
	public void pathFinderChecksThePathToTheMatchedNode() {
		Map<String, Set<String>> next = new HashMap<>();
		next.put("a", Collections.singleton("b"));
		next.put("b", Collections.singleton("c1"));
		GraphPathFinder<String> finder = new GraphPathFinder<>(next::get);
		// With startsWith in place of equality, c1 counts as a match for end c, so the path ends
		// at c1.
		finder.nodeMatcher = (node, end) -> node.startsWith(end);
		finder.pathValidator = (node, parent, grandparent) -> "c1".equals(grandparent);
		assertEquals(Arrays.asList("a", "b", "c1"), finder.findPath("a", "c"));
	}
}
