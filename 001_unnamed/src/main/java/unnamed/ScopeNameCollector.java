/*
 * Visitor that fills each type's scope with the names declared in it. For a class, file or method,
 * it adds the names of direct subtypes and of every identifier assigned in the type's non-type
 * control-flow nodes, including assignments nested in composite expressions. A method first adds
 * its parameters, varargs and kwargs. Literals yield nothing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Literal;

final class ScopeNameCollector extends ARVisitor {
   ScopeNameCollector() {
   }

   private void collectScopeNames(final ARType type) {
      // Collecting to a set drops duplicate subtype names before they are added.
      Stream<String> typeNames = type.getDirectSubtypes().stream().map(ARType::getName).collect(Collectors.toSet()).stream();
      List<AbstractRepresentationNode> secondaryNodes = new ArrayList<>();
      // Nested types are skipped here, since each one is visited on its own.
      type.getCfg().stream().filter((node) -> {
         return !(node instanceof ARType);
      }).forEach((child) -> {
         secondaryNodes.addAll(this.flatten(child));
      });
      Stream.concat(typeNames, secondaryNodes.stream().filter((node) -> {
         return node instanceof Assignment;
      }).filter((node) -> {
         // Only plain identifier targets count; an assignment to any other left side adds no name.
         return ((Assignment)node).getLhs() instanceof Identifier;
      }).map((node) -> {
         return ((Identifier)((Assignment)node).getLhs()).getName();
      }).collect(Collectors.toList()).stream()).forEach(type::addNameToScope);
   }

   /**
    * Returns the node followed by all nodes nested in it through composite expressions, depth
    * first. For example, a composite of x and of a composite holding y gives the outer composite,
    * x, the inner composite, then y.
    */
   private List<AbstractRepresentationNode> flatten(final AbstractRepresentationNode node) {
      List<AbstractRepresentationNode> flatList = new ArrayList<>();
      flatList.add(node);
      if (node instanceof CompositeExpression) {
         for (AbstractRepresentationNode child : ((CompositeExpression)node).getExpressions()) {
            flatList.addAll(this.flatten(child));
         }
      }

      return flatList;
   }

   @Override
   public final Object visit(final Literal literal, final Object context) {
      return null;
   }

   @Override
   public final Object visit(final DefaultAssignment assignment, final Object context) {
      return super.visit((Assignment)assignment, context);
   }

   @Override
   public final Object visit(final ARClass type, final Object context) {
      this.collectScopeNames(type);
      return null;
   }

   @Override
   public final Object visit(final ARMethod method, final Object context) {
      method.getParameters().forEach(method::addNameToScope);
      method.addNameToScope(method.getVarargs());
      method.addNameToScope(method.getKwargs());
      this.collectScopeNames(method);
      return null;
   }

   @Override
   public final Object visit(final ARFile file, final Object context) {
      this.collectScopeNames(file);
      return null;
   }
}
