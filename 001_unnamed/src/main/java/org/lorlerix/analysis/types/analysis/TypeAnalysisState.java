/*
 * Keeps, per owning type, a map from names to the sets of types they may hold, and supplies the
 * lattice operations the analysis needs: union through join, containment through
 * isHigherInLatticeThan, and equality with a cached hash. Lookups return fresh sets, and lookups
 * through ready LazyARFile entries also pull in that name's accessible types from the parsed file.
 * clone hands out lazy clones tracked by weak reference, and each mutating method activates the
 * live ones first and then forgets them.
 */
package org.lorlerix.analysis.types.analysis;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.LazyARFile;

import unnamed.ArUtils;
import unnamed.TypeSet;

/**
 * Represents the state of the types analysis on a given code location
 */
public class TypeAnalysisState extends AnalysisState {

    /**
     * Owner, then name, then the set of possible types; owners that are BoundedMethod are stored
     * under their invoked type.
     */
    protected Map<ARType, Map<String, Set<ARType>>> mappings;
    /**
     * Cached result of mappings.hashCode(), valid only while hashCodeDirty is false.
     */
    int mappingsHashCode;
    boolean hashCodeDirty = true;
    /**
     * Weak references let unused clones be collected while this state still lists them.
     */
    private List<WeakReference<LazyClonedAnalysisState>> lazyClones = new LinkedList<>();

