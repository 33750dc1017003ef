package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.callgraph.propagation.ConstantKey;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

/**
 * Stand-in for the call-graph engine's abstract value (a renamed engine API that can't be had here): a WALA InstanceKey; a class constant is a
 * ClassValue.
 */
public class Value extends CallArgument {

    Value(InstanceKey key) {
        super(key);
    }

    static Value of(InstanceKey key) {
        if (key instanceof ConstantKey && ((ConstantKey<?>) key).getValue() instanceof IClass) {
            return new ClassValue(key, ClassNode.of((IClass) ((ConstantKey<?>) key).getValue(), null));
        }
        return new Value(key);
    }
}
