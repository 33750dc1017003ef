/*
 * Holds two values as a pair whose equality and hash ignore their order.
 */
package unnamed;

import java.util.Objects;

/**
 * Unordered pair: (a, b) equals (b, a) and both hash alike.
 */
final class UndirectedEndpointPair<A, B> {
    private final A first;
    private final B second;

    UndirectedEndpointPair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UndirectedEndpointPair)) {
            return false;
        }
        UndirectedEndpointPair<?, ?> other = (UndirectedEndpointPair<?, ?>) o;
        // Matches in the same order or crossed, so (x, y) equals (y, x); null members compare
        // through Objects.equals.
        return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second)
                || Objects.equals(this.first, other.second) && Objects.equals(this.second, other.first);
    }

    @Override
    public int hashCode() {
        // Addition does not depend on order, so (x, y) and (y, x) both hash to h(x) + h(y), with
        // null counting 0; overflow just wraps.
        return Objects.hashCode(this.first) + Objects.hashCode(this.second);
    }
}
