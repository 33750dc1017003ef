package unnamed;

import com.ibm.wala.classLoader.Module;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.types.ClassLoaderReference;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the call-graph engine's class set (a renamed engine API that can't be had here): hands the work to WALA's
 * AnalysisScope, the loaders and their modules.
 */
public final class ClassSet {

    final AnalysisScope scope;

    ClassSet(AnalysisScope scope) {
        this.scope = scope;
    }

    public Collection<ClassLoaderReference> keys() {
        return scope.getLoaders();
    }

    public List<Module> modulesOf(ClassLoaderReference loader) {
        return scope.getModules(loader);
    }
}
