/*
 * Base of the per-language type analyses: create picks the implementation, getTransformer turns
 * each AR node into a state transformer by running a TypeFlowVisitor over it, and
 * analyzeInvocation hands the decision to follow a call to the shared filter. Subclasses supply
 * getFiles, which is called again each time a transformer is built.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The type analysis of one language: node transfer functions from TypeFlowVisitor, and the
 * invocation filter that decides which invocations are followed.
 */
public abstract class LanguageAnalyzer extends BaseAnalysis {

    public final InvocationFilter filter;

    protected LanguageAnalyzer(InvocationFilter filter) {
        this.filter = filter;
    }

    public static LanguageAnalyzer create(Language language, String root, InvocationFilter filter, AnalyzerConfigs parser) {
        // DotNet gets a DotNetFileLoader that is given neither the filter nor the parser; every
        // other language falls through to the Python analyzer.
        if (language == Language.DotNet) {
            return new DotNetFileLoader();
        }
        return new PythonLanguageAnalyzer(root, filter, parser);
    }

    /**
     * Files whose types are accessible from every file.
     */
    public abstract Set<ARFile> getFiles();

    @Override
    @SuppressWarnings("unchecked")
    public Transformer getTransformer(AnalysisNode node) {
        // The visitor's result for the node is cast to a consumer of the type state; the generic
        // argument is not checked at runtime, so a state-type mismatch surfaces only when the
        // transformer runs.
        Consumer<TypeAnalysisState> transfer = (Consumer<TypeAnalysisState>) ((AbstractRepresentationNode) node)
                .accept(new TypeFlowVisitor(getFiles(), filter, "super"), null);
        // The transformer changes the given state in place and returns that same object.
        return state -> {
            transfer.accept((TypeAnalysisState) state);
            return state;
        };
    }

    @Override
    public AnalysisState getAnalysisState() {
        return TypeAnalysisState.empty();
    }

    /**
     * A constructor returns its class.
     */
    @Override
    public void prepareMethod(AnalysisState state, ARMethod method) {
        // A constructor's first out-data name is mapped to the method's parent, so a call to it
        // yields the declaring class; a constructor without out data would fail on get(0).
        if (method.isConstructor()) {
            ((TypeAnalysisState) state).addMapping(method, method.getOutData().get(0).getName(), Collections.singleton(method.getParent()));
        }
    }

    @Override
    public boolean analyzeInvocation(TypeAnalysisState state, File file, ARInvocation invocation) {
        return filter.acceptsInvocation(state, file, invocation);
    }
}
