/*
 * Produces code segments for analysis nodes whose content is a reference and whose method is
 * recognized as a class-loading method. The segment for a node is built once from its method and
 * content and then cached, so generateCode, generate and wrap return the same segment for equal
 * keys. getInputs reports the content's reference as the only input. Such nodes yield no
 * definitions and are never replaceable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstructionGenerator implements CodeGenerator {
   /**
    * Keyed by the method text, an "@" and the content text; entries are never removed.
    */
   private final Map<String, CodeSegment> cache;

   public InstructionGenerator() {
      this.cache = new LinkedHashMap<>();
   }

   @Override
   public final CodeSegment generateCode(AnalysisNode node) {
      if (node == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         assert isSupported(node);
         ReferenceContent content = (ReferenceContent) node.getContent();
         MethodNode method = node.getMethod();
         String key = method.toString() + "@" + content.toString();
         CodeSegment code;
         // Nodes whose method and content print the same share one cached segment, even when they
         // are different objects.
         if ((code = this.cache.get(key)) == null) {
            code = this.generateCode(method, content);
            this.cache.put(key, code);
         }

         return code;
      }
   }

   @Override
   public final GeneratedCode generate(AnalysisNode node) {
      return this.generateCode(node);
   }

   @Override
   public final boolean isSupported(AnalysisNode node) {
      if (node == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         return node.getContent() instanceof ReferenceContent && ClassForNameInterceptor.isClassLoadingMethod(node.getMethod().getReference());
      }
   }

   @Override
   public final Iterator<InstructionInput> getInputs(AnalysisNode node) {
      if (node == null) {
         throw new IllegalArgumentException("node is null");
      } else {
         assert isSupported(node);
         ReferenceContent content = (ReferenceContent) node.getContent();
         Reference reference;
         // A missing reference gives an empty iterator; otherwise the iterator holds one input at
         // position 0.
         return (reference = content.context.getReference()) != null ? new SingletonIterator<>(InstructionInput.of(0, reference)) : Iterators.empty();
      }
   }

   @Override
   public final Iterator<InstructionDefinition> getDefinitions(AnalysisNode node) {
      assert isSupported(node);

      return Iterators.empty();
   }

   @Override
   public final boolean canReplace(AnalysisNode node, ClassNode classNode) {
      return false;
   }

   @Override
   public final WrappedCode wrap(AnalysisNode node) {
      return new WrappedCode(this.generateCode(node));
   }

   private CodeSegment generateCode(MethodNode method, ReferenceContent content) {
      InstructionFactory instructionFactory = content.context.getBuilder().getOptions().getInstructionFactory();
      ArrayList list = new ArrayList<>();
      Reference reference;
      // With a reference, two instructions are built at positions 0 and 1; without one, a single
      // instruction is built at position 0, because each instruction takes the current list size
      // as its position.
      if ((reference = content.context.getReference()) != null) {
         list.add(instructionFactory.createInstruction(list.size(), 2, ReferenceFactory.REFERENCE_KIND, reference));
         list.add(instructionFactory.createInstruction(list.size(), 2, false));
      } else {
         list.add(instructionFactory.createInstruction(list.size(), 2));
      }

      Instruction[] instructions = new Instruction[list.size()];
      list.toArray(instructions);
      return new DefaultCodeSegment(method, new SegmentBody(instructions, method, content), instructions, Metadata.empty(), null);
   }
}
