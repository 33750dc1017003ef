/*
 * Walks a parsed tree and sets each node's parent to the nearest enclosing file, class or method,
 * which is passed down as the visitor input. Plain nodes hand their own parent on to their
 * children unchanged. Each ARType becomes the parent of the statements in its CFG and
 * declarations. A file visited with a null input is left without a parent.
 */
package unnamed;

import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;

final class ParentLinkingVisitor extends ARVisitor {
    private AnalyzerConfigs parser;

    ParentLinkingVisitor(AnalyzerConfigs parser) {
        this.parser = parser;
    }

    /**
     * Sets the type's parent first, then visits the CFG statements followed by the declarations,
     * all with this type as their parent.
     */
    private Void linkParentAndVisit(ARType type, ARType parent) {
        type.setParent(parent);
        // Visit the collected declarations with the type as their parent
        FileEquality.concat(type.getCfg(), type.getDeclarations())
                .forEach(stmt -> stmt.accept(this, type));
        return null;
    }

    @Override
    public final Object visit(AbstractRepresentationNode node, Object input) {
        // Children get the same parent, not this node, so an expression nested inside a method
        // points at the method.
        ARType parent = (ARType) input;
        node.setParent(parent);
        node.getChildren().forEach(child -> child.accept(this, parent));
        return null;
    }

    @Override
    public final Object visit(DefaultAssignment assignment, Object input) {
        // Dispatches to the visit overload for Assignment.
        return visit((Assignment) assignment, input);
    }

    @Override
    public final Object visit(ARClass arc, Object input) {
        ARType parent = (ARType) input;
        List<AbstractRepresentationNode> superclassExpressions = arc.getSuperClassExpressions();
        // Superclass expressions sit outside the class body, so they take the class's enclosing
        // parent rather than the class. A null list is skipped.
        if (superclassExpressions != null) {
            superclassExpressions.forEach(expr -> expr.accept(this, parent));
        }
        return linkParentAndVisit(arc, parent);
    }

    @Override
    public final Object visit(ARMethod method, Object input) {
        ARType parent = (ARType) input;
        return linkParentAndVisit(method, parent);
    }

    @Override
    public final Object visit(ARFile arf, Object input) {
        ARType parent = (ARType) input;
        return linkParentAndVisit(arf, parent);
    }
}
