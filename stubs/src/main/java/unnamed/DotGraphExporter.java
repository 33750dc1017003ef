package unnamed;

import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.util.WalaException;
import com.ibm.wala.util.viz.DotUtil;

/**
 * Stand-in for the call-graph engine's DOT export (a renamed engine API that can't be had here): WALA's DotUtil.
 */
public final class DotGraphExporter {

    private DotGraphExporter() {
    }

    public static CharSequence export(CallGraph graph, String title) throws WalaException {
        return DotUtil.dotOutput(graph, null, title);
    }
}
