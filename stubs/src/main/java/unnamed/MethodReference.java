package unnamed;

/**
 * Stand-in for the call-graph engine's method reference (a renamed engine API that can't be had here): a WALA MethodReference.
 */
public final class MethodReference {

    final com.ibm.wala.types.MethodReference method;

    MethodReference(com.ibm.wala.types.MethodReference method) {
        this.method = method;
    }

    public static MethodReference of(Reference type, MemberName name, MethodDescriptor descriptor) {
        return new MethodReference(com.ibm.wala.types.MethodReference.findOrCreate(type.type, name.atom, descriptor.descriptor));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MethodReference && method.equals(((MethodReference) o).method);
    }

    @Override
    public int hashCode() {
        return method.hashCode();
    }
}
