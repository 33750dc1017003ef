package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultEdge;

/**
 * A call relation condensed to its strongly connected groups, each group named by one of its members: the groups each
 * group leads to (forward), each member's group (lookup) and each group's members (backward).
 */
public final class ReferenceIndex {

    public final Map<String, Set<String>> forward;
    /**
     * Read only through lookup, which gives null for an unknown member.
     */
    private final Map<String, String> groupOf;
    public final Map<String, Set<String>> backward;

    public ReferenceIndex(Map<String, Set<String>> forward, Map<String, String> groupOf, Map<String, Set<String>> backward) {
        this.forward = forward;
        this.groupOf = groupOf;
        this.backward = backward;
    }

    /** The name of the group the member belongs to. */
    public String lookup(String member) {
        return groupOf.get(member);
    }

    /** The names of the groups that the group leads to in the condensation. */
    public static Set<String> collectNames(Graph<String, DefaultEdge> group, Graph<Graph<String, DefaultEdge>, DefaultEdge> condensation, Map<Graph<String, DefaultEdge>, String> names) {
        // A group with no outgoing edge gives an empty set. group must be a vertex of
        // condensation.
        return condensation.outgoingEdgesOf(group).stream().map(edge -> names.get(condensation.getEdgeTarget(edge))).collect(Collectors.toSet());
    }
}
