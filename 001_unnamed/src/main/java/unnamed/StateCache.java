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

/**
 * Caches analysis states keyed by an entry or node id plus the interned id of the incoming state;
 * stored results are also interned ids.
 */
public final class StateCache {
    private Map<Pair2<ARTypeEntry, Integer>, Integer> entryStates = new HashMap<>();

    Map<Pair2<Integer, Integer>, Integer> nodeStates = new HashMap<>();
    Multimap<Pair2<Integer, Integer>, Integer> nodeStateIds = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
    Map<Integer, Set<Pair2<Integer, AnalysisState>>> pendingByNode = new HashMap<>();
    StateInterner stateIds = new StateInterner();

    // <editor-fold desc="states">

    private <T> AnalysisState lookup(Pair2<T, AnalysisState> pair, Map<Pair2<T, Integer>, Integer> cache) {
        Integer stateId = stateIds.getId(pair.b);
        if (stateId == null)  // state was never interned
            return null;
        Integer entryStateId = cache.get(new Pair2<>(pair.a, stateId));

        if (entryStateId != null) {

            return stateIds.getState(entryStateId);
        }

        return null;
    }

    public final AnalysisState getEntryState(Pair2<ARTypeEntry, AnalysisState> entryState) {
        return lookup(entryState, entryStates);
    }

    public final AnalysisState getNodeState(Pair2<Integer, AnalysisState> nodeState) {
        return lookup(nodeState, nodeStates);
    }

    public final AnalysisState getNodeStateOr(Pair2<Integer, AnalysisState> nodeState, AnalysisState defaultState) {
        AnalysisState myState = getNodeState(nodeState);

        if (myState != null) {
            return myState;
        } else {
            return defaultState;
        }
    }

    public final boolean hasNodeState(Pair2<Integer, AnalysisState> nodeState) {
        Integer stateId = stateIds.getId(nodeState.b);
        if (stateId == null) {
            return false;
        }
        return nodeStates.containsKey(new Pair2<>(nodeState.a, stateId));
    }

    public final Set<Pair2<Integer, AnalysisState>> pendingFor(Integer nodeId) {
        // putIfAbsent returns the previous value, so the first call for a node returns null, not
        // the new empty set.
        return pendingByNode.putIfAbsent(nodeId, new HashSet<>());
    }

    public final void putEntryState(Pair2<ARTypeEntry, AnalysisState> entryState, AnalysisState state) {
        // Both the key state and the result state are interned, so equal states share one id.
        int stateId = stateIds.intern(entryState.b);
        int stateId2 = stateIds.intern(state);
        Pair2<ARTypeEntry, Integer> key = new Pair2<>(entryState.a, stateId);
        entryStates.put(key, stateId2);
    }

    /**
     * Rebuilds keys with state copies from the interner, so changes to them do not reach the
     * cache.
     */
    public final Set<Pair2<ARTypeEntry, AnalysisState>> entryStateKeys() {
        Set<Pair2<ARTypeEntry, Integer>> states = entryStates.keySet();
        Set<Pair2<ARTypeEntry, AnalysisState>> out = new HashSet<>();
        for (Pair2<ARTypeEntry, Integer> state : states) {
            out.add(new Pair2<>(state.a, stateIds.getState(state.b)));
        }
        return out;
    }

    public final boolean hasEntryState(Pair2<ARTypeEntry, AnalysisState> entryState) {
        Integer stateId = stateIds.getId(entryState.b);
        if (stateId == null) {
            return false;
        }
        return entryStates.containsKey(new Pair2<>(entryState.a, stateId));
    }
    // </editor-fold>
}
