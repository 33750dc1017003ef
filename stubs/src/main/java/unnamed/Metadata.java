package unnamed;

import com.ibm.wala.ssa.SSAOptions;

/**
 * Stand-in for the call-graph engine's code options (a renamed engine API that can't be had here): WALA's default SSAOptions.
 */
public final class Metadata {

    private Metadata() {
    }

    public static SSAOptions empty() {
        return SSAOptions.defaultOptions();
    }
}
