package org.lorlerix.analysis;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of the analysed flow graph. Every node takes the next id when it is created and is
 * registered under that id, so a node can be found again from the id alone.
 */
public abstract class AnalysisNode {

    /**
     * The constructor registers every node here and this class never removes one. The concurrent
     * map allows nodes to be created from several threads.
     */
    public static Map<Integer, AnalysisNode> idToNode = new ConcurrentHashMap<>();
    /**
     * Incremented before use, so the first id is 1 and ids are unique across threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger();

    protected transient int id;
    /**
     * The shared empty set is immutable, so adding to it throws. Give a node its own collection
     * through the setter first.
     */
    private transient Collection<AnalysisNode> successors = Collections.emptySet();
    private transient Collection<AnalysisNode> predecessors = Collections.emptySet();
    private transient Transformer transformer;

    protected AnalysisNode() {
        id = nextId.incrementAndGet();
        idToNode.put(id, this);
    }

    public int getId() {
        return id;
    }

    public Collection<AnalysisNode> getSuccessors() {
        return successors;
    }

    public void setSuccessors(Collection<AnalysisNode> successors) {
        this.successors = successors;
    }

    public Collection<AnalysisNode> getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(Collection<AnalysisNode> predecessors) {
        this.predecessors = predecessors;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }
}
