package unnamed;

import com.ibm.wala.ssa.SSAInstruction;

/**
 * Stand-in for the call-graph engine's instruction (a renamed engine API that can't be had here): a WALA SSAInstruction.
 */
public final class Instruction {

    final SSAInstruction instruction;

    Instruction(SSAInstruction instruction) {
        this.instruction = instruction;
    }

    static SSAInstruction[] unwrap(Instruction[] instructions) {
        return java.util.Arrays.stream(instructions).map(i -> i.instruction).toArray(SSAInstruction[]::new);
    }
}
