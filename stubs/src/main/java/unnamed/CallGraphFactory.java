/*
 * Stand-in for the call-graph engine's JavaScript builder (not in the files and not served), handing the work to WALA's
 * JavaScript front end (com.ibm.wala.cast.js 1.6.0, served): every script's top level is an entry point, and the graph
 * is WALA's 0-CFA or 1-CFA call graph over the class hierarchy that CallGraphSetup.create made.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.CAstAnalysisScope;
import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.js.ipa.callgraph.JSAnalysisOptions;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.cast.js.ipa.callgraph.JSZeroOrOneXCFABuilder;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.propagation.cfa.ZeroXInstanceKeys;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.util.CancelException;

public class CallGraphFactory {

    private final CAstAnalysisScope scope;
    private final IClassHierarchy cha;

    CallGraphFactory(CAstAnalysisScope scope, IClassHierarchy cha) {
        this.scope = scope;
        this.cha = cha;
    }

    public Iterable<Entrypoint> getEntryPoints() {
        return JSCallGraphUtil.makeScriptRoots(cha);
    }

    public CallGraph build(Iterable<Entrypoint> entryPoints, boolean oneCfa) throws CallGraphException {
        JSAnalysisOptions options = JSCallGraphUtil.makeOptions(scope, cha, entryPoints);
        try {
            return new JSZeroOrOneXCFABuilder(cha, options,
                    new AnalysisCacheImpl(AstIRFactory.makeDefaultFactory()), null, null, ZeroXInstanceKeys.ALLOCATIONS, oneCfa)
                    .makeCallGraph(options);
        } catch (CancelException e) {
            throw new CallGraphException(e.getMessage(), e);
        }
    }
}
