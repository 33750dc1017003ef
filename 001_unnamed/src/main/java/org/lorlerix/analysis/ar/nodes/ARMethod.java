package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * A function or method with its parameter names. Parameter 0 of an instance method is the
 * instance.
 */
public class ARMethod extends ARType {

    /**
     * Positional names in declaration order; for an instance method, index 0 is the instance.
     */
    private List<String> parameters = new ArrayList<>();
    private String varargs;
    private String kwargs;
    private boolean staticMethod;
    private boolean constructor;

    public List<String> getParameters() {
        return parameters;
    }

    public String getVarargs() {
        return varargs;
    }

    public String getKwargs() {
        return kwargs;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    /**
     * A method declared in a class, not static, that takes the instance as its first parameter.
     */
    public boolean isInstanceMethod() {
        // Only the parent, the static flag and a non-empty parameter list are checked. The first
        // parameter's name is not checked.
        return getParent() instanceof ARClass && !staticMethod && !getParameters().isEmpty();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