    TypeAnalysisState() {
        mappings = new HashMap<>();
    }

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState();
    }

    /**
     * Copies the stored set, then for each ready LazyARFile in it adds what the parsed file
     * resolves for the same name; e.g. {L} with L ready and resolving "x" to {T} yields {L, T}.
     */
    public Set<ARType> getMapping(ARType owner, String name) {
        Map<String, Set<ARType>> ownerMapping = mappings.get(owner);
        if (ownerMapping != null) {
            Set<ARType> res = ownerMapping.get(name);
            Set<ARType> result = new HashSet<>();
            if (res != null && res.size() > 0) {
                result.addAll(res);
                res.forEach(o -> {
                            if (o instanceof LazyARFile && ((LazyARFile) o).ready()) {
                                result.addAll(((LazyARFile) o).getARFile().getAccessibleTypes(name));
                            }
                        }
                );
            }
            return new HashSet<>(result);
        }
        return new HashSet<>();
    }

    /**
     * Each TypeSet wraps a copy of the name's set, so callers cannot alter this state through it.
     */
    public Set<TypeSet> getMappings(ARType arType) {
        Set<TypeSet> result = new HashSet<>();
        Map<String, Set<ARType>> stringSetMap = mappings.get(arType);
        if (stringSetMap != null) {
            for (Map.Entry<String, Set<ARType>> stringSetEntry : stringSetMap.entrySet()) {
                result.add(new TypeSet(stringSetEntry.getKey(), new HashSet<>(stringSetEntry.getValue())));
            }
        }
        return result;
    }

    /**
     * Finds the defining type through ArUtils.resolveType; if it has no types for the name,
     * retries from that type's parent, stopping when resolution returns null.
     */
    public Set<ARType> resolveMapping(ARType owner, String name) {
        ARType defining = ArUtils.resolveType(owner, name);
        if (defining != null) {
            Set<ARType> res = getMapping(defining, name);
            if (res.isEmpty()) {
                return resolveMapping(defining.getParent(), name);
            } else {
                return res;
            }

        } else {
            return new HashSet<>();
        }
    }

    /**
     * Clones are activated before any change so they are dealt with while this state is still
     * unchanged.
     */
    public void addMapping(ARType owner, String name, Set<ARType> arTypes) {
        activateClones();
        owner = getUnboundedType(owner);
        hashCodeDirty = true;
        mappings.putIfAbsent(owner, new HashMap<>());
        Map<String, Set<ARType>> ownerMapping = mappings.get(owner);
        Set<ARType> types = ownerMapping.get(name);
        // Existing sets grow by union; a new name gets a copy so the caller's set is never
        // aliased.
        if (types != null) {
            types.addAll(arTypes);
        } else {
            ownerMapping.put(name, new HashSet<>(arTypes));
        }
    }

    private ARType getUnboundedType(ARType owner) {
        if (owner instanceof BoundedMethod) {
            owner = ((BoundedMethod) owner).getInvoked();
        }
        return owner;
    }


    /**
     * Pointwise union: every owner, name and type in other is added here, copying into new sets
     * rather than sharing other's.
     */
    @Override
    public void join(AnalysisState other) {
        activateClones();
        TypeAnalysisState otherState = (TypeAnalysisState) other;
        hashCodeDirty = true;
        for (Map.Entry<ARType, Map<String, Set<ARType>>> entry : otherState.mappings.entrySet()) {
            ARType owner = entry.getKey();
            Map<String, Set<ARType>> otherOwnerMapping = entry.getValue();
            mappings.putIfAbsent(owner, new HashMap<>());
            Map<String, Set<ARType>> ownerMapping = mappings.get(owner);
            for (Map.Entry<String, Set<ARType>> name2type : otherOwnerMapping.entrySet()) {
                String name = name2type.getKey();
                ownerMapping.putIfAbsent(name, new HashSet<>());
                ownerMapping.get(name).addAll(name2type.getValue());
            }
        }
    }

    /**
     * The clone is recorded so the next mutation of this state activates it.
     */
    @Override
    public TypeAnalysisState clone() {
        LazyClonedAnalysisState result = new LazyClonedAnalysisState(this);
        WeakReference<LazyClonedAnalysisState> reference = new WeakReference<>(result);
        lazyClones.add(reference);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypeAnalysisState)) return false;
        TypeAnalysisState that = (TypeAnalysisState) o;
        return mappings.equals(that.mappings);
    }

    /**
     * True when every type other maps for every owner and name is also mapped here; an owner count
     * larger than ours rules that out early.
     */
    @Override
    public boolean isHigherInLatticeThan(AnalysisState other) {
        if (!(other instanceof TypeAnalysisState)) return false;
        TypeAnalysisState otherState = (TypeAnalysisState) other;
        if ((otherState.mappings.size() > mappings.size())) {
            return false;
        }
        for (Map.Entry<ARType, Map<String, Set<ARType>>> entry : otherState.mappings.entrySet()) {
            ARType owner = entry.getKey();
            Map<String, Set<ARType>> ownerMapping = mappings.get(owner);
            if (ownerMapping == null) {
                return false;
            }
            Map<String, Set<ARType>> otherOwnerMapping = entry.getValue();
            for (Map.Entry<String, Set<ARType>> name2type : otherOwnerMapping.entrySet()) {
                String name = name2type.getKey();
                Set<ARType> mappedTypes = ownerMapping.get(name);
                // A name present in other but absent here fails even when other's set for it is
                // empty.
                if (mappedTypes == null || !mappedTypes.containsAll(name2type.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Every mutating method sets the dirty flag, so the hash is recomputed at most once per
        // change.
        if (hashCodeDirty) {
            mappingsHashCode = mappings.hashCode();
            hashCodeDirty = false;
        }
        return mappingsHashCode;
    }

    /**
     * Only shrinks sets that already exist; an emptied set stays in the map and still counts in
     * equals and hashCode.
     */
    public void removeMappings(ARType owner, String name, Set<ARType> types) {
        activateClones();
        owner = getUnboundedType(owner);
        hashCodeDirty = true;
        Map<String, Set<ARType>> ownerMapping = mappings.get(owner);
        if (ownerMapping != null) {
            Set<ARType> arTypes = ownerMapping.get(name);
            if (arTypes != null) {
                arTypes.removeAll(types);
            }
        }
    }

    /**
     * Each live clone is activated once and the list is replaced, so later mutations do not touch
     * those clones again.
     */
    private void activateClones() {
        for (WeakReference<LazyClonedAnalysisState> lazyClone : lazyClones) {
            LazyClonedAnalysisState state = lazyClone.get();
            if (state != null) {
                state.activate();
            }
        }
        lazyClones = new LinkedList<>();
    }

    @Override
    public String toString() {
        return "TypeAnalysisState{" +
                "mappings=" + mappings +
                '}';
    }
}
