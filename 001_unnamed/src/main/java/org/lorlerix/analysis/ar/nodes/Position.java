/*
 * A line and column pair that is compared by value.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A place in the source file.
 */
public class Position {

    private int line;
    private int column;

    public int getLine() {
        return line;
    }

    @Override
    public boolean equals(Object o) {
        // Two positions are equal only when both line and column match. hashCode uses the same two
        // fields, so positions work as map keys.
        return o instanceof Position && line == ((Position) o).line && column == ((Position) o).column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(line, column);
    }
}
