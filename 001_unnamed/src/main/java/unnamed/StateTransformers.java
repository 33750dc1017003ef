package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Helpers of the type transfer functions.
 */
final class StateTransformers {

    private StateTransformers() {
    }

    /**
     * The types a value of the given types may hold, as a new set.
     */
    static Set<ARType> expandTypes(Set<ARType> types) {
        // Returns a copy, so callers may change it without touching the input. No types are added.
        return new HashSet<>(types);
    }
}
