package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions;

/**
 * Stand-in for the call-graph engine's reflection modes (a renamed engine API that can't be had here): WALA's
 * ReflectionOptions.
 */
public final class AnalysisMode {

    public static final ReflectionOptions NONE = ReflectionOptions.NONE;

    private AnalysisMode() {
    }
}
