package unnamed;

import com.ibm.wala.analysis.typeInference.PointType;

/**
 * Stand-in for the call-graph engine's class symbol (a renamed engine API that can't be had here): a WALA PointType.
 */
public final class ClassSymbol extends PointType {

    public ClassSymbol(ClassNode node) {
        super(node.cls);
    }
}
