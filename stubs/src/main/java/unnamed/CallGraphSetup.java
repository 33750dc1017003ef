/*
 * Stand-in for the call-graph engine's JavaScript setup (the engine layer over WALA that CallGraphResolver calls is not
 * in the files and not served), handing the work to WALA's JavaScript front end (com.ibm.wala.cast.js 1.6.0, served):
 * create loads WALA's prologue and the given files into a class hierarchy, each file through ParsedAstTranslator, and
 * fails when a file could not be loaded.
 */
package unnamed;

import com.ibm.wala.cast.ipa.callgraph.CAstAnalysisScope;
import com.ibm.wala.cast.ir.translator.RewritingTranslatorToCAst;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.cast.js.loader.JavaScriptLoader;
import com.ibm.wala.cast.js.loader.JavaScriptLoaderFactory;
import com.ibm.wala.cast.js.translator.CAstRhinoTranslator;
import com.ibm.wala.cast.util.Util;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.SourceFileModule;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.util.WalaException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

public final class CallGraphSetup {

    private CallGraphSetup() {
    }

    /**
     * Registers the project's module wrapper for its parser where nothing has yet. The parser is in the module that uses
     * this one, so it is reached by name.
     */
    public static void init(File workDir) throws CallGraphException {
        try {
            Field factory = Class.forName("unnamed.SourceModuleLocator").getField("factory");
            if (factory.get(null) == null) {
                factory.set(null, Class.forName("unnamed.RelativeFileResolver").getConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new CallGraphException(e.getMessage(), e);
        }
    }

    public static CallGraphFactory create(File rootDir, Set<File> mainFiles, Set<File> files) throws CallGraphException {
        Module[] modules = Stream.concat(Stream.of(JSCallGraphUtil.getPrologueFile("prologue.js")),
                Stream.concat(mainFiles.stream(), files.stream()).distinct().map(f -> new SourceFileModule(f, f.getName(), null)))
                .toArray(Module[]::new);
        JavaScriptLoaderFactory loaders = new JavaScriptLoaderFactory((ast, m) -> m instanceof SourceFileModule
                ? new RewritingTranslatorToCAst(m, new ParsedAstTranslator(ast, (SourceFileModule) m, rootDir))
                : new CAstRhinoTranslator(m, false));
        CAstAnalysisScope scope = new CAstAnalysisScope(modules, loaders, Collections.singleton(JavaScriptLoader.JS));
        try {
            IClassHierarchy cha = ClassHierarchyFactory.make(scope, loaders, JavaScriptLoader.JS);
            Util.checkForFrontEndErrors(cha);
            return new CallGraphFactory(scope, cha);
        } catch (WalaException e) {
            throw new CallGraphException(e.getMessage(), e);
        }
    }
}
