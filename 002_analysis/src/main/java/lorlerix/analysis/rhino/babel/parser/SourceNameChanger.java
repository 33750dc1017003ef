/*
 * Walks an AST once when constructed and sets the given source name on every function node.
 * Returning true lets the walk reach nested functions.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.io.FileNotFoundException;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

public class SourceNameChanger implements NodeVisitor {

	String name;

	public SourceNameChanger(AstNode root, String name) throws FileNotFoundException {
		this.name = name;
		root.visit(this);
	}

	public boolean visit(AstNode astNode) {
		if (astNode instanceof FunctionNode) {
			FunctionNode node = (FunctionNode) astNode;
			node.setSourceName(name);
		}
		return true;
	}
}
