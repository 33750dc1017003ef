package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * Follows a star import and takes the imported file, whose names it makes accessible.
 */
public class ImportAllReceiver extends AbstractRepresentationNode {

    public ImportAllReceiver(ARType parent) {
        // The scope whose accessible names grow by the imported file's.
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
