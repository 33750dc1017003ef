package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One flag per thread name: set when a call-graph run on that thread did not find its target.
 */
public final class ThreadLocalFlags {

    public static final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    private ThreadLocalFlags() {
    }

    public static void setFlag(String threadName, boolean value) {
        flags.put(threadName, value);
    }

    public static boolean getFlag(String threadName) {
        // A thread never set reads false. Flags are keyed by name, so threads with the same name
        // share one flag.
        return flags.getOrDefault(threadName, false);
    }
}
