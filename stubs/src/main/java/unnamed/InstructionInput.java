package unnamed;

import com.ibm.wala.classLoader.NewSiteReference;

/**
 * Stand-in for the call-graph engine's allocation site (a renamed engine API that can't be had here): a WALA NewSiteReference.
 */
public final class InstructionInput extends NewSiteReference {

    private InstructionInput(int index, Reference type) {
        super(index, type.type);
    }

    public static InstructionInput of(int index, Reference type) {
        return new InstructionInput(index, type);
    }
}
