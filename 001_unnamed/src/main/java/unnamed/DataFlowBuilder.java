/*
 * Builds control-flow and data-flow links among the nodes of one ARType. Each visit gets its
 * parent node as param and splices itself in just before that parent. It then visits its children
 * with itself as parent, so children land before their consumer in the chain. Each value edge is a
 * fresh variable from type.createNewVarWithUniqueName(), appended to the producer's outData and
 * the consumer's inData. Every visit returns the node it handled, and callers use that node as the
 * producer of the value.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;

public final class DataFlowBuilder extends ARVisitor {

    /**
     * Source of fresh variable names; every data edge draws one new name from it.
     */
    private ARType type;

    public DataFlowBuilder(ARType type) {
        this.type = type;
    }

    /**
     * Replaces both link sets with singletons, so each call overwrites the node's successors and
     * the successor's predecessors.
     */
    private static void link(AnalysisNode node, AnalysisNode successor) {
        node.setSuccessors(Collections.singleton(successor));
        successor.setPredecessors(Collections.singleton(node));
    }

    /**
     * The rhs is visited first with the assignment as parent, so it lands just before the
     * assignment. For a member target such as a.b = x, only the object a is visited, placed
     * between x and the assignment. The assignment then receives two fresh variables, the object's
     * first and the value's second. Any other target gets one variable from the value, and the
     * target itself is not visited.
     */
    private AbstractRepresentationNode linkAssignment(Assignment assignment, AbstractRepresentationNode param) {
        linkPredecessors(assignment, param);
        AbstractRepresentationNode assignedValueIndicator = (AbstractRepresentationNode) assignment.getRhs().accept(this, assignment);

        AbstractRepresentationNode lhsNode = assignment.getLhs();
        if (lhsNode instanceof MemberExpression) {
            // Visit lhs member expression last
            AbstractRepresentationNode objectNode = (AbstractRepresentationNode) ((MemberExpression) lhsNode).object.accept(this, assignment);
            List<VariableName> assignedValueOutData = assignedValueIndicator.getOutData();
            List<VariableName> objectOutData = objectNode.getOutData();

            VariableName lhsVar = type.createNewVarWithUniqueName();
            VariableName rhsVar = type.createNewVarWithUniqueName();

            objectOutData.add(lhsVar);
            assignedValueOutData.add(rhsVar);

            assignment.getInData().add(lhsVar);
            assignment.getInData().add(rhsVar);

        } else {
            connectVariable(assignedValueIndicator, assignment);
        }

        return assignment;
    }

    /**
     * One fresh variable joins producer and consumer: it is appended to the producer's outData and
     * the consumer's inData.
     */
    private void connectVariable(AbstractRepresentationNode assignedValueIndicator, AbstractRepresentationNode assignment) {
        List<VariableName> assignedValueOutData = assignedValueIndicator.getOutData();

        VariableName newVar = type.createNewVarWithUniqueName();
        assignedValueOutData.add(newVar);

        assignment.getInData().add(newVar);
    }

    /**
     * Splices param before parent, then places child before param with a data edge from child to
     * param; returns param for the caller to link to.
     */
    private AbstractRepresentationNode linkAndVisit(AbstractRepresentationNode param, AnalysisNode parent, AbstractRepresentationNode child) {
        linkPredecessors(param, (AbstractRepresentationNode) parent);
        visitChild(child, param);
        return param;
    }

    /**
     * The node returned by the child's visit acts as producer and receives the outgoing variable.
     */
    private void visitChild(AbstractRepresentationNode node, AbstractRepresentationNode parent) {
        AbstractRepresentationNode childIndicator = (AbstractRepresentationNode) node.accept(this, parent);

        List<VariableName> childOutData = childIndicator.getOutData();
        VariableName linkingVar = type.createNewVarWithUniqueName();
        childOutData.add(linkingVar);
        parent.getInData().add(linkingVar);
    }

    /**
     * Inserts param between parent and parent's current predecessors, giving pred, param, parent.
     * When the parent has several predecessors, link keeps only the last one iterated as param's
     * predecessor, and every one of them points on to param.
     */
    private void linkPredecessors(AbstractRepresentationNode param, AbstractRepresentationNode parent) {
        Collection<AnalysisNode> parentPredecessors = parent.getPredecessors();

        if (parentPredecessors != null) {
            linkAll(parentPredecessors, param);
        }

        link(param, parent);
    }

    private void linkAll(Collection<AnalysisNode> nodes, AbstractRepresentationNode param) {
        nodes.forEach(node -> link(node, param));
    }

    @Override
    public final Object visit(AbstractRepresentationNode node, Object param) {
        // Leaf nodes are only spliced in front of the parent; they get variables only from the
        // node that consumes them.
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;
        linkPredecessors(node, parent);
        return node;
    }

    @Override
    public final Object visit(UnpackArgument unpackArgument, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;
        return linkAndVisit(unpackArgument, parent, unpackArgument.getExpression());
    }

    @Override
    public final Object visit(ImportAllReceiver importAllReceiver, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;

        linkPredecessors(importAllReceiver, parent);

        // After splicing, the receiver's predecessor is the parent's former predecessor, which
        // must be the ImportAll statement; the assertion checks this only when assertions are
        // enabled.
        AnalysisNode importAllStatement = importAllReceiver.getPredecessors().iterator().next();
        assert importAllStatement instanceof ImportAll;

        connectVariable((AbstractRepresentationNode) importAllStatement, importAllReceiver);
        return importAllReceiver;
    }

    @Override
    public final Object visit(MemberExpression memberExpression, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;

        return linkAndVisit(memberExpression, parent, memberExpression.object);
    }

    @Override
    public final Object visit(Return returnStatement, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;

        return linkAndVisit(returnStatement, parent, returnStatement.getExpression());
    }

    @Override
    public final Object visit(MethodInvocation methodInvocation, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;
        linkPredecessors(methodInvocation, parent);

        // Visit target first
        AbstractRepresentationNode targetNode = (AbstractRepresentationNode) methodInvocation.getTarget().accept(this, methodInvocation);
        List<VariableName> targetOutData = targetNode.getOutData();

        // The target's value arrives through its own variable, always first in inData.
        VariableName targetVar = type.createNewVarWithUniqueName();
        targetOutData.add(targetVar);
        methodInvocation.getInData().add(targetVar);

        // Implicit argument - if this is a method, it will come implicitly from its target (we need to link it)
        if (targetNode instanceof MemberExpression) {
            // Reuses the variable the member expression created for its object. For f.m(x), inData
            // becomes [target var, f's var, x's var]. The object must hold exactly that one
            // outgoing variable.
            List<VariableName> objectOutData = ((MemberExpression) targetNode).getObject().getOutData();
            assert objectOutData.size() == 1;
            methodInvocation.getInData().add(objectOutData.get(0));
        }

        List<AbstractRepresentationNode> arguments = methodInvocation.getArguments();

        // Visit arguments
        if (arguments.size() == 1) {
            visitChild(arguments.get(0), methodInvocation);
        } else if (arguments.size() > 1) {
            visitChild(arguments.get(0), methodInvocation);

            // Same steps as visitChild, written out for the remaining arguments.
            for (int i = 1; i < arguments.size(); i++) {
                AbstractRepresentationNode arg = arguments.get(i);
                List<VariableName> argOutData = ((AbstractRepresentationNode) arg.accept(this, methodInvocation)).getOutData();

                VariableName linkingVar = type.createNewVarWithUniqueName();
                argOutData.add(linkingVar);
                methodInvocation.getInData().add(linkingVar);
            }
        }

        return methodInvocation;
    }

    @Override
    public final Object visit(DefaultAssignment defaultAssignment, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;

        return linkAssignment(defaultAssignment, parent);
    }

    @Override
    public final Object visit(Assignment assignment, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;

        return linkAssignment(assignment, parent);
    }

    @Override
    public final Object visit(ARClass arClass, Object param) {
        AbstractRepresentationNode parent = (AbstractRepresentationNode) param;
        // The class node is spliced in first, so its superclass expressions and statements all end
        // up before it in the chain.
        linkPredecessors(arClass, parent);

        for (AbstractRepresentationNode argument : arClass.getSuperClassExpressions()) {
            visitChild(argument, arClass);
        }

        List<? extends AbstractRepresentationNode> nodes = arClass.getCfg();

        // A CFG of one element or none is not walked, and StubNode entries are skipped. Each
        // statement is placed between the previously visited one and the class.
        if (nodes.size() > 1) {
            for (AbstractRepresentationNode stmt : nodes) {
                if (!(stmt instanceof StubNode)) {
                    stmt.accept(this, arClass);
                }
            }
        }

        return arClass;
    }
}
