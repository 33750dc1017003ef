package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;

/**
 * Stand-in for the call-graph engine's analysis cache (a renamed engine API that can't be had here): WALA's
 * AnalysisCacheImpl.
 */
public final class AnalysisOptions extends AnalysisCacheImpl {
}
