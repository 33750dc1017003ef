/*
 * A name node. It has no children, so tree walks stop at it.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * A name read or written in a scope.
 */
public class Identifier extends AbstractRepresentationNode {

    private String name;

    public String getName() {
        return name;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The shared empty list cannot be changed, and adding to it throws.
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
