package unnamed;

import com.ibm.wala.classLoader.IMethod;

/**
 * Stand-in for the call-graph engine's method node (a renamed engine API that can't be had here): one WALA IMethod.
 */
public final class MethodNode {

    final IMethod method;

    MethodNode(IMethod method) {
        this.method = method;
    }

    public boolean isAbstract() {
        return method.isAbstract();
    }

    public boolean isNative() {
        return method.isNative();
    }

    public String getName() {
        return method.getName().toString();
    }

    public MethodReference getReference() {
        return new MethodReference(method.getReference());
    }

    /** The declaring class. */
    public ClassNode getProgram() {
        return ClassNode.of(method.getDeclaringClass(), null);
    }

    @Override
    public String toString() {
        return method.toString();
    }
}
