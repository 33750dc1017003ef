/*
 * Stamps one source name on every function node of an AST; the work happens in the constructor,
 * which visits the whole tree.
 */
package unnamed;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public final class SourceNameVisitor implements NodeVisitor {

	private String sourceName;

	public SourceNameVisitor(AstNode astRoot, String sourceName) {
		this.sourceName = sourceName;
		astRoot.visit(this);
	}

	@Override
	public final boolean visit(AstNode node) {
		if (node instanceof FunctionNode) {
			FunctionNode funNode = (FunctionNode) node;
			funNode.setSourceName(sourceName);

		}
		// Returning true lets nested functions be reached.
		return true;
	}
}
