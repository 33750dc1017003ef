/*
 * Builds serializable suppliers that create a new object through its no-argument constructor on
 * each call, wrapping any reflection failure in a RuntimeException.
 */
package unnamed;

import java.io.Serializable;
import java.util.function.Supplier;

public final class SupplierUtil {
    static {
        createSupplier(DefaultEdge.class);
        createSupplier(DefaultWeightedEdge.class);
        createSupplier(Object.class);
    }

    public static <T> Supplier<T> createSupplier(final Class<? extends T> clazz) {
        // The intersection cast makes the lambda itself Serializable, so the supplier can be
        // serialized.
        return (Supplier & Serializable) () -> {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Supplier failed", e);
            }
        };
    }
}
