package lorlerix.analysis.rhino.babel.parser;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

// The main class of this project. creates an AST object of the given analyzed
// javascript file
// @file: file to be analyzed
public class Parser {

	/**
	 * Passed to LinesMapping as the delta subtracted from each Rhino line before the mapping
	 * lookup.
	 */
	private static final int DEFAULT_WALA_OFFSET = 7;

	/**
	 * Parse errors keyed by thread name, then by source name. The outer map is concurrent, but the
	 * inner maps are plain HashMaps.
	 */
	public static Map<String, Map<String, Set<String>>> errors = new ConcurrentHashMap<>();

	/**
	 * Holds at most 1000 ASTs keyed by the original file, empty for a file that failed to convert.
	 * A cached entry is returned without running the transpiler again.
	 */
	private static Cache<File, Optional<AstRoot>> astCache = CacheBuilder.
            newBuilder().
            maximumSize(1000).
            build();

	private static ExtractionHelper extractionHelper = ExtractionHelper.INSTANCE;
	// @return AST of the javascript file
	public static AstRoot build(File file, File newFile, File rootDir) throws Exception {
		// The loader runs only on a cache miss. Any failure inside the try is logged, and ast
		// then stays null, which is returned.
		return astCache.get(file, () -> {
			AstRoot ast = null;
			// The transpiler writes a "_transpiled.map" file beside the input, and that file is
			// read below.
			run(file); // Running the javaScriptParser.js to transpile the code
			ModuleEntry newSource = WalaUtil.getNodejsRequiredSourceModule(rootDir, newFile); // WALA source
			StringBuilder buffer = new StringBuilder();
			int ch;
			try (Reader newsourceReader = new InputStreamReader(newSource.getInputStream())) { // WALA Tranpling
				while ((ch = newsourceReader.read()) != -1) {
					buffer.append((char) ch);
				}
			}
			// The temp file goes in newFile's folder. Its prefix is long enough to meet
			// createTempFile's minimum of 3 characters.
			File f = File.createTempFile("______", "__EUA__" + newFile.getName(), newFile.getParentFile());
			String outmapping = null;
			try {
				try (BufferedWriter writer = Files.newBufferedWriter(f.toPath())) {
					writer.write(buffer.toString());
				}
				ast = buildRhinoAst(f.getCanonicalPath(), file.getName());
				String canonicalPath = file.getCanonicalPath();
				// Built by swapping the extension for "_transpiled.map". For example, /a/b.js
				// becomes /a/b_transpiled.map. A path with no dot makes lastIndexOf return -1, and
				// substring then throws.
				outmapping = canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) + "_transpiled.map";
				new LinesMapping(ast, new File(outmapping), DEFAULT_WALA_OFFSET, rootDir);
			} catch (Exception ex) {
				LoggerQueueSingleton.getInstance().error(MessageCode.EUA110, "", file.toString() + "failed to convert",
						Parser.class);
			} finally {
				// The temp copy, newFile and the map file are always deleted, whether or not
				// parsing succeeded.
				f.delete();
				newFile.delete();
				if (outmapping != null) {
					new File(outmapping).delete();
				}
			}
			return Optional.ofNullable(ast);
		}).orElse(null);
	}

	// Creating an AST object using Rhino library on the javascript file
	public static AstRoot buildRhinoAst(String file, String sourceName) throws IOException {
		// Lines are joined again after each shebang line is turned into a comment, so the line
		// count stays the same.
		String fileContent = String.join(System.lineSeparator(), getFileLines(file));
		AstRoot top = null;
		Reporter reporter = new Reporter();
		CompilerEnvirons compilerEnv = new CompilerEnvirons();
		compilerEnv.setErrorReporter(reporter);
		// These settings let reserved words be used as names and keep the parser running after
		// errors, with the errors going to the reporter.
		compilerEnv.setReservedKeywordAsIdentifier(true);
		compilerEnv.setIdeMode(true);

		org.mozilla.javascript.Parser fullParser = new org.mozilla.javascript.Parser(compilerEnv,
				compilerEnv.getErrorReporter());

		// Line numbering starts at 1, the same base the mapping file uses.
		top = fullParser.parse(fileContent, file, 1);
		if (sourceName.endsWith(".js")) {
			// Only the ".js" extension at the end is cut off.
			sourceName = sourceName.substring(0, sourceName.length() - ".js".length());
		}
		top.setSourceName(new File(new File(file).getParent(), sourceName + ".js").getCanonicalPath());
		new SourceNameChanger(top, sourceName);
		// Errors are kept only when the reporter recorded some. The check-then-put steps are not
		// atomic for a single thread name.
		if (reporter.getErrors().size() > 0) {
			if (!errors.containsKey(Thread.currentThread().getName())) {
				errors.put(Thread.currentThread().getName(), new HashMap<>());
			}
			if (!errors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
				errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<>());
			}
			errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
		}
		return top;
	}

	/**
	 * Run the javaScriptParser.js to transpile the code
	 */
	public static File run(File file) throws Exception {
		String appdir = System.getProperty("user.dir");

		String javascriptParser;
		if (extractionHelper.shouldExtract()) {
			javascriptParser = Paths.get(extractionHelper.getExtractionFolder().toString(), "javaScriptParser.js").toString();
		}
		else {
			javascriptParser = Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath();
		}

		// Needs node on the PATH. The process runs with user.dir as its working directory.
		String[] args = { "node", javascriptParser, file.getCanonicalPath() };

		CommandLineProcess buildProcess = new CommandLineProcess(Paths.get(appdir).toAbsolutePath().toString(), args);
		int exitCode = buildProcess.execute();

		if (exitCode != 0) {
			throw new Exception("Can not run: " + new Gson().toJson(args));
		}
		String fileName = new File(file.getParentFile().getCanonicalPath(), file.getName().replace(".js", "_transpiled.js")).getCanonicalPath();
		File finalFile = new File(fileName);
		// Returns the input file, not the transpiled one.
		return file;
	}

	private static List<String> getFileLines(String file) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(file)).stream().
				map(x -> commentShebangs(x)).
				collect(Collectors.toList());

		return lines;

	}

	private static String commentShebangs(String line) {
		if (line.startsWith("#!")) {
			return "//".concat(line);
		}

		return line;
	}
}
