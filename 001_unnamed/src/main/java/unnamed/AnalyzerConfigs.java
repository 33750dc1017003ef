/*
 * Turns source files into analysis trees and caches each tree by its canonical path. getParser
 * gives out one lazily built parser per language. On a cache miss, parseFile checks the path
 * against the allow rules and asks the subclass's createFile for the tree. It then runs parent
 * linking, scope analysis, the subclass's processType and CFG setup, in that order. reset throws
 * away the cache and every helper, so later parses start fresh.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BooleanLiteral;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.FloatLiteral;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.IntLiteral;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.NoneLiteral;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

public abstract class AnalyzerConfigs{
    private static PythonArParser pythonParser;
    private static DotnetArParser dotNetParser;
    /**
     * Each factory applies to its exact base class and picks the concrete subclass from the named
     * JSON field. For example, node_type METHOD becomes ARMethod and literalType INT becomes
     * IntLiteral.
     */
    protected final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(
                    RuntimeTypeAdapterFactory
                            .of(Literal.class, "literalType")
                            .registerSubtype(IntLiteral.class, "INT")
                            .registerSubtype(StringLiteral.class, "STR")
                            .registerSubtype(BooleanLiteral.class, "BOOL")
                            .registerSubtype(NoneLiteral.class, "NONE")
                            .registerSubtype(FloatLiteral.class, "FLOAT")
            )
            .registerTypeAdapterFactory(
                    RuntimeTypeAdapterFactory
                            .of(ARType.class, "node_type")
                            .registerSubtype(ARFile.class, "FILE")
                            .registerSubtype(ARClass.class, "CLASS")
                            .registerSubtype(ARMethod.class, "METHOD")
            )
            .registerTypeAdapterFactory(
                    RuntimeTypeAdapterFactory
                            .of(AbstractRepresentationNode.class, "node_type")
                            .registerSubtype(ARFile.class, "FILE")
                            .registerSubtype(ARMethod.class, "METHOD")
                            .registerSubtype(ARClass.class, "CLASS")
                            .registerSubtype(Literal.class, "LITERAL")
                            .registerSubtype(Identifier.class, "IDENTIFIER")
                            .registerSubtype(Assignment.class, "ASSIGNMENT")
                            .registerSubtype(DefaultAssignment.class, "DEFAULT_ASSIGNMENT")
                            .registerSubtype(UnpackArgument.class, "UNPACK_ARG")
                            .registerSubtype(Import.class, "IMPORT")
                            .registerSubtype(ImportAll.class, "IMPORT_ALL")
                            .registerSubtype(MemberExpression.class, "MEMBER_EXPRESSION")
                            .registerSubtype(CompositeExpression.class, "COMPOSITE")
                            .registerSubtype(Return.class, "RETURN")
                            .registerSubtype(MethodInvocation.class, "METHOD_INVOCATION"))
            .create();

    /**
     * Parsed files are keyed by canonical path, so dir/../a.py and a.py in the same directory
     * share one entry. A load that throws leaves no entry behind.
     */
    private Cache<String, ARFile> fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
    protected PythonScriptExecutor scriptExecutor = new PythonScriptExecutor();
    private ScopeAnalyzer scopeAnalyzer = new ScopeAnalyzer();
    private ParentLinkingVisitor parentLinker = new ParentLinkingVisitor(this);
    /**
     * Substrings of a path that let it be parsed; while this set is empty, every path is let
     * through.
     */
    private Set<String> allowedPathFragments = new HashSet<>();

    /**
     * Synchronized so that concurrent first calls build only one parser per language. Later calls
     * return that same instance.
     */
    public static synchronized AnalyzerConfigs getParser(Language language) {
        if (language.equals(Language.DotNet)) {
            if (dotNetParser == null) {
                dotNetParser = new DotnetArParser();
            }
            return dotNetParser;
        } else if (language.equals(Language.Python)) {
            if (pythonParser == null) {
                // Resolved against the working directory. If ../python/run.bat exists, ../python
                // is the install directory; otherwise ../python/python is used.
                Path parserPath = Paths.get("..", "python");
                File installDir = null;
                if (Paths.get(parserPath.toString(), "run.bat").toFile().exists()) {
                    installDir = parserPath.toFile();
                } else {
                    installDir = Paths.get("..", "python", "python").toFile();
                }
                pythonParser = new PythonArParser(installDir);
            }

            return pythonParser;
        } else {
            throw new UnsupportedOperationException("Unsupported language " + language);
        }
    }

    /**
     * Replaces the cache, the helpers and the allowed fragments, so files parsed before this call
     * are parsed again when next requested. The gson field is kept.
     */
    public final void reset() {
        this.fileCache = CacheBuilder.newBuilder().concurrencyLevel(1).build();
        this.scopeAnalyzer = new ScopeAnalyzer();
        this.scriptExecutor = new PythonScriptExecutor();
        this.parentLinker = new ParentLinkingVisitor(this);
        allowedPathFragments = new HashSet<>();
    }

    public final ARFile parseFile(String filepath, String snippet, File source) throws FileLoadException {
        // A path is accepted when no fragments are set, when it names the same file as an entry of
        // Project.config.files under FileEquality.isSame, or when it contains any fragment. Any
        // other path ends in FileLoadException.
        if (this.allowedPathFragments.isEmpty() || Project.config.files.stream().anyMatch(file -> FileEquality.isSame(file, new File(filepath))) ||
                this.allowedPathFragments.stream().anyMatch(filepath::contains)) {
            // The empty-path check applies only to paths that were accepted above.
            if (Strings.isNullOrEmpty(filepath)) {
                throw new ImportParseException("Filepath cannot be null or empty");
            }
            String canonicalPath = canonicalPath(filepath);
            try {
                // Guava runs the loader only on a miss, so each canonical path is built and
                // analyzed once until reset is called.
                return this.fileCache.get(canonicalPath, () -> {
                    ARFile file = createFile(canonicalPath, snippet, source);
                    // Order matters here. Parents are linked from a null root before scope
                    // analysis and processType. CFGs come last: nested types first, then the file
                    // itself.
                    file.accept(parentLinker, null);
                    scopeAnalyzer.analyze(file);
                    processType(file);
                    file.getDescendants().forEach(descendant -> {
                        if (descendant instanceof ARType) {
                            ((ARType) descendant).initCfg();
                        }
                    });
                    file.initCfg();
                    return file;
                });
            } catch (Exception exception) {
                // Guava wraps loader failures, so the loader's own exception is the first cause
                // and the error beneath it is the second.
                String errorMessage = "Couldn't parse filepath " + filepath;
                // Example: if createFile throws a RuntimeException whose cause's message contains
                // SyntaxError, a SyntaxErrorException follows, with the file path as its message.
                // Anything else, including a null message, gives a ParseFailureException.
                if (exception.getCause() != null && exception.getCause().getCause() != null &&
                        exception.getCause().getCause().getMessage() != null && exception.getCause().getCause().getMessage().contains("SyntaxError")) {
                    throw new SyntaxErrorException(this, filepath, exception);
                } else {
                    throw new ParseFailureException(this, errorMessage, exception);
                }
            }
        }
        throw new FileLoadException(filepath);
    }

    /**
     * Normalizes . and .. against the working directory. An IOException becomes a
     * RuntimeException, which escapes parseFile before the cache is consulted.
     */
    private static String canonicalPath(String filepath) {
        try {
            return new File(filepath).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Couldn't find canonical path for given filepath: " + filepath, e);
        }
    }

    /**
     * Called once for each newly created file, after scope analysis and before CFG setup.
     */
    protected abstract void processType(ARType file);

    /**
     * Builds the tree for a canonical path; parseFile passes in the snippet and source unchanged.
     */
    protected abstract ARFile createFile(String filepath, String snippet, File source);
}
