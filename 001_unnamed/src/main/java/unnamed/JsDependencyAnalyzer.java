/*
 * Scans JavaScript sources breadth-first and sorts each require() target into the shared result as
 * a local or global module. analyze drains a queue of directories: for each it gathers files with
 * the configured extension and parses their require calls into RequireRefs. For a relative or
 * absolute path it walks up to the nearest directory holding package.json, records it and queues
 * it for its own scan. A bare name counts as global unless the scanned directory's package.json
 * declares it. visitedPaths, compared by canonical path, keeps an already scanned directory from
 * being queued again.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.slf4j.Logger;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.ExternalDependencyResult;

public final class JsDependencyAnalyzer {
	public ExternalDependencyResult result;
	/**
	 * Holds the references still to resolve; it is drained fully after each directory's files are
	 * parsed.
	 */
	private Queue<RequireRef> pendingRefs;
	private Set<RequireRef> seenRefs;
	public final Logger logger;
	public String rootPath;
	/**
	 * Holds directory names, not paths, that findJsFiles will not descend into.
	 */
	private List<String> excludedDirs;
	
	/** file extension to search for when searching javascript files */
	private String extension;
	/**
	 * The canonical-path comparator makes two spellings of one directory count as a single entry.
	 */
	private Set<String> visitedPaths;
	
	/** directories still to be scanned */
	private Queue<String> pendingDirs;
	
	public JsDependencyAnalyzer(String rootPath, final String excludedDir, String extension, final Logger logger) {
		this.pendingRefs = new LinkedList<>();
		this.seenRefs = new HashSet<>();
		this.pendingDirs = new LinkedList<>();
		this.excludedDirs = new LinkedList<>();
		this.result = new ExternalDependencyResult(logger);
		this.logger = logger;
		this.rootPath = rootPath;
		if (excludedDir != null) {
			this.excludedDirs.add(excludedDir);
		}
		this.extension = extension;
		// This is a static field, so the factory applies to every user of SourceModuleLocator, not
		// only to this instance.
		SourceModuleLocator.factory = new RelativeFileResolver();
		this.pendingDirs.add(rootPath);
		this.visitedPaths = new TreeSet<> (( String a, String b ) -> {
			try {
				return new File( a ).getCanonicalPath().compareTo( new File( b ).getCanonicalPath() );
			} catch( IOException e ) {
				e.printStackTrace();
				return -1;
			}
		} );
	}
	
	/**
	 * Extracts the bundled JS files to <lorlerix path>/out; a failure is only logged, and the
	 * method still returns true.
	 */
	public final boolean extractJsModule() {
		String outputPath = LoggerQueueSingleton.getInstance().getLorlerixPath().toString() + File.separator
				+ "out";
		try {
			new JsFileExtractor().extractJsFiles(outputPath, LoggerQueueSingleton.getInstance());
		} catch (URISyntaxException | IOException e) {
			logger.info("Failed to extract required js module: {} cause: {} message: {}", e.getClass().getName(), e.getCause(),
					e.getMessage());
		}
		return true;
	}
	
	public final void analyze() {
		while (!pendingDirs.isEmpty()) {
			String dir = pendingDirs.poll();
			visitedPaths.add(dir);
			Set<String> jsFiles = findJsFiles(new File(dir));
			// All files' references are queued before any of them is resolved; duplicates across
			// files remain, because each parse builds its own set.
			jsFiles.stream().map(this::parseRequires).forEach(pendingRefs::addAll);

			while (!pendingRefs.isEmpty()) {
				RequireRef ref = pendingRefs.poll();
				// Paths such as '.', '..', './x', '../x' or an absolute path are file
				// dependencies; anything else, such as 'express', is handled as a package name.
				if (ref.path.equals(".") || ref.path.equals("..") || ref.path.startsWith("./") || ref.path.startsWith("../")
						|| new File(ref.path).isAbsolute()) {
					File file;
					if (new File(ref.path).isAbsolute()) {
						file = new File(ref.path);
					} else {
						file = new File(ref.baseDir, ref.path);
					}
					// require('./util') refers to util.js, so the extension is added when the bare
					// path is missing; the result may still not exist.
					if (!file.exists()) {
						file = new File(file.getPath() + extension);
					}
					File canonicalFile = null;
					try {
						canonicalFile = file.getCanonicalFile();
					} catch (IOException e) {
						logger.info("Failed to analyze dependency {}: {} cause: {} message: {}", file,
								e.getClass().getName(), e.getCause(), e.getMessage());
						continue;
					}
					Path root;
					File rootFile = new File(dir).getAbsoluteFile();
					// Only the scanned directory itself stops there; any other dependency, one above
					// it among them, is walked up to the filesystem root.
					if (!rootFile.toPath().equals(canonicalFile.toPath())) {
						root = findRoot(canonicalFile.toPath());
					} else {
						root = rootFile.toPath();
					}
					// The walk starts at the file itself, and list() on a regular file returns
					// null, so it moves straight up. For example, scanning /app with ./lib/x
					// required from /app/src gives /app/src/lib/x.js, and nothing is recorded if
					// the first package.json found is /app's.
					registerModuleRoot(root, rootFile.toPath(), canonicalFile.toPath());
				} else {
					// Bare module name: global unless the package.json of the current directory declares it.
					File dirFile = new File(dir);
					// If package.json cannot be read, the module is left unrecorded.
					try {
						if (!ModuleIndex.hasDependency(dirFile, ref.path)) {
							result.addGlobalModule(ref.path);
						}
					} catch (AnalysisException | JSONException e) {
						logger.info("Failed to check package.json of {}: {} cause: {} message: {}", dir,
								e.getClass().getName(), e.getCause(), e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Walks upward from path until it reaches root; root itself is never examined. The first
	 * existing directory holding a package.json is recorded as a local module. It is queued unless
	 * it was already visited, and it is skipped entirely when it equals scannedDir.
	 */
	private void registerModuleRoot(Path root, Path scannedDir, Path path) {
		// While the directory is not the package root.
		while (!path.equals(root)) {
			File current = path.toFile();
			// Check if current directory has package.json.
			if (!current.exists()) {
				// Go one level up.
				path = path.getParent();
			} else {
				// The name match ignores case. list() returns null for a non-directory, and that
				// sends the walk one level up.
				String[] packages = current.list((dir, name) -> name.toLowerCase().equals("package.json"));
				if (packages != null && packages.length > 0) {
					// Found the package root.
					if (!scannedDir.equals(path)) {
						String p = path.toString();
						result.addLocalModule(p);
						if (!visitedPaths.contains(p)) {
							pendingDirs.add(p);
						}
					}
					return;
				} else {
					// Go one level up.
					path = path.getParent();
				}
			}
		}
	}

	/**
	 * Returns the first directory with no parent.
	 */
	private static Path findRoot(Path path) {
		Path root = path;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/**
	 * Parses one file and returns its require targets, each paired with the file's directory as
	 * base; for app.js the transpiled target is app_transpiled.js beside it. Any exception is
	 * logged, and the refs gathered so far are returned.
	 */
	public final Set<RequireRef> parseRequires(String modulePath){
		Set<RequireRef> refs = new HashSet<>();
		try {
			File jsFile = new File(modulePath);
			File baseDir = jsFile.getParentFile();
			File jsTranspiledFileTarget = new File(jsFile.getParentFile().getCanonicalPath(),
					jsFile.getName().replace(".js", "_transpiled.js"));
			ThreadTargetMap.parseTranspiled(jsFile, jsTranspiledFileTarget, jsTranspiledFileTarget.getParentFile())
					.visit(new RequireCallVisitor((path) -> refs.add(new RequireRef(path, baseDir.getAbsolutePath()))));
		}catch(Exception e) {
			logger.info("Failed to parse javascript file: {}  {} cause: {} message: {}", modulePath,
					e.getClass().getName(), e.getCause(), e.getMessage());
		}
		return refs;
	}
	
	/**
	 * Lists files ending in the extension, breadth-first. A subdirectory is entered only if its
	 * name is not excluded and it holds no package.json; otherwise it is kept only when its own
	 * name ends in the extension, which leaves nested packages to registerModuleRoot.
	 */
	private Set<String> findJsFiles(File rootDir) {
		Set<String> files = new HashSet<>();
		Queue<File> dirQueue = new LinkedList<>();
		dirQueue.add(rootDir);
		while (!dirQueue.isEmpty()) {
			File dir = dirQueue.poll();
			// A null result means the entry is not a directory or could not be read.
			if (dir.listFiles() == null) {
				continue;
			}
			Arrays.stream(dir.listFiles()).forEach(f -> {
				if (!f.isDirectory() || excludedDirs.contains(f.getName())
						|| Arrays.stream(Optional.ofNullable(f.listFiles()).orElse(new File[0])).anyMatch(name -> name.getName().equals("package.json"))) {
					if (f.getName().endsWith(extension)) {
						files.add(f.getAbsolutePath());
					}
				} else {
					dirQueue.add(f);
				}
			});
		}
		return files;
	}
	
}
