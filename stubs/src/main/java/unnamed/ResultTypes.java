package unnamed;

import com.ibm.wala.util.intset.EmptyIntSet;

/**
 * Stand-in for the call-graph engine's default result type (a renamed engine API that can't be had here): WALA's EmptyIntSet.
 */
public final class ResultTypes {

    public static final ResultType DEFAULT = new ResultType(EmptyIntSet.instance);

    private ResultTypes() {
    }
}
