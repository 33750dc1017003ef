package unnamed;

/**
 * Builds a GraphType. The defaults are an undirected graph without self-loops, parallel edges or
 * weights.
 */
final class SpecificsBuilder {
    boolean directed;
    boolean allowingSelfLoops;
    boolean allowingMultipleEdges;
    boolean weighted;

    SpecificsBuilder withDefaults() {
        // Sets only direction. The other flags keep their current values, which are false on a new
        // builder.
        this.directed = false;
        return this;
    }

    GraphType build() {
        return new GraphType(this.directed, this.allowingSelfLoops, this.allowingMultipleEdges, this.weighted);
    }
}
