package unnamed;

import com.ibm.wala.analysis.reflection.JavaTypeContext;
import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextKey;

/**
 * Stand-in for the call-graph engine's call-graph node (a renamed engine API that can't be had here): a WALA CGNode, its context (a ReferenceContent
 * when it is, or holds, a JavaTypeContext) and its method.
 */
public final class AnalysisNode {

    private final CGNode node;

    AnalysisNode(CGNode node) {
        this.node = node;
    }

    public Object getContent() {
        Context context = node.getContext();
        return context.isA(JavaTypeContext.class) ? new ReferenceContent(context, (TypeAbstraction) context.get(ContextKey.RECEIVER)) : context;
    }

    public MethodNode getMethod() {
        return new MethodNode(node.getMethod());
    }
}
