/*
 * An attribute access. Only the object is a child node; the member is held as a plain string.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * object.member
 */
public class MemberExpression extends AbstractRepresentationNode {

    public AbstractRepresentationNode object;
    private String member;

    public AbstractRepresentationNode getObject() {
        return object;
    }

    public String getMember() {
        return member;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The list always has one element, which is null if the object is null, and it cannot be
        // changed.
        return Collections.singletonList(object);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
