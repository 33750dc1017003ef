/*
 * Turns a JavaScript file into a Rhino AST through an external Node script: the script is run on
 * the input file, the transpiled text is read through the module locator, written to a temporary
 * file, parsed, and its lines remapped with the transpiled map. Results are cached per input file,
 * and parse errors are gathered per thread name and file name in a shared map. The transpiled
 * file, map file and temporary file are deleted after each conversion attempt.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class ThreadTargetMap {
  /**
   * Thread name to target file name to the set of parser error lines; only parseRhinoAst adds to
   * it.
   */
  public static Map<String, Map<String, Set<String>>> warningsByThreadAndFile = new ConcurrentHashMap<>();
  /**
   * Keyed by input file, so each file is parsed once per JVM; up to 1000 entries, with older ones
   * evicted. A file that failed to convert is kept as empty.
   */
  private static Cache<File, Optional<AstRoot>> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();
  /**
   * Its parser directory is read only when running from a packaged jar.
   */
  private static EuaConfig parserLocator = EuaConfig.INSTANCE;

  public static AstRoot parseTranspiled(final File inputFile, final File transpiledFile,
      final File baseDir) throws ExecutionException {
    // A failed conversion is logged and returns null.
    return astCache.get(inputFile, () -> {
      AstRoot ast = null;
      String outputFullPath = null;
      String inputFullPath = inputFile.getCanonicalPath();
      String workingDirectory = System.getProperty("user.dir");
      String nodeJSScript = "";
      // Packaged runs take the script from the configured parser directory; otherwise it is
      // resolved relative to the working directory.
      if (EuaConfig.isPackagedJar()) {
        nodeJSScript = Paths.get(parserLocator.parserDirectory.toString(), "javaScriptParser.js").toString();
      } else {
        nodeJSScript = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
      }
      String[] command = new String[]{"node", nodeJSScript, inputFullPath};
      ProcessRunner2 ps = new ProcessRunner2(Paths.get(workingDirectory).toAbsolutePath().toString(), command);
      int exitCode = ps.run();
      // Thrown from the cache loader, this reaches the caller wrapped in ExecutionException, and
      // since Guava does not cache failed loads, the next call for the same file runs the script
      // again.
      if (exitCode != 0) {
        throw new Exception("Can not run: " + new Gson().toJson(command));
      }
      // Every ".js" in the name is replaced, so app.js becomes app_transpiled.js beside the input.
      outputFullPath =
          new File(inputFile.getParentFile().getCanonicalPath(), inputFile.getName().replace(".js", "_transpiled.js"))
              .getCanonicalPath();
      File outputFile = new File(outputFullPath);
      ModuleEntry sourceModule = SourceModuleLocator.createSourceModule(baseDir, transpiledFile);
      int intValueOfChar;
      StringBuilder targetStringBuilder = new StringBuilder();
      // Reads with the platform default charset, one character at a time.
      try (Reader reader = new InputStreamReader(sourceModule.getInputStream())) {
        while ((intValueOfChar = reader.read()) != -1) {
          targetStringBuilder.append((char) intValueOfChar);
        }
      }
      // The temp file sits in the transpiled file's folder so relative paths in the source keep
      // working.
      File tempFile = File.createTempFile("______", "__EUA__" + transpiledFile.getName(), transpiledFile.getParentFile());
      String outputMapFile = null;
      try {
        try (BufferedWriter bw = Files.newBufferedWriter(tempFile.toPath())) {
          bw.write(targetStringBuilder.toString());
        }
        // The AST is parsed from the transpiled text; the transpiled map puts back the original
        // lines.
        ast = parseRhinoAst(tempFile.getCanonicalPath(), inputFile.getName());
        String mapFile = inputFile.getCanonicalPath();
        // For /a/app.js the map is /a/app_transpiled.map.
        outputMapFile = mapFile.substring(0, mapFile.lastIndexOf(".")) + "_transpiled.map";
        new SourceMapLineRemapper(ast, new File(outputMapFile));
      } catch (Exception e) {
        LoggerQueueSingleton.getInstance().error(MessageCode.EUA110, "", inputFile.toString() + "failed to convert",
            ThreadTargetMap.class);
      } finally {
        tempFile.delete();
        // The transpiled file is deleted whether or not conversion succeeded.
        transpiledFile.delete();
        if (outputMapFile != null) {
          new File(outputMapFile).delete();
        }
      }
      return Optional.ofNullable(ast);
    }).orElse(null);
  }


  public static AstRoot parseRhinoAst(final String filePath, final String fileName) throws IOException {
    // comment out shebang lines so the parser accepts them
    Function<String, String> lambdaTransformer = s -> {
      if (s.startsWith("#!"))
        return "//" + s;
      else
        return s;
    };

    String str = Files.readAllLines(Paths.get(filePath))
        .stream().map(lambdaTransformer).collect(Collectors.joining(System.lineSeparator()));
    CollectingErrorReporter cer = new CollectingErrorReporter();
    CompilerEnvirons compilerEnv = new CompilerEnvirons();
    compilerEnv.setErrorReporter(cer);
    compilerEnv.setReservedKeywordAsIdentifier(true);
    compilerEnv.setIdeMode(true);

    Parser parser = new Parser(compilerEnv, compilerEnv.getErrorReporter());
    AstRoot ast = parser.parse(str, filePath, 1);
    String targetFileName;
    if (fileName.endsWith(".js")) {
      // Only the ".js" extension at the end is cut off.
      targetFileName = fileName.substring(0, fileName.length() - ".js".length());
    } else {
      targetFileName = fileName;
    }
    // The AST gets the original file name in the temporary file's folder, e.g. /dir/app.js for
    // input app.js.
    String newSourceName = new File(new File(filePath).getParent(), targetFileName + ".js").getCanonicalPath();
    ast.setSourceName(newSourceName);
    new SourceNameVisitor(ast, targetFileName);

    // Errors are filed under the current thread's name and the extensionless file name, e.g.
    // worker-1 then app.
    if (cer.errors.size() > 0) {
      if (!warningsByThreadAndFile.containsKey(Thread.currentThread().getName())) {
        warningsByThreadAndFile.put(Thread.currentThread().getName(), new HashMap<>());
      }
      if (!warningsByThreadAndFile.get(Thread.currentThread().getName()).containsKey(targetFileName)) {
        warningsByThreadAndFile.get(Thread.currentThread().getName()).put(targetFileName, new HashSet<>());
      }
      warningsByThreadAndFile.get(Thread.currentThread().getName()).get(targetFileName).addAll(cer.errors);
    }

    return ast;
  }

}
