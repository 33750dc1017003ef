package unnamed;

/**
 * Stand-in for the call-graph engine's method names (a renamed engine API that can't be had here): the name of Class.newInstance.
 */
public final class CallNames {

    public static final String TARGET_METHOD = "newInstance";

    private CallNames() {
    }
}
