package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * The root of a type's flow graph, which also marks the end of the type's scope.
 */
public class StubNode extends AbstractRepresentationNode {

    public StubNode(ARType parent) {
        this.parent = parent;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
