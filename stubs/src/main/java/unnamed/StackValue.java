package unnamed;

import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;

/**
 * Stand-in for the call-graph engine's invoke at a call site (a renamed engine API that can't be had here): a WALA invoke instruction (static or not,
 * and the values it uses).
 */
public final class StackValue {

    private final SSAAbstractInvokeInstruction invoke;

    StackValue(SSAAbstractInvokeInstruction invoke) {
        this.invoke = invoke;
    }

    public boolean isLocal() {
        return invoke.isStatic();
    }

    public int getSlot(int i) {
        return invoke.getUse(i);
    }
}
