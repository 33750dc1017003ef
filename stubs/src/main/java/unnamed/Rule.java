package unnamed;

import com.ibm.wala.ipa.callgraph.Context;

/**
 * Stand-in for the call-graph engine's call rule (a renamed engine API that can't be had here): a WALA Context.
 */
public interface Rule extends Context {
}
