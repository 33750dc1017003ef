package unnamed;

import com.ibm.wala.analysis.reflection.JavaTypeContext;

/**
 * Stand-in for the call-graph engine's resolved class-loading call (a renamed engine API that can't be had here): a WALA JavaTypeContext.
 */
public final class InvokeResolution extends JavaTypeContext implements InvokeResult {

    public InvokeResolution(ClassSymbol type) {
        super(type);
    }
}
