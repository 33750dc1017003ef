package org.lorlerix.analysis.ar.nodes;

import java.util.Objects;

/**
 * A type told apart by an id, e.g. one collection type per position it was created at.
 */
public class TypeWithId extends ARType {

    private final ARType type;
    private final int typeId;

    public TypeWithId(ARType type, int typeId) {
        this.type = type;
        this.typeId = typeId;
        this.parent = type.getParent();
    }

    @Override
    public String getName() {
        return type.getName();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return type.accept(v, arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeWithId && type.equals(((TypeWithId) o).type) && typeId == ((TypeWithId) o).typeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, typeId);
    }
}
