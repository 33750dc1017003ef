/*
 * Double dispatch for the node tree. Each node's accept calls the overload for its own class, and
 * each overload here upcasts the node and forwards it to the plain-node visit. Overriding
 * visit(AbstractRepresentationNode) therefore changes the default for every kind that is not
 * overridden itself.
 */
package org.lorlerix.analysis.ar.nodes;

/**
 * Visits the nodes of the abstract representation. Every kind falls back to the visit of the
 * plain node, which returns null, so a visitor overrides only the kinds it handles.
 */
public abstract class ARVisitor<T, R> {

    /**
     * Callers of accept must be ready for a null result from any kind the visitor leaves out.
     */
    public T visit(AbstractRepresentationNode node, R arg) {
        return null;
    }

    public T visit(ARFile node, R arg) {
        // The cast is required. Without it, overload resolution would pick this same method again,
        // and it would recurse until the stack overflows.
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(ARClass node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(ARMethod node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(Assignment node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    /**
     * DefaultAssignment is a subclass of Assignment, but its visit goes straight to the plain-node
     * visit, not to visit(Assignment). Overriding visit(Assignment) alone therefore does not cover
     * default assignments.
     */
    public T visit(DefaultAssignment node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(Identifier node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(Literal node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(MemberExpression node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(MethodInvocation node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(Import node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    /**
     * Likewise, a star import does not pass through visit(Import), so an override of visit(Import)
     * alone misses ImportAll nodes.
     */
    public T visit(ImportAll node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(ImportAllReceiver node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(Return node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(ReturnFile node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(UnpackArgument node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(CompositeExpression node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }

    public T visit(StubNode node, R arg) {
        return visit((AbstractRepresentationNode) node, arg);
    }
}
