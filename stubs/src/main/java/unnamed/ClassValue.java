package unnamed;

import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;

/**
 * Stand-in for the call-graph engine's class constant value (a renamed engine API that can't be had here): a WALA ConstantKey of a class.
 */
public final class ClassValue extends Value {

    public final ClassNode node;

    ClassValue(InstanceKey key, ClassNode node) {
        super(key);
        this.node = node;
    }
}
