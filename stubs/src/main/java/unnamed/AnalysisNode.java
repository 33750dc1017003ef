package unnamed;

import com.ibm.wala.analysis.reflection.JavaTypeContext;
import com.ibm.wala.ipa.callgraph.CGNode;

/**
 * Stand-in for the call-graph engine's call-graph node (a renamed engine API that can't be had here): a WALA CGNode, its context (a ReferenceContent
 * when it names a type) and its method.
 */
public final class AnalysisNode {

    private final CGNode node;

    AnalysisNode(CGNode node) {
        this.node = node;
    }

    public Object getContent() {
        return node.getContext() instanceof JavaTypeContext ? new ReferenceContent((JavaTypeContext) node.getContext()) : node.getContext();
    }

    public MethodNode getMethod() {
        return new MethodNode(node.getMethod());
    }
}
