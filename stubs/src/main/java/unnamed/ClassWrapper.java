package unnamed;

import com.ibm.wala.analysis.typeInference.PointType;

/**
 * Stand-in for the call-graph engine's class type (a renamed engine API that can't be had here): a WALA PointType.
 */
public final class ClassWrapper extends PointType {

    public ClassWrapper(ClassNode node) {
        super(node.cls);
    }
}
