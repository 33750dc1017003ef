/*
 * Holds the analysis state for each node from one run, together with the BaseAnalysis that
 * produced it. The map starts empty.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

public final class AnalysisResult {
    public Map<AnalysisNode, AnalysisState> stateByNode = new HashMap<>();
    public BaseAnalysis analyzer;

    public AnalysisResult(BaseAnalysis analyzer) {
        this.analyzer = analyzer;
    }
}
