package unnamed;

import com.ibm.wala.ssa.SSAInstructionFactory;

/**
 * Stand-in for the call-graph engine's instruction factory (a renamed engine API that can't be had here): a WALA SSAInstructionFactory (load a type
 * constant, return a value, throw).
 */
public final class InstructionFactory {

    private final SSAInstructionFactory factory;

    InstructionFactory(SSAInstructionFactory factory) {
        this.factory = factory;
    }

    public Instruction createInstruction(int index, int result, Reference kind, Reference type) {
        return new Instruction(factory.LoadMetadataInstruction(index, result, kind.type, type.type));
    }

    public Instruction createInstruction(int index, int result, boolean primitive) {
        return new Instruction(factory.ReturnInstruction(index, result, primitive));
    }

    public Instruction createInstruction(int index, int exception) {
        return new Instruction(factory.ThrowInstruction(index, exception));
    }
}
