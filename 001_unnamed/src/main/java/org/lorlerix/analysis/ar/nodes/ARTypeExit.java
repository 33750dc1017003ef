package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * The exit of a type's scope. Control goes back to the nodes that follow its callers.
 */
public class ARTypeExit {

    private final ARType type;
    /**
     * Set after construction. getTargets throws NullPointerException until setEntry has been
     * called.
     */
    private ARTypeEntry entry;

    public ARTypeExit(ARType type) {
        this.type = type;
    }

    public void setEntry(ARTypeEntry entry) {
        this.entry = entry;
    }

    public ARType getType() {
        return type;
    }

    /**
     * The successors of every invocation that entered the scope.
     */
    public Set<AbstractRepresentationNode> getTargets() {
        Set<AbstractRepresentationNode> targets = new HashSet<>();
        // Targets are the callers' successors, not the callers themselves. An invocation that
        // entered twice adds them once.
        entry.getCallers().forEach(caller -> caller.getSuccessors().forEach(s -> targets.add((AbstractRepresentationNode) s)));
        return targets;
    }
}
