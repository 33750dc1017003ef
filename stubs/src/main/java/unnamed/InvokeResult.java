package unnamed;

import com.ibm.wala.ipa.callgraph.Context;

/**
 * Stand-in for the call-graph engine's result of an intercepted call (a renamed engine API that can't be had here): a WALA Context.
 */
public interface InvokeResult extends Context {
}
