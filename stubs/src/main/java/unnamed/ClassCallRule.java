package unnamed;

import com.ibm.wala.analysis.reflection.JavaTypeContext;

/**
 * Stand-in for the call-graph engine's call rule on a known class (a renamed engine API that can't be had here): a WALA JavaTypeContext.
 */
public final class ClassCallRule extends JavaTypeContext implements Rule {

    public ClassCallRule(ClassWrapper type) {
        super(type);
    }
}
