/*
 * A call node whose children list the target expression first, then the arguments.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A call: its target expression and arguments. keywords names each argument passed by keyword
 * (null for a positional one).
 */
public class MethodInvocation extends ARInvocation {

    private AbstractRepresentationNode target;
    private List<AbstractRepresentationNode> arguments = new ArrayList<>();
    private List<String> keywords = new ArrayList<>();

    public AbstractRepresentationNode getTarget() {
        return target;
    }

    public List<AbstractRepresentationNode> getArguments() {
        return arguments;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // A new list is built on every call, so a caller may change it without touching the node.
        // For example, f(a, b) gives [f, a, b], and a null target stays in the list as its first
        // element.
        List<AbstractRepresentationNode> children = new ArrayList<>();
        children.add(target);
        children.addAll(arguments);
        return children;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
