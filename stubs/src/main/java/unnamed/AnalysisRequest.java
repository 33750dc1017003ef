package unnamed;

import com.ibm.wala.ipa.callgraph.AnalysisOptions.ReflectionOptions;

/**
 * Stand-in for the call-graph engine's analysis request (a renamed engine API that can't be had here): the class set, the
 * entry points, the reflection mode, whether static initializers run, and the plug-ins the engine is built with.
 */
public final class AnalysisRequest {

    final ClassSet classSet;
    final Iterable<EntryClassSource> entryPoints;
    public ReflectionOptions mode = ReflectionOptions.FULL;
    public boolean enabled;
    CallInterceptor interceptor;
    RuleFactory ruleFactory;
    CodeGenerator generator;

    public AnalysisRequest(ClassSet classSet, Iterable<EntryClassSource> entryPoints) {
        this.classSet = classSet;
        this.entryPoints = entryPoints;
    }

    public void plugIn(CallInterceptor interceptor, RuleFactory ruleFactory, CodeGenerator generator) {
        this.interceptor = interceptor;
        this.ruleFactory = ruleFactory;
        this.generator = generator;
    }
}
