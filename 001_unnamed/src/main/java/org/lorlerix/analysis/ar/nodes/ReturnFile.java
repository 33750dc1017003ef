package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Ends a file's flow graph; it maps the file's return variable to the file itself.
 */
public class ReturnFile extends AbstractRepresentationNode {

    public ReturnFile(ARFile parent) {
        // The file whose flow graph this node ends.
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
