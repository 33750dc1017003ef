package unnamed;

/**
 * Stand-in for the call-graph engine's call interceptor plug-in (a renamed engine API that can't be had here): a WALA
 * context selector (the callee's context for a call, and the parameters that decide it).
 */
public interface CallInterceptor {

    InvokeResult resolveInvoke(AnalysisContext context, CallSite site, MethodNode callee, CallArgument[] args);

    IndexSet getCallSiteValue(AnalysisContext context, CallSite site);
}
