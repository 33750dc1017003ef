package unnamed;

import com.ibm.wala.ipa.summaries.SyntheticIR;
import com.ibm.wala.ssa.ConstantValue;
import com.ibm.wala.ssa.SSAOptions;

import java.util.Map;

/**
 * Stand-in for the call-graph engine's generated code of one method (a renamed engine API that can't be had here): a WALA SyntheticIR.
 */
public final class DefaultCodeSegment extends SyntheticIR implements CodeSegment {

    public DefaultCodeSegment(MethodNode method, SegmentBody body, Instruction[] instructions, SSAOptions options, Map<Integer, ConstantValue> constants) {
        super(method.method, body.content.wrapped, body, Instruction.unwrap(instructions), options, constants);
    }
}
