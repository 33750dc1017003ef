package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Decides which invocations the type analysis follows into the given file.
 */
public interface InvocationFilter {

    /**
     * LanguageAnalyzer.analyzeInvocation answers with this alone.
     */
    boolean acceptsInvocation(TypeAnalysisState state, File file, ARInvocation invocation);

    /**
     * Asks whether the file itself may be entered for this invocation.
     */
    boolean acceptsFile(TypeAnalysisState state, File file, ARInvocation invocation);
}
