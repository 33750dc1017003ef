package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The entry of a type's scope, with the invocations that enter it.
 */
public class ARTypeEntry {

    private final ARType type;
    private final ARTypeExit exit;
    /**
     * A set, so the same invocation is recorded once however often it is added.
     */
    private final Set<ARInvocation> callers = new HashSet<>();

    public ARTypeEntry(ARType type, ARTypeExit exit) {
        this.type = type;
        this.exit = exit;
    }

    public ARType getType() {
        return type;
    }

    public void addCaller(ARInvocation caller) {
        callers.add(caller);
    }

    /**
     * Package-private; ARTypeExit reads it to find where control goes back to.
     */
    Set<ARInvocation> getCallers() {
        return callers;
    }
}
