package unnamed;

import com.ibm.wala.util.collections.EmptyIterator;

import java.util.Iterator;

/**
 * Stand-in for the call-graph engine's iterator helpers (a renamed engine API that can't be had here): WALA's EmptyIterator.
 */
public final class Iterators {

    private Iterators() {
    }

    public static <T> Iterator<T> empty() {
        return EmptyIterator.instance();
    }
}
