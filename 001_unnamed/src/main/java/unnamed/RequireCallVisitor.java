/*
 * Rhino AST visitor that passes the argument of each require(...) call to a callback, with its
 * quotes removed.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

public class RequireCallVisitor implements NodeVisitor {
	
	private Consumer<String> callback;

	public RequireCallVisitor(Consumer<String> callback) {
		this.callback = callback;
	}
	
	@Override
	public boolean visit(AstNode node) {
		if (node instanceof FunctionCall) {
			FunctionCall functionCall = (FunctionCall)node;
			if (functionCall.getTarget().toSource().equals("require")) {
				List<AstNode> args = functionCall.getArguments();
				assert args.size() == 1;
				String source = args.get(0).toSource();
				// If any single quote appears, single quotes are stripped, otherwise double
				// quotes; for example 'lodash' becomes lodash. An argument that is not a literal
				// is passed as its source text.
				if (source.contains("'")) {
			        source = source.replace("'", "");
			    } else {
			        source = source.replace("\"", "");
			    }
				callback.accept(source);
			}
		}
		
		// Returning true continues into child nodes, so nested require calls are found as well.
		return true;
	}

}
