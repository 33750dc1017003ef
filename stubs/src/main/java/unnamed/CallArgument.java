package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

/**
 * Stand-in for the call-graph engine's call argument (a renamed engine API that can't be had here): a WALA InstanceKey (null when not relevant).
 */
public class CallArgument {

    final InstanceKey key;

    CallArgument(InstanceKey key) {
        this.key = key;
    }
}
