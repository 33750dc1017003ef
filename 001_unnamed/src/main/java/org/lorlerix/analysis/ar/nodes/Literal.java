package org.lorlerix.analysis.ar.nodes;

/**
 * A constant. It is a type of its own, but holds no return variable.
 */
public abstract class Literal extends ARType {

    private String value;

    protected Literal() {
        // Drops the output that the ARType setup made, since a literal holds no return variable.
        outData.clear();
    }

    public String getValue() {
        return value;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
