package unnamed;

import com.ibm.wala.cfg.InducedCFG;

/**
 * Stand-in for the call-graph engine's control flow of generated code (a renamed engine API that can't be had here): a WALA InducedCFG.
 */
public final class SegmentBody extends InducedCFG {

    final ReferenceContent content;

    public SegmentBody(Instruction[] instructions, MethodNode method, ReferenceContent content) {
        super(Instruction.unwrap(instructions), method.method, content.wrapped);
        this.content = content;
    }
}
