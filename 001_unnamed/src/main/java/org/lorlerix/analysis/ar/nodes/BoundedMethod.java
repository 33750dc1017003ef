/*
 * Pairs an ARMethod with the type it is bound to. The overridden queries (name, parent,
 * parameters, varargs, kwargs, entry, exit, analysis root and output data) all go to the wrapped
 * method, so the wrapper shares that method's flow graph and ports. Its own identity differs,
 * because equals and hashCode combine the wrapped method with the binding.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.List;
import java.util.Objects;

import org.lorlerix.analysis.AnalysisNode;

/**
 * A method bound to the type it is invoked on, e.g. a constructor bound to its class or an
 * instance method read from an object. It answers for the invoked method.
 */
public class BoundedMethod extends ARMethod {

    private final ARMethod invoked;
    private final ARType bounding;

    public BoundedMethod(ARMethod invoked, ARType bounding) {
        this.invoked = invoked;
        this.bounding = bounding;
    }

    public ARMethod getInvoked() {
        return invoked;
    }

    public ARType getBounding() {
        return bounding;
    }

    @Override
    public String getName() {
        return invoked.getName();
    }

    @Override
    public ARType getParent() {
        return invoked.getParent();
    }

    @Override
    public List<String> getParameters() {
        return invoked.getParameters();
    }

    @Override
    public String getVarargs() {
        return invoked.getVarargs();
    }

    @Override
    public String getKwargs() {
        return invoked.getKwargs();
    }

    @Override
    public boolean isConstructor() {
        return invoked.isConstructor();
    }

    @Override
    public boolean isInstanceMethod() {
        // The answer comes from the wrapped method's parent, static flag and parameters, not from
        // any state of this wrapper.
        return invoked.isInstanceMethod();
    }

    @Override
    public ARTypeEntry getEntry() {
        return invoked.getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        return invoked.getExit();
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        return invoked.getAnalysisRoot();
    }

    @Override
    public List<VariableName> getOutData() {
        return invoked.getOutData();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        // Visitors receive the wrapped method, so a visitor's ARMethod overload handles bound and
        // unbound calls alike.
        return invoked.accept(v, arg);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoundedMethod)) return false;
        BoundedMethod other = (BoundedMethod) o;
        // The same method bound to two different types gives two unequal wrappers, so a set keeps
        // one entry per binding. A null bounding compares equal only to another null.
        return invoked.equals(other.invoked) && Objects.equals(bounding, other.bounding);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps hashed collections consistent.
        return Objects.hash(invoked, bounding);
    }
}
