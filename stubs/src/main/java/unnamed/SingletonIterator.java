package unnamed;

import com.ibm.wala.util.collections.NonNullSingletonIterator;

/**
 * Stand-in for the call-graph engine's one-item iterator (a renamed engine API that can't be had here): WALA's NonNullSingletonIterator.
 */
public final class SingletonIterator<T> extends NonNullSingletonIterator<T> {

    public SingletonIterator(T item) {
        super(item);
    }
}
