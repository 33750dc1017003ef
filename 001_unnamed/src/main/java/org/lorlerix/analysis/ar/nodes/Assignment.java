/*
 * An assignment node whose two sides are its children.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Arrays;
import java.util.Collection;

/**
 * lhs = rhs, where lhs is an identifier or a member expression.
 */
public class Assignment extends AbstractRepresentationNode {

    private AbstractRepresentationNode lhs;
    private AbstractRepresentationNode rhs;

    public AbstractRepresentationNode getLhs() {
        return lhs;
    }

    public AbstractRepresentationNode getRhs() {
        return rhs;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The list keeps lhs before rhs, keeps a null side as a null element, and is fixed-size,
        // so callers cannot add to it.
        return Arrays.asList(lhs, rhs);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
