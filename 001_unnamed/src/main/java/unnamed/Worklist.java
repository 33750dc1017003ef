package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * A queue of node and state pairs processed in order, where adding a state can merge with queued
 * states of the same node.
 */
public final class Worklist {
    LinkedList<Pair2<Integer, AnalysisState>> items = new LinkedList<>();
    private StateCache states;

    public Worklist(StateCache states) {
        this.states = states;
    }

    @Override
    public final String toString() {
        StringBuilder string = new StringBuilder();
        string.append("WORKlIST size:" + items.size());
        for (Pair2<Integer, AnalysisState> pair : items) {
            Integer id = pair.a;
            AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.idToNode.get(id);
            string.append("\n     " + node.getFilepath() + "     " + node.getId());
        }
        return string.toString();
    }

    public final Pair2<Integer, AnalysisState> poll() {
        return items.poll();
    }

    public final void add(Pair2<Integer, AnalysisState> pair) {
        Pair2<Integer, AnalysisState> clone = mergeWithExisting(pair);

        if (!contains(clone)) {
            items.addLast(clone);
        }
    }

    private Pair2<Integer, AnalysisState> mergeWithExisting(Pair2<Integer, AnalysisState> item) {
        // Drop queued entries for the same node that the new state dominates;
        // if a queued entry dominates the new state, use that entry instead
        List<Pair2<Integer, AnalysisState>> toDelete = new LinkedList<>();
        for (Pair2<Integer, AnalysisState> pair : items) {
            if (pair.a.equals(item.a)) {
                if (item.b.isHigherInLatticeThan(pair.b)) {
                    toDelete.add(pair);
                } else if (pair.b.isHigherInLatticeThan(item.b)) {
                    item = pair;
                }
            }
        }
        toDelete.forEach(e -> items.remove(e));
        return item;
    }

    private boolean contains(Pair2<Integer, AnalysisState> item) {
        return items.contains(item);
    }

    /**
     * Places the item at the head so it is taken next; an equal item already queued leaves the
     * queue unchanged.
     */
    public final void pushFront(Pair2<Integer, AnalysisState> item) {
        if (contains(item)) {
            return;
        }

        items.size();
        items.addFirst(item);
    }
}
