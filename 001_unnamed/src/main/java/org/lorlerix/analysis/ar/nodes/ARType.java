/*
 * Abstract node for a type-like scope such as a file or class in the abstract representation,
 * holding its nested declarations, its cfg node list, a set of names, call sites and source
 * locations. initCfg prepares the cfg by putting a stub in front, receivers after import-all
 * nodes, class declarations and, for a file, a closing return node; getAnalysisRoot then chains
 * the cfg nodes in a ring, sets their enclosing entry and links data edges by walking back through
 * predecessors. Name lookups climb the parent chain. Construction makes an entry/exit pair, call
 * sites and a randomly named variable, except for classes whose name contains LazyARFile.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.DataFlowBuilder;
import unnamed.FileEquality;

public abstract class ARType extends AbstractRepresentationNode {

    /**
     * Shared by every instance; createNewVarWithUniqueName draws its names from it.
     */
    private static Random rand = new Random();
    protected String name;
    /**
     * An entry point of a class or a file.
     */
    ARTypeEntry entry;
    /**
     * An exit point of a class or a file.
     */
    ARTypeExit exit;
    protected List<ARType> declarations;
    protected List<AbstractRepresentationNode> cfg;
    /**
     * Filled through addNameToScope, including the random variable names made by the constructor;
     * null and empty names are never added.
     */
    protected Set<String> scope = new HashSet<>();
    protected CallSites callSites;
    /**
     * is the root node of the analysis.
     */
    protected AbstractRepresentationNode root;
    /**
     * addLocation keeps this list free of entries that are equal to one another.
     */
    private List<Location> locations = new LinkedList<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getFullyQualifiedName() {
        // Joins the parent names outermost first with ":"; e.g. type B inside A inside file F
        // gives "F:A:B".
        StringBuilder fullyQualifiedName = new StringBuilder(this.getName());
        ARType parent = this.getParent();
        while (parent != null) {
            String parentName = parent.getName();
            fullyQualifiedName.insert(0, parentName + ":");
            // prepend to the fqn.
            parent = parent.getParent();
        }
        return fullyQualifiedName.toString();
    }

    /**
     * Walks up from this type through its parents.
     *
     * @return the nearest ARClass, this type included, or null if there is none.
     */
    public ARType getARClass() {
        ARType temp = this;
        while (temp != null && !(temp instanceof ARClass)) {
            temp = temp.getParent();
        }
        return temp;
    }

    public ARTypeEntry getEntry() {
        return entry;
    }

    public ARTypeExit getExit() {
        return exit;
    }

    ARType() {
        // Instances whose class name contains "LazyARFile" skip this block, so their entry, exit
        // and callSites stay null.
        if (!getClass().getName().contains("LazyARFile")) {
            exit = new ARTypeExit(this);
            // The exit is built first because the entry takes it, then the exit is given the entry
            // back, linking the pair both ways.
            entry = new ARTypeEntry(this, exit);
            exit.setEntry(entry);
            callSites = new CallSites();
            // Putting the variable in outData lets connectDataEdges match this node against any
            // later node whose inData holds an equal VariableName.
            VariableName var = createNewVarWithUniqueName();
            if (var != null) {
                outData.add(var);
            }
        }
    }

    /**
     * add the callsite to this type.
     *
     * @param callsite   the callsite.
     * @param calledType the object to whom the callsite leads.
     */
    public void addCallSite(ARInvocation callsite, ARType calledType) {
        // The unwrap runs before the lazy-file check, so a bounded method whose invoked type is a
        // LazyARFile is not recorded either.
        if (calledType instanceof BoundedMethod) {
            calledType = ((BoundedMethod) calledType).getInvoked();
        }
        if (!(calledType instanceof LazyARFile)) {
            callSites.add(callsite, calledType);
        }
    }

    public void initCfg() {
        // If nothing filled the cfg yet it starts empty, so a type without statements still gets a
        // stub and, for a file, a return node.
        if (cfg == null) {
            cfg = new LinkedList<>();

        }
        StubNode stubNode = new StubNode(this);
        // Putting the stub at index 0 makes it the node getAnalysisRoot picks as root.
        cfg.add(0, stubNode);
        // Receivers are inserted while the cfg holds only the stub and the existing nodes; class
        // declarations and the file's ReturnFile are appended after, at the end.
        addImportAllReceivers();

        addClassDeclarations();

        if (this instanceof ARFile) {
            ReturnFile returnFile = new ReturnFile((ARFile) this);
            cfg.add(returnFile);
        }
    }

    private void addClassDeclarations() {
        getDeclarations().stream().filter(arType -> arType instanceof ARClass).map(arType -> (ARClass) arType).forEach(arc -> {
            cfg.add(arc);
        });
    }

    /**
     * Inserts an ImportAllReceiver right after every ImportAll node of the cfg.
     */
    private void addImportAllReceivers() {
        // Indices are gathered first and used from last to first so an insertion never shifts a
        // position still to be used; e.g. [S, I, x, I] gets receivers at 4 then 2, giving [S, I,
        // R, x, I, R].
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < cfg.size(); i++) {
            if (cfg.get(i) instanceof ImportAll) {
                indices.add(i);
            }
        }
        for (int index = indices.size() - 1; index >= 0; index--) {
            cfg.add(indices.get(index) + 1, new ImportAllReceiver(this));
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public List<ARType> getDeclarations() {

        // The empty list returned when nothing is set is immutable, so callers must not add to the
        // result.
        if (declarations != null) {
            return declarations;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * @return the identifier names used in the non-type nodes of the cfg.
     */
    public Set<String> getNamesUsedInType() {
        // Reads cfg directly, not through getCfg, so cfg must be set first; nested ARType nodes
        // are skipped but every other node is searched at full depth.
        return cfg.stream().filter(n -> {
            // no ARTypes.
            if (n instanceof ARType) {
                return false;
            }
            return true;
        }).flatMap(node -> node.getDescendants().stream()) // find all the expressions.
                .filter(exp -> exp instanceof Identifier).map(exp -> ((Identifier) exp).getName()).collect(Collectors.toSet());
    }

    public List<AbstractRepresentationNode> getCfg() {
        if (cfg != null) {
            return cfg;
        }

        return Collections.emptyList();
    }

    /**
     * Add a location to this type if it does not contain it yet.
     *
     * @param location the added location.
     */
    public void addLocation(Location location) {
        if (!locations.contains(location)) {
            locations.add(location);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * finds a type of name <code>typeName</code> that is accessible to this.
     */
    public ARType getAccessibleType(String typeName) {
        // Returns the first match in lexical order, so a nearer type hides an outer one of the
        // same name; null when none matches.
        List<ARType> orderedAccessibleTypes = getAccessibleTypesByLexicalOrder();
        for (ARType type : orderedAccessibleTypes) {
            if (type.name.equals(typeName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Finds the direct subtypes named <code>shortName</code>; if there are none, the search
     * continues in the enclosing types.
     */
    public Set<ARType> getAccessibleTypes(String shortName) {

        // Only the nearest level with a match contributes; e.g. if this type has no subtype named
        // X but its parent has two, both are returned and the grandparent is not searched.
        Set<ARType> accessibleTypes = getDirectSubtypes().stream().filter(arType -> {
            return arType.getName().equals(shortName);
        }).collect(Collectors.toSet());

        if (accessibleTypes.isEmpty()) {
            // if there is no enclosing type, then the type is not accessible.
            if (this.getParent() == null) {
                return Collections.emptySet();
            } else {
                return this.getParent().getAccessibleTypes(shortName);
            }
        } else {
            return accessibleTypes;
    }

    }

    /**
     * The root is computed once and cached, so later calls skip chaining and edge linking.
     */
    public AnalysisNode getAnalysisRoot() {
        if (root != null) {
            return root;
        }
        if (cfg.size() > 0) {
            // Chaining gets a copy of the list, and every cfg node then gets this type's entry as
            // its enclosing function entry.
            this.chainConnect(new ArrayList<>(cfg));
            cfg.forEach(a -> a.setEnclosingFunctionEntry(entry));
            // The first cfg node, the stub when initCfg ran, becomes the root.
            root = cfg.stream().findFirst().get();

        }
        connectDataEdges(root);
        return root;
    }

    protected void connectDataEdges(AbstractRepresentationNode root) {
        // create iterator that changes on the run.
        LinkedList<AnalysisNode> worklist = new LinkedList<>();
        // The walk starts at the root's predecessors and moves back through predecessor links,
        // never adding the root again.
        worklist.addAll(root.getPredecessors());
        while (!worklist.isEmpty()) {
            AbstractRepresentationNode curr = getAbstractRepresentationNode(worklist);
            List<VariableName> inVars = curr.getInData();

            if (inVars.size() > 0) {

                // Each incoming variable gets its own new InDataPort on curr.
                for (int inVarIndex = 0; inVarIndex < inVars.size(); inVarIndex++) {
                    InDataPort inPort = new InDataPort(curr);

                    // for each incoming parameter find which of the predecessors provides the
                    // relevant value.
                    VariableName inVar = inVars.get(inVarIndex);
                    AbstractRepresentationNode pred = null;
                    // gather the predecessors
                    Collection predecessors = curr.getPredecessors();
                    // Searches back one predecessor at a time until a node whose outData holds an
                    // equal VariableName is found; the assert states that every node on the way
                    // has exactly one predecessor.
                    while (pred == null) {
                        assert predecessors.size() == 1;
                        AbstractRepresentationNode node = (AbstractRepresentationNode) predecessors.iterator().next();
                        // look for this predecessor having inVar on its outData.
                        List<VariableName> outVars = node.getOutData();
                        for (VariableName outVar : outVars) {
                            if (outVar.equals(inVar)) {
                                pred = node;
                                break;
                            }
                        }
                        // Once pred is set the loop ends, so this step only matters when the node
                        // did not match.
                        predecessors = node.getPredecessors();
                    }

                    // for this predecessor connect an outport to the inPort
                    OutDataPort outPort = new OutDataPort(pred);
                    // The new connection object is not kept here.
                    new DataFlowConnection(outPort, inPort);
                }
            }
            // After this, getOutData hands back a fresh empty list and getInData returns null; in
            // a backward walk along a chain, the nodes after this one have already searched its
            // outData.
            curr.inData = null;
            curr.outData = null;
            updateWorkList(root, worklist, curr);
        }
    }

    private AbstractRepresentationNode getAbstractRepresentationNode(LinkedList<AnalysisNode> worklist) {
        return (AbstractRepresentationNode) worklist.poll();
    }

    private void updateWorkList(AbstractRepresentationNode root, LinkedList<AnalysisNode> worklist, AbstractRepresentationNode curr) {
        if (curr.getPredecessors() != null && curr.getPredecessors().size() > 0) {
            curr.getPredecessors().forEach(pred -> {
                // to prevent the traversal of the root node.
                if (!root.equals(pred)) {
                    worklist.add(pred);
                }
            });
        }
    }

    public Set<String> getScope() {

        return scope;
    }

    public void addNameToScope(String name) {
        // Guava's Strings.isNullOrEmpty keeps both null and "" out of the scope.
        if (!Strings.isNullOrEmpty(name)) {
            scope.add(name);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{name='" + name + '\'' +
                ", parent=" + getParentName() +
                '}';
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // Combines getCfg and getDeclarations, each empty when unset; a class that initCfg added
        // to the cfg is in both inputs.
        return FileEquality.concat(getCfg(), getDeclarations());
    }

    private List<ARType> getAccessibleTypesByLexicalOrder() {
        // Order: this type's direct subtypes, this type itself unless its parent is an ARClass,
        // then each enclosing type outward, with a file's direct subtypes right after the file.
        List<ARType> orderedAccessibleTypes = new ArrayList<>(getDirectSubtypes());

        if (!(parent instanceof ARClass)) {
            orderedAccessibleTypes.add(this);
        }
        ARType parent = this.parent;
        while (parent != null) {
            orderedAccessibleTypes.add(parent);
            // Only at a file are the sibling subtypes added, so types declared at file level can
            // be found from any depth, while types in an enclosing class are reached only as that
            // class.
            if (parent instanceof ARFile) {
                orderedAccessibleTypes.addAll(parent.getDirectSubtypes());
            }
            parent = parent.parent;
        }

        return orderedAccessibleTypes;
    }

    public VariableName createNewVarWithUniqueName() {
        // The name is a random int from 0 to Integer.MAX_VALUE - 1 as text, e.g. "12345", and it
        // is added to this type's scope.
        String name = String.valueOf(rand.nextInt(Integer.MAX_VALUE));
        addNameToScope(name);
        return new VariableName(name);
    }

    public Set<ARInvocation> getCallsites(ARType calledType) {
        return callSites.getCallsites(calledType);
    }

    public CallSites getCallSites() {
        return callSites;
    }

    private String getParentName() {
        if (parent == null) {
            return "None";
        } else {
            return parent.getName();
        }
    }

    public Set<ARType> getTargets() {
        return callSites.getTargets();
    }

    public void clearOutData() {
        for (OutDataPort outDataPort : getOutDataPorts()) {
            // Empties the data held by every connection leaving this node's out ports; the ports
            // and connections themselves remain.
            for (DataFlowConnection connection : outDataPort.getConnections()) {
                // empty the values.
                connection.clearData();
            }
        }
    }

    private void chainConnect(List<AnalysisNode> cfg) {

        DataFlowBuilder dataFlowBuilder = new DataFlowBuilder(this);
        // Each node is visited with its successor, and the modulo pairs the last node with the
        // first; e.g. with three nodes the pairs are (0,1), (1,2), (2,0).
        for (int i = 0; i < cfg.size(); i++) {
            AnalysisNode curr = cfg.get(i);
            AnalysisNode next = cfg.get((i + 1) % cfg.size());
            ((AbstractRepresentationNode) curr).accept(dataFlowBuilder, (AbstractRepresentationNode) next);
        }
    }
}
