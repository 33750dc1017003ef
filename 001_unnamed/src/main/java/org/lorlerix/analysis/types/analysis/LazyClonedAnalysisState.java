package org.lorlerix.analysis.types.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A copy that shares the mappings of its source until either of them changes; activate() then
 * gives the copy mappings of its own.
 */
final class LazyClonedAnalysisState extends TypeAnalysisState {

    private boolean active;

    LazyClonedAnalysisState(TypeAnalysisState source) {
        // A copy that still shares its source's mappings is made independent first, so that a
        // change of that source can't reach this copy unseen.
        if (source instanceof LazyClonedAnalysisState) {
            ((LazyClonedAnalysisState) source).activate();
        }
        mappings = source.mappings;
    }

    void activate() {
        if (active) {
            return;
        }
        active = true;
        Map<ARType, Map<String, Set<ARType>>> copy = new HashMap<>();
        mappings.forEach((owner, names) -> {
            Map<String, Set<ARType>> ownerCopy = new HashMap<>();
            names.forEach((name, types) -> ownerCopy.put(name, new HashSet<>(types)));
            copy.put(owner, ownerCopy);
        });
        mappings = copy;
    }

    @Override
    public void addMapping(ARType owner, String name, Set<ARType> arTypes) {
        activate();
        super.addMapping(owner, name, arTypes);
    }

    @Override
    public void removeMappings(ARType owner, String name, Set<ARType> types) {
        activate();
        super.removeMappings(owner, name, types);
    }

    @Override
    public void join(AnalysisState other) {
        activate();
        super.join(other);
    }
}
