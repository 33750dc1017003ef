package unnamed;

import com.ibm.wala.util.intset.EmptyIntSet;

/**
 * Stand-in for the call-graph engine's empty index set (a renamed engine API that can't be had here): WALA's EmptyIntSet.
 */
public final class IndexSets {

    public static final IndexSet EMPTY = new IndexSet(EmptyIntSet.instance);

    private IndexSets() {
    }
}
