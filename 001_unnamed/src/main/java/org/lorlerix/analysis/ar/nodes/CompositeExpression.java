package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Any other expression (operators, subscripts, collections, ...). Its parts are not run; they
 * are only searched for names.
 */
public class CompositeExpression extends AbstractRepresentationNode {

    private List<AbstractRepresentationNode> expressions = new ArrayList<>();

    public List<AbstractRepresentationNode> getExpressions() {
        return expressions;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // The same live list as getExpressions, so adding an expression adds a child.
        return expressions;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
