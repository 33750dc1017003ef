package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Follows every invocation.
 */
public final class AllowAllFilter implements InvocationFilter {

    @Override
    public boolean acceptsInvocation(TypeAnalysisState state, File file, ARInvocation invocation) {
        return true;
    }

    @Override
    public boolean acceptsFile(TypeAnalysisState state, File file, ARInvocation invocation) {
        return true;
    }
}
