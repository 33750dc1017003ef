/*
 * Analyzer for the DotNet language, built with an AllowAllFilter. It reports no files and resolves
 * no parameter bindings, and it hands parsing of a single path to the parser that AnalyzerConfigs
 * supplies for Language.DotNet.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

public final class DotNetFileLoader extends LanguageAnalyzer {
    public DotNetFileLoader() {
        super(new AllowAllFilter());
    }

    @Override
    public final Set<ARFile> getFiles() {
        return Collections.emptySet();
    }

    @Override
    public final ARFile parseFile(String filepath) throws FileLoadException {
        // Both of the parser's extra arguments are passed as null.
        return AnalyzerConfigs.getParser(Language.DotNet).parseFile(filepath, null, null);
    }

    @Override
    public final List<ParameterBinding> resolveInvocation(ARMethod method, MethodInvocation invocation, List<Set<ARType>> types) {
        return Collections.emptyList();
    }
}
