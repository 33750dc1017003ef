/*
 * Stand-in for the call-graph engine's JavaScript translator (not in the files and not served): WALA's Rhino translator
 * (com.ibm.wala.cast.js.rhino 1.6.0, served) walks the AST that the project's parser gives for a file (transpiled by
 * Babel, wrapped as a Node.js module, lines mapped back to the original), so that parser records the file's parse
 * errors. WALA 1.6.0 takes no ready AST, so its own walk over one is reached by reflection.
 */
package unnamed;

import com.ibm.wala.cast.js.translator.RhinoToAstTranslator;
import com.ibm.wala.cast.js.translator.TypedNodeVisitor;
import com.ibm.wala.cast.tree.CAst;
import com.ibm.wala.cast.tree.CAstEntity;
import com.ibm.wala.cast.tree.CAstNode;
import com.ibm.wala.classLoader.SourceFileModule;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ScriptNode;

final class ParsedAstTranslator extends RhinoToAstTranslator {

    private final SourceFileModule module;
    private final File rootDir;

    ParsedAstTranslator(CAst ast, SourceFileModule module, File rootDir) {
        super(ast, module, module.getName(), false);
        this.module = module;
        this.rootDir = rootDir;
    }

    /**
     * The parser is ThreadTargetMap.parseTranspiled, in the module that uses this one, so it is reached by name; its
     * errors go to ThreadTargetMap.warningsByThreadAndFile. A file it can't parse fails here and WALA's loader records it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CAstEntity translateToCAst() {
        File file = module.getFile();
        try {
            AstRoot root = (AstRoot) Class.forName("unnamed.ThreadTargetMap").getMethod("parseTranspiled", File.class, File.class, File.class)
                    .invoke(null, file, new File(file.getParentFile(), file.getName().replace(".js", "_transpiled.js")), rootDir);
            Class<?> walkContext = inner("WalkContext");
            Object context = constructor("ScriptContext", walkContext, ScriptNode.class, String.class)
                    .newInstance(constructor("RootContext").newInstance(), root, root.getSourceName());
            TypedNodeVisitor<CAstNode, Object> visitor = (TypedNodeVisitor<CAstNode, Object>) constructor("TranslatingVisitor", RhinoToAstTranslator.class).newInstance(this);
            List<CAstNode> nodes = new ArrayList<>();
            for (Node node : root) {
                nodes.add(visitor.visit((AstNode) node, context));
            }
            Method walkEntity = RhinoToAstTranslator.class.getDeclaredMethod("walkEntity", AstNode.class, List.class, String.class, walkContext);
            walkEntity.setAccessible(true);
            return (CAstEntity) walkEntity.invoke(this, root, nodes, root.getSourceName(), context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can not translate " + file, e.getCause() == null ? e : e.getCause());
        }
    }

    private static Class<?> inner(String name) throws ClassNotFoundException {
        return Class.forName(RhinoToAstTranslator.class.getName() + "$" + name);
    }

    private static Constructor<?> constructor(String name, Class<?>... parameters) throws ReflectiveOperationException {
        Constructor<?> constructor = inner(name).getDeclaredConstructor(parameters);
        constructor.setAccessible(true);
        return constructor;
    }
}
