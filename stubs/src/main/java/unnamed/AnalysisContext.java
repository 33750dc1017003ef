package unnamed;

import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ssa.IR;

/**
 * Stand-in for the call-graph engine's caller context (a renamed engine API that can't be had here): the calling WALA CGNode, its code's constants and
 * calls, its method and the class hierarchy.
 */
public final class AnalysisContext {

    private final CGNode caller;

    AnalysisContext(CGNode caller) {
        this.caller = caller;
    }

    public FrameState getFrameState() {
        return new FrameState(caller.getIR());
    }

    public MethodNode getModel() {
        return new MethodNode(caller.getMethod());
    }

    public ClassIndex getClassTable() {
        return new ClassIndex(caller.getClassHierarchy());
    }

    public static final class FrameState {
        private final IR ir;
        public final ConstantPool pool;

        FrameState(IR ir) {
            this.ir = ir;
            this.pool = new ConstantPool(ir.getSymbolTable());
        }

        /** The invoke instructions of a call site. */
        public StackValue[] getArgumentValues(CallSite site) {
            return java.util.Arrays.stream(ir.getCalls(site.site)).map(StackValue::new).toArray(StackValue[]::new);
        }
    }
}
