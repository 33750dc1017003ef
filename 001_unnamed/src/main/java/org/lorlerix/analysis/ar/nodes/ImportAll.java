package org.lorlerix.analysis.ar.nodes;

/**
 * A star import: every name of the imported module becomes accessible.
 */
public class ImportAll extends Import {

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        // Its own overload falls back to the plain node, not to visit(Import).
        return v.visit(this, arg);
    }
}
