package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * The name of a variable that carries data between flow-graph nodes.
 */
public class VariableName {

    private final String name;

    public VariableName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VariableName && Objects.equals(name, ((VariableName) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
