/*
 * Declares the hooks an analysis supplies: transformers for each node, a starting state, method
 * preparation, file parsing, invocation resolution and invocation analysis.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class BaseAnalysis {
    /**
     * Gives the transformer to apply at the given node.
     */
    public abstract Transformer getTransformer(AnalysisNode node);
    public abstract AnalysisState getAnalysisState();

    /**
     * Prepares the method for the analysis.
     */
    public abstract void prepareMethod(AnalysisState state, ARMethod method);

    /**
     * Parses filepath and retrieves the corresponding ARFile.
     */
    public abstract ARFile parseFile(String filepath) throws FileLoadException;

    /**
     * Resolves the method invocation to its parameter bindings.
     */
    public abstract List<ParameterBinding> resolveInvocation(ARMethod caller, MethodInvocation invocation,
                                                             List<Set<ARType>> callerTypes);

    /**
     * Returns a flag whose meaning each implementation sets.
     */
    public abstract boolean analyzeInvocation(TypeAnalysisState state, File file, ARInvocation invocation);

    /**
     * By default a type has no supertypes, so hierarchies are flat unless a subclass overrides
     * this. The returned set is immutable.
     */
    public Set<ARType> getSupertypes(ARType type) {
        return Collections.emptySet();
    }
}
