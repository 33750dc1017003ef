package unnamed;

import java.util.function.Predicate;

/**
 * Accepts every class name as an entry.
 */
public class AcceptAllFilter implements Predicate<Object> {

    public boolean accept(String className) {
        return true;
    }

    @Override
    public boolean test(Object value) {
        return accept((String) value);
    }
}
