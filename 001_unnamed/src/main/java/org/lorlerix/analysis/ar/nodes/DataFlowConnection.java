package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries the types that flow from an output port to an input port.
 */
public class DataFlowConnection {

    private Set<ARType> data = new HashSet<>();

    public DataFlowConnection(OutDataPort out, InDataPort in) {
        // Registers itself on both ports. An input holds one connection, so a newer one replaces
        // the older.
        out.getConnections().add(this);
        in.setConnection(this);
    }

    public Set<ARType> getData() {
        return data;
    }

    /**
     * @return true when the data changed.
     */
    public boolean setData(Set<ARType> data) {
        // Compares before copying. The copy keeps later changes to the caller's set out of this
        // connection.
        boolean changed = !this.data.equals(data);
        this.data = new HashSet<>(data);
        return changed;
    }

    public void clearData() {
        data = new HashSet<>();
    }
}
