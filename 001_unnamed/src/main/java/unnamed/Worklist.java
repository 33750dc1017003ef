/*
 * Queues (node id, state) pairs awaiting processing, taken from the front by poll, which gives
 * null when empty. add merges the new pair with queued pairs for the same node by lattice order,
 * and appends only what is not already queued. pushFront puts a pair first without merging.
 * toString resolves ids through AnalysisNode.idToNode.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

public final class Worklist {
    LinkedList<Pair<Integer, AnalysisState>> items = new LinkedList<>();
    private StateCache states;

    public Worklist(StateCache states) {
        this.states = states;
    }

    @Override
    public final String toString() {
        StringBuilder string = new StringBuilder();
        string.append("WORKlIST size:" + items.size());
        for (Pair<Integer, AnalysisState> pair : items) {
            Integer id = pair.first;
            AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.idToNode.get(id);
            string.append("\n     " + node.getFilepath() + "     " + node.getId());
        }
        return string.toString();
    }

    public final Pair<Integer, AnalysisState> poll() {
        return items.poll();
    }

    public final void add(Pair<Integer, AnalysisState> pair) {
        Pair<Integer, AnalysisState> merged = mergeWithExisting(pair);

        if (!contains(merged)) {
            items.addLast(merged);
        }
    }

    /**
     * Example: with (5, A) queued and B higher than A, adding (5, B) drops (5, A) and B is
     * appended. If A is higher, the item becomes (5, A), which contains then finds, so nothing is
     * added. Incomparable states are both kept. Later comparisons in the loop use the possibly
     * replaced item.
     */
    private Pair<Integer, AnalysisState> mergeWithExisting(Pair<Integer, AnalysisState> item) {
        // Drop queued entries for the same node that the new state dominates;
        // if a queued entry dominates the new state, use that entry instead
        List<Pair<Integer, AnalysisState>> toDelete = new LinkedList<>();
        for (Pair<Integer, AnalysisState> pair : items) {
            if (pair.first.equals(item.first)) {
                if (item.second.isHigherInLatticeThan(pair.second)) {
                    toDelete.add(pair);
                } else if (pair.second.isHigherInLatticeThan(item.second)) {
                    item = pair;
                }
            }
        }
        toDelete.forEach(e -> items.remove(e));
        return item;
    }

    private boolean contains(Pair<Integer, AnalysisState> item) {
        return items.contains(item);
    }

    /**
     * Skips the pair if an equal one is already queued; there is no lattice merge here.
     */
    public final void pushFront(Pair<Integer, AnalysisState> item) {
        if (contains(item)) {
            return;
        }

        items.addFirst(item);
    }
}
