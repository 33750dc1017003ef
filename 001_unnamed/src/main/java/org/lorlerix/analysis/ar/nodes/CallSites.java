package org.lorlerix.analysis.ar.nodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The call graph edges that leave one type: each invocation with the types it reaches.
 */
public class CallSites {

    private final Map<ARInvocation, Set<ARType>> callsites = new HashMap<>();

    public void add(ARInvocation callsite, ARType target) {
        // The set for an invocation is created on its first add; a repeated target is kept once.
        callsites.computeIfAbsent(callsite, c -> new HashSet<>()).add(target);
    }

    /**
     * The live map is returned, so changes made through it change this object.
     */
    public Map<ARInvocation, Set<ARType>> getCallsites() {
        return callsites;
    }

    /**
     * The invocations that reach the given type.
     */
    public Set<ARInvocation> getCallsites(ARType target) {
        // Scans every invocation, so the cost grows with the number of call sites.
        return callsites.keySet().stream().filter(c -> callsites.get(c).contains(target)).collect(Collectors.toSet());
    }

    public Set<ARType> getTargets() {
        return callsites.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
    }
}
