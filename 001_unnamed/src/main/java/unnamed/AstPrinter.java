/*
 * Renders an abstract-representation tree as indented text in the shared out buffer. Each accept
 * call lands in a visit overload that appends text for that node. Files, classes and methods print
 * a header line, then their declarations and CFG statements one indentSize deeper, each followed
 * by a line break. Expression children are visited with indent 0 so they print inline. The param
 * passed through every visit is the Integer indent. toText reads the buffer, which is never
 * cleared.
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
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

public final class AstPrinter extends ARVisitor {

    /**
     * Spaces added per nesting level: a file at 0 prints a declared class at 4, and that class's
     * declared methods at 8.
     */
    private final int indentSize = 4;
    /**
     * Collects the output of every visit; since nothing resets it, one printer per tree keeps
     * outputs apart.
     */
    private StringBuilder out = new StringBuilder();

    private void appendLine(String text) {
        out.append(text);
        newLine();
    }

    private void newLine() {
        out.append(System.lineSeparator());
    }

    private void indent(int indent) {
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            spaces.append(" ");
        }
        out.append(spaces.toString());
    }

    /**
     * Prints only the body; callers write the header first. Declarations come before CFG
     * statements, so a class shows its nested methods before its own statements.
     */
    private void printType(ARType type, Integer indent) {

        // Print nested declarations and statements one level deeper
        int nestedIndent = indent + indentSize;
        printNodes(type.getDeclarations(), nestedIndent);
        printNodes(type.getCfg(), nestedIndent);
    }

    /**
     * Every node is followed by a line break even when its visit printed nothing, so a node
     * handled by the fallback overload leaves an empty line.
     */
    private void printNodes(List<? extends AbstractRepresentationNode> nodes, int indent) {
        nodes.forEach(node -> {
            node.accept(this, indent);
            newLine();
        });
    }

    /**
     * Only the statement itself is indented; both sides are visited with indent 0, so x = f(y)
     * stays on one line.
     */
    private Void printAssignment(Assignment assignment, Integer indent) {
        indent(indent);
        assignment.getLhs().accept(this, 0);
        out.append(" = ");
        assignment.getRhs().accept(this, 0);

        return null;
    }

    /**
     * Writes a comma-separated list in parentheses: [a, b] gives (a, b), and an empty list gives
     * ().
     */
    private void printArguments(List<AbstractRepresentationNode> arguments) {
        out.append("(");
        if (!arguments.isEmpty()) {
            arguments.get(0).accept(this, 0);

            for (int i = 1; i < arguments.size(); i++) {
                out.append(", ");
                arguments.get(i).accept(this, 0);
            }
        }
        out.append(")");
    }

    // <editor-fold desc="Visit">
    @Override
    public final Object visit(AbstractRepresentationNode node, Object param) {
        // Fallback for node kinds without their own overload: prints nothing and returns null.
        return null;
    }

    @Override
    public final Object visit(UnpackArgument unpackArgument, Object param) {
        int indent = (Integer) param;
        indent(indent);
        // A spread argument prints as its expression with a leading *, e.g. *args.
        out.append("*");
        unpackArgument.getExpression().accept(this, 0);
        return null;
    }

    @Override
    public final Object visit(ImportAll importAll, Object param) {
        int indent = (Integer) param;
        indent(indent);
        out.append(String.format("ImportAll(%s)", importAll.getImportedFilepath()));
        return null;
    }

    @Override
    public final Object visit(MemberExpression memberExpression, Object param) {
        int indent = (Integer) param;
        indent(indent);
        // Object first and then .member, so a.b prints as written.
        memberExpression.getObject().accept(this, 0);
        out.append(".").append(memberExpression.getMember());

        return null;
    }

    @Override
    public final Object visit(Return returnStatement, Object param) {
        int indent = (Integer) param;
        indent(indent);
        out.append("return ");
        returnStatement.getExpression().accept(this, 0);

        return null;
    }

    @Override
    public final Object visit(Literal literal, Object param) {
        int indent = (Integer) param;
        indent(indent);

        // Quoting keeps a string literal 1 apart from a numeric literal 1 in the output.
        if (literal instanceof StringLiteral) {
            // Quote string literals
            out.append("\"").append(literal.getValue()).append("\"");
        } else {
            out.append(literal.getValue());
        }

        return null;
    }

    @Override
    public final Object visit(Identifier identifier, Object param) {
        int indent = (Integer) param;
        indent(indent);
        out.append(identifier.getName());
        return null;
    }

    @Override
    public final Object visit(MethodInvocation methodInvocation, Object param) {
        int indent = (Integer) param;
        indent(indent);
        // Target then argument list, e.g. obj.run(x, 2).
        methodInvocation.getTarget().accept(this, 0);
        printArguments(methodInvocation.getArguments());

        return null;
    }

    @Override
    public final Object visit(Import importNode, Object param) {

        int indent = (Integer) param;
        indent(indent);
        // Shows the bound name and then the imported path in brackets.
        out.append(String.format("Import(%s)[%s]", importNode.getName(), importNode.getImportedFilepath()));

        return null;
    }

    @Override
    public final Object visit(DefaultAssignment defaultAssignment, Object param) {
        // Default assignments print exactly like plain assignments.
        return printAssignment(defaultAssignment, (Integer) param);
    }

    @Override
    public final Object visit(Assignment assignment, Object param) {
        return printAssignment(assignment, (Integer) param);
    }

    @Override
    public final Object visit(ARClass arClass, Object param) {

        int indent = (Integer) param;
        indent(indent);
        // The superclass list reuses the argument formatting, so a class without bases prints
        // Class A extends ().
        out.append(String.format("Class %s extends ", arClass.getName()));

        printArguments(arClass.getSuperClassExpressions());
        // The header was not written with appendLine, so the line break is added explicitly before
        // the body.
        newLine();

        printType(arClass, indent);
        return null;
    }


    @Override
    public final Object visit(ARMethod arMethod, Object param) {
        int indent = (Integer) param;
        indent(indent);

        // Parameters are joined with commas: [self, x] gives function f (self, x).
        String paramList = String.join(", ", arMethod.getParameters().toArray(new String[0]));

        appendLine(String.format("function %s (%s)", arMethod.getName(), paramList));

        printType(arMethod, indent);
        return null;
    }

    @Override
    public final Object visit(ARFile arFile, Object param) {
        int indent = (Integer) param;
        indent(indent);
        appendLine(String.format("File %s", arFile.getFilepath()));
        printType(arFile, indent);
        return null;
    }
    // </editor-fold>

    public static String toText(AstPrinter printer) {
        // Static accessor for a printer's buffer; reading it leaves the buffer unchanged.
        return printer.out.toString();
    }
}
