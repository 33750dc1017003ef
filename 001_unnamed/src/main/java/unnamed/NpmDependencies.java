/*
 * Walks a JavaScript project's require graph, starting from its main file. scanEntry resets all
 * static state, scans the main file, then drains pendingFiles. Each scan parses the transpiled
 * file and visits its AST, where visit handles every require call. Relative paths are resolved to
 * files, added to the graph and queued once; other names are recorded as external modules. Because
 * the state is static, each scanEntry discards earlier results, and scans cannot run concurrently.
 * currentFile and baseDir are set before each scan because visit reads them.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class NpmDependencies implements NodeVisitor {
    /**
     * External module names found by the latest scanEntry.
     */
    static Set<String> externalModules;
    private static Set<String> scannedFiles;
    /**
     * Work list of canonical paths still to scan. queuedFiles keeps every path ever queued, so a
     * file required from many places is scanned once. The main file is recorded only in
     * scannedFiles, so a require that resolves back to it queues it once more.
     */
    private static Set<String> pendingFiles;
    private static Set<String> queuedFiles;
    private static File baseDir;
    /**
     * Reversed edges: maps a dependency (canonical path or external name) to the canonical paths
     * of the files that require it.
     */
    private static Map<String, Set<String>> requireGraph = new HashMap<>();
    /**
     * Folder of the file this visitor is scanning; relative requires resolve against it.
     */
    private String currentDir;
    private static File currentFile;

    public static Map<String, Set<String>> getRequireGraph() {
        return requireGraph;
    }

    public static Set<String> getScannedFiles() {
        return scannedFiles;
    }

    /*
     * iterative
     * */
    public static void scanEntry(String directoryToScan) throws IOException, ExecutionException, AnalysisException {
        externalModules = new HashSet<>();
        scannedFiles = new HashSet<>();
        requireGraph = new HashMap<>();
        pendingFiles = new HashSet<>();
        queuedFiles = new HashSet<>();
        // The default resolver is installed only when none is set, keeping one set beforehand.
        if (SourceModuleLocator.factory == null) {
            SourceModuleLocator.factory = new RelativeFileResolver();
        }
        File mainFile;

        // An existing .js file is used directly; anything else goes through resolveMainFile, which
        // throws AnalysisException when no main file exists.
        if (directoryToScan.endsWith(".js") && new File(directoryToScan).isFile()) {
            mainFile = new File(directoryToScan);
        } else {
            mainFile = ModuleIndex.resolveMainFile(new File(directoryToScan));
        }
        if (mainFile != null && mainFile.exists()) {
            scannedFiles.add(mainFile.getCanonicalPath());
            currentFile = mainFile;
            baseDir = mainFile.getParentFile();
            NpmDependencies.scanFile(mainFile);
            while (pendingFiles.size() > 0) {
                // Takes an arbitrary element of the HashSet, so scan order is unspecified.
                String nextModule = pendingFiles.iterator().next();
                pendingFiles.remove(nextModule);
                currentFile = new File(nextModule);
                assert currentFile.exists();
                baseDir = currentFile.getParentFile();
                scanFile(currentFile);
            }
        }
    }

    private static void scanFile(File fileToScan) throws IOException, ExecutionException {
        // Non-.js files, e.g. a required .json file, are skipped silently.
        if (!isJavaScriptFile(fileToScan)) return;
        NpmDependencies visitor = new NpmDependencies();
        visitor.currentDir = fileToScan.getParent();
        // Example: src/a.js gives the output file src/a_transpiled.js.
        File output = new File(fileToScan.getParentFile().getCanonicalPath(), fileToScan.getName().replace(".js", "_transpiled.js"));
        AstRoot astRoot;
        try {
            astRoot = ThreadTargetMap.parseTranspiled(fileToScan, output, output.getParentFile());
        } catch (Exception e) {
            LoggerQueueSingleton.getInstance().error(MessageCode.EUA110, "", e.getMessage(), NpmDependencies.class);
            // Logged and rethrown, which aborts the whole scanEntry.
            throw e;
        }
        if (astRoot != null) {
            astRoot.visit(visitor);
        } else {
            LoggerQueueSingleton.getInstance().error(MessageCode.EUA110, "", "failed to convert " + fileToScan, NpmDependencies.class);
        }
    }

    private static boolean isJavaScriptFile(File fileToScan) {
        return fileToScan.toString().endsWith(".js");
    }


    @Override
    public boolean visit(AstNode node) {
        if (node instanceof FunctionCall) {
            FunctionCall functionCall = (FunctionCall) node;
            String target = functionCall.getTarget().toSource();
            // Only calls whose callee source is exactly "require" match; module.require(...) does
            // not.
            if (target.equals("require")) {
                List<AstNode> arguments = functionCall.getArguments();
                assert arguments.size() == 1;
                String argument = arguments.get(0).toSource();
                // Strips the quotes: 'x' becomes x; if a single quote is present, double quotes
                // are left as they are.
                if (argument.contains("'")) {
                    argument = argument.replace("'", "");
                } else {
                    argument = argument.replace("\"", "");
                }
                // Only ., .., ./ and ../ paths are local; everything else, including absolute paths,
                // is recorded as an external module.
                if (argument.equals(".") || argument.equals("..") || argument.startsWith("./") || argument.startsWith("../")) {
                    String modulePath = currentDir + File.separator + argument;
                    // A missing path gets ".js" appended, e.g. ./util becomes ./util.js. An
                    // existing folder gets index.js, e.g. ./lib becomes ./lib/index.js. An
                    // existing file is kept as is.
                    if (!new File(modulePath).exists()){
                         if (!argument.endsWith(".js")) {
                             argument += ".js";
                        }
                    }
                    else if (new File(modulePath).isDirectory()){
                             argument = argument + File.separator + "index.js";
                        }
                        File module = new File(currentDir + File.separator + argument);
                        // A require that still resolves to no file is dropped and leaves no edge.
                        if (module.exists()) {
                            try {
                                // baseDir is the current file's folder, the same as currentDir, so
                                // this key equals the module's canonical path.
                                File fullNameFile = new File(baseDir.getCanonicalPath() + File.separator + argument.replace("'", ""));
                                addRequireEdge(fullNameFile.getCanonicalPath(), currentFile.getCanonicalPath());
                                // Every resolved local file is listed here as soon as it is found,
                                // before it is scanned.
                                scannedFiles.add(module.getCanonicalPath());
                                if (!queuedFiles.contains(module.getCanonicalPath())) {
                                    queuedFiles.add(module.getCanonicalPath());
                                    pendingFiles.add(module.getCanonicalPath());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                } else {
                    try {
                        // External edges are keyed by the bare name, e.g. "lodash".
                        addRequireEdge(argument, currentFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    externalModules.add(argument);
                }
            }
        }
        // Returning true visits child nodes too, so requires nested inside functions are also
        // found.
        return true;
    }

    private static void addRequireEdge(String dependency, String originFile) {
        // The set is created on the first edge; repeated requires from one file collapse.
        if (!requireGraph.containsKey(dependency)){
            requireGraph.put(dependency, new HashSet<>());
        }
        requireGraph.get(dependency).add(originFile);
    }
}
