package unnamed;

/**
 * How deep an analysis goes: the class graph only, a call graph, or a call graph and reflection.
 */
public enum AnalysisLevel {
    RoughAnalysis(1), DeepAnalysis(2), ReflectionAnalysis(3);

    public final int level;

    AnalysisLevel(int level) {
        this.level = level;
    }
}
