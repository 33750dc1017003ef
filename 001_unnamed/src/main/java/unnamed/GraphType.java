/*
 * Holds four fixed flags of what a graph permits; the constructor is package-private, so instances
 * come from inside the package, for example from SpecificsBuilder, and are only read afterwards.
 */
package unnamed;

/**
 * What a graph allows: direction, self-loops, parallel edges and weights.
 */
public final class GraphType {
    private final boolean directed;
    private final boolean allowingSelfLoops;
    private final boolean allowingMultipleEdges;
    private final boolean weighted;

    /**
     * The arguments are ordered directed, self-loops, parallel edges, weighted; all four are
     * booleans, so swapping two of them still compiles.
     */
    GraphType(boolean directed, boolean allowingSelfLoops, boolean allowingMultipleEdges, boolean weighted) {
        this.directed = directed;
        this.allowingSelfLoops = allowingSelfLoops;
        this.allowingMultipleEdges = allowingMultipleEdges;
        this.weighted = weighted;
    }

    public boolean isDirectedGraph() {
        return this.directed;
    }

    public boolean isAllowingSelfLoops() {
        return this.allowingSelfLoops;
    }

    public boolean isAllowingMultipleEdges() {
        return this.allowingMultipleEdges;
    }

    public boolean isWeighted() {
        return this.weighted;
    }
}
