package unnamed;

/**
 * Stand-in for the call-graph engine's call rule plug-in (a renamed engine API that can't be had here): a WALA context
 * selector (the callee's context for a call, and the parameters that decide it).
 */
public interface RuleFactory {

    Rule create(AnalysisContext context, CallSite site, MethodNode callee, Value[] args);

    ResultType getResultType(AnalysisContext context, CallSite site);
}
