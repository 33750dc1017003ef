package unnamed;

import com.ibm.wala.util.intset.IntSetUtil;

/**
 * Stand-in for the call-graph engine's result type factory (a renamed engine API that can't be had here): WALA's IntSetUtil.make.
 */
public final class ResultTypeFactory {

    private ResultTypeFactory() {
    }

    public static ResultType create(int[] indexes) {
        return new ResultType(IntSetUtil.make(indexes));
    }
}
