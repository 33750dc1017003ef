package org.lorlerix.analysis.ar.nodes;

/**
 * The default value of a parameter; it applies only while the parameter holds no types.
 */
public class DefaultAssignment extends Assignment {

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        // Goes to its own overload, which falls back to the plain node and not to the Assignment
        // overload.
        return v.visit(this, arg);
    }
}
