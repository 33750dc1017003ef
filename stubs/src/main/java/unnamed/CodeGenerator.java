package unnamed;

import java.util.Iterator;

/**
 * Stand-in for the call-graph engine's code generator plug-in (a renamed engine API that can't be had here): a WALA SSA
 * context interpreter (the synthetic code of a call-graph node, its allocations and calls).
 */
public interface CodeGenerator {

    CodeSegment generateCode(AnalysisNode node);

    GeneratedCode generate(AnalysisNode node);

    boolean isSupported(AnalysisNode node);

    Iterator<InstructionInput> getInputs(AnalysisNode node);

    Iterator<InstructionDefinition> getDefinitions(AnalysisNode node);

    boolean canReplace(AnalysisNode node, ClassNode classNode);

    WrappedCode wrap(AnalysisNode node);
}
