package unnamed;

/**
 * A test on three values, e.g. a node with its parent and grandparent on a path.
 */
@FunctionalInterface
public interface TriPredicate<A, B, C> {

    /**
     * The caller fixes the order, for example node, then parent, then grandparent.
     */
    boolean test(A first, B second, C third);
}
