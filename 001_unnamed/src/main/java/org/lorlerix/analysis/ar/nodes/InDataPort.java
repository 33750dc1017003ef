package org.lorlerix.analysis.ar.nodes;

/**
 * A node's input; ports keep the order of the node's input variables.
 */
public class InDataPort {

    private DataFlowConnection connection;

    public InDataPort(AbstractRepresentationNode node) {
        // Registers on construction, so the port order is the order of creation.
        node.inDataPorts.add(this);
    }

    public DataFlowConnection getConnection() {
        return connection;
    }

    /**
     * Package-private; in this package only DataFlowConnection sets it.
     */
    void setConnection(DataFlowConnection connection) {
        this.connection = connection;
    }
}
