package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A node's output, connected to the inputs that read it.
 */
public class OutDataPort {

    private final List<DataFlowConnection> connections = new ArrayList<>();

    public OutDataPort(AbstractRepresentationNode node) {
        // Registers on construction. Unlike an input, an output may feed many connections.
        node.outDataPorts.add(this);
    }

    public List<DataFlowConnection> getConnections() {
        return connections;
    }
}
