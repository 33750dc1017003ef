/*
 * Gives each distinct AnalysisState, by equals and hashCode, a stable integer id counting up from
 * 1, and keeps both directions in two maps. For example, the first new state gets 1, the next
 * distinct one 2, and an equal copy of the first gets 1 again. intern stores a clone, and getState
 * returns clones, so outside mutation cannot alter stored keys.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.lorlerix.analysis.AnalysisState;

public final class StateInterner {
    private Map<AnalysisState, Integer> idByState = new HashMap<>();
    private Map<Integer, AnalysisState> stateById = new TreeMap<>();
    private AtomicInteger nextId = new AtomicInteger(1);

    public final AnalysisState getState(Integer stateId) {
        AnalysisState state = stateById.get(stateId);

        if (state != null) {
            return state.clone();
        }

        return null;
    }

    public final Integer getId(AnalysisState state) {
        return idByState.get(state);
    }

    public final Integer intern(AnalysisState state) {
        Integer stateId = getId(state);

        if (stateId == null) {
            stateId = nextId.getAndIncrement();
            AnalysisState s = state.clone();

            idByState.put(s, stateId);
            stateById.put(stateId, s);
        }

        return stateId;
    }
}
