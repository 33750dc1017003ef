/*
 * Base of every abstract-representation node, keeping the parent type, position, data ports,
 * enclosing function entry and the in/out variable lists that ARType reads while linking data
 * edges. Tree queries such as direct subtypes, descendants and the enclosing file are built on the
 * abstract getChildren, and printing goes through accept with an AstPrinter visitor.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.AstPrinter;

public abstract class AbstractRepresentationNode extends AnalysisNode {

    private static final int INDENT_STEP = 4;
    ARType parent;
    Position position;
    protected ArrayList<InDataPort> inDataPorts = new ArrayList<>();
    protected ArrayList<OutDataPort> outDataPorts = new ArrayList<>();
    ARTypeEntry enclosingFunctionEntry = null;
    /**
     * ARType.connectDataEdges sets both lists to null once a node is handled; getOutData then
     * makes a new empty list, while getInData returns null.
     */
    protected List<VariableName> inData = new LinkedList<>();
    protected List<VariableName> outData = new LinkedList<>();

    public ArrayList<InDataPort> getInDataPorts() {
        return inDataPorts;
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }

    public List<VariableName> getInData() {
        return inData;
    }

    public void setInData(List<VariableName> inData) {
        this.inData = inData;
    }

    public List<VariableName> getOutData() {
        if (outData == null) {
            outData = new LinkedList<>();
        }
        return outData;
    }

    public void setOutData(List<VariableName> outData) {
        this.outData = outData;
    }

    public ARTypeEntry getEnclosingFunctionEntry() {
        return enclosingFunctionEntry;
    }

    protected void setEnclosingFunctionEntry(ARTypeEntry enclosingFunctionEntry) {
        this.enclosingFunctionEntry = enclosingFunctionEntry;
    }

    public ARType getParent() {
        return parent;
    }

    public void setParent(ARType parent) {
        this.parent = parent;
    }

    public Position getPosition() {
        return position;
    }

    public abstract <T, R> T accept(ARVisitor<T, R> v, R arg);

    public Set<ARType> getDirectSubtypes() {
        Set<ARType> types = new HashSet<>();
        // Collects the nearest ARType down each branch but not the types inside it; a Literal is
        // searched through rather than counted, and duplicates collapse in the set.
        for (AbstractRepresentationNode child : getChildren()) {
            if ((child instanceof ARType) && !(child instanceof Literal))
                types.add((ARType) child);
            else
                types.addAll(child.getDirectSubtypes());

        }
        return types;
    }

    public ARFile getARFile() {
        AbstractRepresentationNode parent = this;
        // Starts with this node itself and climbs parents until an ARFile is found.
        while (!(parent instanceof ARFile)) {
            parent = parent.getParent();
        }
        return (ARFile) parent;
    }

    public abstract Collection<AbstractRepresentationNode> getChildren();

    public Collection<AbstractRepresentationNode> getDescendants() {

        // Children come first, then each child's descendants in turn; e.g. A with children B and
        // C, where B has child D, gives B, C, D.
        List<AbstractRepresentationNode> descendants = new ArrayList<>(getChildren());
        for (AbstractRepresentationNode node :
                getChildren()) {
            descendants.addAll(node.getDescendants());
        }
        return descendants;
    }

    public String toCode() {
        AstPrinter rawAstPrinter = new AstPrinter();
        // The printer is visited with 0 as its argument; toString relies on this method, so
        // printing a node shows its code.
        this.accept(rawAstPrinter, 0);
        return AstPrinter.toText(rawAstPrinter);
    }

    public String getFilepath() {
        return getARFile().getFilepath();
    }

    @Override
    public String toString() {
        return toCode();
    }

    public void setOutDataPortsValues(Set<ARType> args) {

        // Every connection of every out port is given args.
        if (outDataPorts != null && !outDataPorts.isEmpty()) {
            outDataPorts.forEach(outDataPort -> {
                outDataPort.getConnections().forEach(connection -> connection.setData(args));
            });
        }
    }

}
