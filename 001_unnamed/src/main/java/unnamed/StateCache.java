/*
 * Memoizes analysis results keyed by a pair of an entry or node id and an input state. States are
 * stored as integer ids from the shared StateInterner, so equal states share one key. Putting
 * interns both input and result. Lookups and has-checks only read ids and never create them, so a
 * never-interned state gives null or false. Returned states come from getState, which hands out
 * clones, so callers may modify them without touching the cache.
 */
package unnamed;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

public final class StateCache {
    /**
     * Maps (entry, input state id) to the result state id.
     */
    private Map<Pair<ARTypeEntry, Integer>, Integer> entryStates = new HashMap<>();

    Map<Pair<Integer, Integer>, Integer> nodeStates = new HashMap<>();
    Multimap<Pair<Integer, Integer>, Integer> nodeStateIds = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    /**
     * Per-node sets of (node, state) pairs, created empty on first request by pendingFor.
     */
    Map<Integer, Set<Pair<Integer, AnalysisState>>> pendingByNode = new HashMap<>();
    StateInterner stateIds = new StateInterner();

    // <editor-fold desc="states">

    private <T> AnalysisState lookup(Pair<T, AnalysisState> pair, Map<Pair<T, Integer>, Integer> cache) {
        Integer stateId = stateIds.getId(pair.second);
        if (stateId == null)  // state was never interned
            return null;
        Integer entryStateId = cache.get(new Pair<>(pair.first, stateId));

        if (entryStateId != null) {

            return stateIds.getState(entryStateId);
        }

        return null;
    }

    public final AnalysisState getEntryState(Pair<ARTypeEntry, AnalysisState> entryState) {
        return lookup(entryState, entryStates);
    }

    public final AnalysisState getNodeState(Pair<Integer, AnalysisState> nodeState) {
        return lookup(nodeState, nodeStates);
    }

    /**
     * Falls back to defaultState whenever getNodeState gives null.
     */
    public final AnalysisState getNodeStateOr(Pair<Integer, AnalysisState> nodeState, AnalysisState defaultState) {
        AnalysisState myState = getNodeState(nodeState);

        if (myState != null) {
            return myState;
        } else {
            return defaultState;
        }
    }

    public final boolean hasNodeState(Pair<Integer, AnalysisState> nodeState) {
        Integer stateId = stateIds.getId(nodeState.second);
        if (stateId == null) {
            return false;
        }
        return nodeStates.containsKey(new Pair<>(nodeState.first, stateId));
    }

    public final Set<Pair<Integer, AnalysisState>> pendingFor(Integer nodeId) {
        // The first call for a node stores and returns a new empty set.
        return pendingByNode.computeIfAbsent(nodeId, k -> new HashSet<>());
    }

    /**
     * Interns both states, so a later lookup with an equal input state finds this entry; a second
     * put for the same key replaces the result.
     */
    public final void putEntryState(Pair<ARTypeEntry, AnalysisState> entryState, AnalysisState state) {
        int stateId = stateIds.intern(entryState.second);
        int resultId = stateIds.intern(state);
        Pair<ARTypeEntry, Integer> key = new Pair<>(entryState.first, stateId);
        entryStates.put(key, resultId);
    }

    /**
     * Rebuilds a new set of (entry, state) pairs from the stored keys, each state a clone, so
     * changes to it leave the cache unchanged.
     */
    public final Set<Pair<ARTypeEntry, AnalysisState>> entryStateKeys() {
        Set<Pair<ARTypeEntry, Integer>> states = entryStates.keySet();
        Set<Pair<ARTypeEntry, AnalysisState>> out = new HashSet<>();
        for (Pair<ARTypeEntry, Integer> state : states) {
            out.add(new Pair<>(state.first, stateIds.getState(state.second)));
        }
        return out;
    }

    public final boolean hasEntryState(Pair<ARTypeEntry, AnalysisState> entryState) {
        Integer stateId = stateIds.getId(entryState.second);
        if (stateId == null) {
            return false;
        }
        return entryStates.containsKey(new Pair<>(entryState.first, stateId));
    }
    // </editor-fold>
}
