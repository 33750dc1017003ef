package unnamed;

import com.ibm.wala.util.intset.IntSet;

/**
 * Stand-in for the call-graph engine's set of parameter indexes (a renamed engine API that can't be had here): a WALA IntSet.
 */
public class IndexSet {

    final IntSet set;

    IndexSet(IntSet set) {
        this.set = set;
    }
}
