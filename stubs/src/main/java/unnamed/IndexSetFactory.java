package unnamed;

import com.ibm.wala.util.intset.IntSetUtil;

/**
 * Stand-in for the call-graph engine's index set factory (a renamed engine API that can't be had here): WALA's IntSetUtil.make.
 */
public final class IndexSetFactory {

    private IndexSetFactory() {
    }

    public static IndexSet of(int[] indexes) {
        return new IndexSet(IntSetUtil.make(indexes));
    }
}
