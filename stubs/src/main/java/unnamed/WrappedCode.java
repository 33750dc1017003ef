package unnamed;

import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;

/**
 * Stand-in for the call-graph engine's def-use view of generated code (a renamed engine API that can't be had here): a WALA DefUse.
 */
public final class WrappedCode extends DefUse {

    public WrappedCode(CodeSegment code) {
        super((IR) code);
    }
}
