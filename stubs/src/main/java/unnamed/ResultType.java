package unnamed;

import com.ibm.wala.util.intset.IntSet;

/**
 * Stand-in for the call-graph engine's parameters a call rule reads (a renamed engine API that can't be had here): a WALA IntSet.
 */
public final class ResultType extends IndexSet {

    ResultType(IntSet set) {
        super(set);
    }
}
