package unnamed;

import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;

/**
 * Stand-in for the call-graph engine's entry point (a renamed engine API that can't be had here): a WALA DefaultEntrypoint.
 */
public class EntryClassSource extends DefaultEntrypoint {

    EntryClassSource(MethodNode method, ClassIndex index) {
        super(method.method, index.cha);
    }
}
