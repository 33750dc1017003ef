package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * An argument whose elements are passed one by one, e.g. *args.
 */
public class UnpackArgument extends AbstractRepresentationNode {

    private AbstractRepresentationNode expression;

    public AbstractRepresentationNode getExpression() {
        return expression;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        return Collections.singletonList(expression);
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
