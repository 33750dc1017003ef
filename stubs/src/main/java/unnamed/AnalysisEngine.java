package unnamed;

import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.CallGraphBuilder;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;

/**
 * Stand-in for the call-graph engine (a renamed engine API that can't be had here): a WALA call-graph builder.
 */
public final class AnalysisEngine {

    private final CallGraphBuilder<?> builder;
    private final com.ibm.wala.ipa.callgraph.AnalysisOptions options;

    AnalysisEngine(CallGraphBuilder<?> builder, com.ibm.wala.ipa.callgraph.AnalysisOptions options) {
        this.builder = builder;
        this.options = options;
    }

    public CallGraph run(AnalysisRequest request) throws CallGraphBuilderCancelException {
        return builder.makeCallGraph(options, null);
    }
}
