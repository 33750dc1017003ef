package unnamed;

import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.types.TypeReference;

/**
 * Stand-in for the call-graph engine's type context (a renamed engine API that can't be had here): a WALA context with a JavaTypeContext's type. Its type gives the
 * reference and, through the builder's options (the type's class loader), the instruction factory.
 */
public final class ReferenceContent {

    final Context wrapped;
    public final TypeSource context;

    ReferenceContent(Context wrapped, TypeAbstraction type) {
        this.wrapped = wrapped;
        this.context = new TypeSource(type);
    }

    @Override
    public String toString() {
        return wrapped.toString();
    }

    public static final class TypeSource {
        private final TypeAbstraction type;

        TypeSource(TypeAbstraction type) {
            this.type = type;
        }

        /** The type, or null. */
        public Reference getReference() {
            TypeReference reference = type.getTypeReference();
            return reference == null ? null : new Reference(reference);
        }

        public TypeSource getBuilder() {
            return this;
        }

        public TypeSource getOptions() {
            return this;
        }

        public InstructionFactory getInstructionFactory() {
            return new InstructionFactory(type.getType().getClassLoader().getInstructionFactory());
        }
    }
}
