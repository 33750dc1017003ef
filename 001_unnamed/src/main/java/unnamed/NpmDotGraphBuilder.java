/*
 * Builds a Graphviz DOT digraph of file-level require edges among npm packages, starting from an
 * entry path. buildDependencyDot drains a worklist in which each path is scanned by
 * NpmDependencies, and that scan's static results are read right after. Each dependency is then
 * resolved to a file, either directly or through node_modules. Only packages whose identifier is
 * in the caller's set add edges and are queued, and the finished text is left in dotGraph.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * creates dot graphs from node dependency tree
 */

public final class NpmDotGraphBuilder {
    private Set<String> visited;
    private Set<String> pending;
    private Set<String> processed;
    private Set<File> seenFiles = new HashSet<File>();
    public String dotGraph;

    public NpmDotGraphBuilder() {
        // If a canonical path cannot be computed, the stack trace is printed and the first path
        // sorts before the second.
        Comparator<String> comparator = (s1, s2) -> {
            try {
                return new File(s1).getCanonicalPath().compareTo(new File(s2).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        };
        // All three sets order and match entries by canonical path, so "/app/./lib" and "/app/lib"
        // count as one entry.
        visited = new TreeSet<String>(comparator);
        pending = new TreeSet<String>(comparator);
        processed = new TreeSet<String>(comparator);
    }
    
    public static Comparator<String> canonicalPathComparator() {
    	return (String s1, String s2) -> {
            try {
                return new File(s1).getCanonicalPath().compareTo(new File(s2).getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;
        };
    }
    
    public final void buildDependencyDot(String start, Set<DependencyNode> depSet) throws IOException, ExecutionException, AnalysisException {
        File rootDir = toDirectory(start);
        pending.add(start);
        List<String> edges = new ArrayList<String>();
        while (pending.size() > 0) {
            // Takes the path that sorts first by canonical path and removes it before scanning.
            String pkgPath = pending.iterator().next();
            File pkgDir = toDirectory(pkgPath);
            pending.remove(pkgPath);
            if (processed.contains(pkgPath))
            	continue;
            processed.add(pkgPath);
            NpmDependencies.scanEntry(pkgPath);
            Set<String> allDependencies = new HashSet<String>(NpmDependencies.externalModules);
            allDependencies.addAll(NpmDependencies.getScannedFiles());
            for (String _dependency : allDependencies) {
                // Quotes are stripped from the specifier, so "'./util'" becomes "./util".
                _dependency = _dependency.replace("'", "");
                File file = new File(_dependency);
                String dependencyPackage = _dependency;
                StringBuilder resolvedFile = new StringBuilder();
                // A name found on disk becomes its canonical path, used both as the recorded file
                // and as the require-graph key below.
                if (file.exists()) {
                    dependencyPackage = file.getCanonicalPath();
                    resolvedFile.append(dependencyPackage);
                    _dependency = dependencyPackage;
                } else {
                    // Otherwise it is resolved through node_modules; null means nothing was found
                    // and the dependency is skipped.
                    dependencyPackage = resolveNodeModule(rootDir, pkgDir, _dependency, resolvedFile);
                }
                if (dependencyPackage != null) {
                    // Edges and queueing need an unvisited package whose root identifier is in
                    // depSet.
                    String moduleRoot = findNodeModuleRoot(dependencyPackage);
                    Optional<DependencyNode> dependencyOpt = ModuleIndex.readPackageIdentifier(moduleRoot);
                    if (!visited.contains(dependencyPackage) 
                    		&&
                        dependencyOpt.isPresent() && depSet.contains(dependencyOpt.get())) {
                        	// Each file requiring this dependency gets an edge to the resolved
                        	// file, such as "/app/a.js"->"/app/node_modules/x/index.js", only if
                        	// that file ends in ".js" and the edge is not yet listed.
                        	if (NpmDependencies.getRequireGraph().containsKey(_dependency))
                        		NpmDependencies.getRequireGraph().get(_dependency).forEach((String dependent) -> {
	                            	String to = resolvedFile.toString();
	                            	String edge = String.format("\"%s\"->\"%s\"", dependent, to);
	                            	if (!edges.contains(edge) && to.endsWith(".js"))
	                            		edges.add(edge);
	                        	});                        	
                   	 		visited.add(dependencyPackage);
                    		pending.add(dependencyPackage);
                    }
                }
            }
        }

        StringBuilder fileContents = new StringBuilder();
        fileContents.append("digraph \"DirectedGraph\" {\r\n" + "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];"
                + "center=true;fontsize=6;node [ color=blue,shape=\"box\"" + "fontsize=6,fontcolor=black,"+
                "fontname=Arial];"+
                "edge [ color=black,fontsize=6," +
                "fontcolor=black," +
                "fontname=Arial]; \r\n");
        edges.forEach((String e)-> {
        		fileContents.append(e+"\r\n");
        });

        fileContents.append("}");
        dotGraph = fileContents.toString();
    }

    private static String findNodeModuleRoot(String dependencyPackage) {
        File packageFileFolder = new File(dependencyPackage);

        if (packageFileFolder.toString().contains("node_modules")) {
            while (!packageFileFolder.getParentFile().toString().endsWith("node_modules")) {
                if (packageFileFolder.getParentFile().getName().startsWith("@"))
                    break;
                packageFileFolder = packageFileFolder.getParentFile();
            }
        }

        return packageFileFolder.getPath();
    }

    /**
     * Climbs from packageDir through its parents and returns the first package.json; null when
     * none exists or packageDir itself does not exist.
     */
    private static File findPackageJson(File packageDir) {
        File directory = packageDir;
        while (directory.exists()) {
            File packageJson = new File(directory, "package.json");
            if (packageJson.exists())
                return packageJson;
            directory = directory.getParentFile();
            if (directory == null)
                break;
        }
        return null;
    }

    /**
     * Returns the path itself when it is a directory, else its parent, which is null for a bare
     * relative name.
     */
    private static File toDirectory(String f) {
        File file = new File(f);
        return file.isDirectory() ? file : file.getParentFile();
    }

    /**
     * Lists node_modules folders from pkg upward while the canonical path still starts with
     * base's, skipping folders that are themselves named node_modules: base "/app" and pkg
     * "/app/src" give "/app/src/node_modules" then "/app/node_modules". Candidates are tried in
     * that order and the first hit returns.
     */
    private static String resolveNodeModule(File base, File pkg, String path, StringBuilder resolvedFile) throws IOException {
        List<File> modulesPaths = new LinkedList<File>();
        File currentdir = pkg;
        while (currentdir.getCanonicalPath().startsWith(base.getCanonicalPath()) 
                && currentdir.toPath().getNameCount() > 0) {
            String name = currentdir.getName();
            if (!name.equals("node_modules"))
                modulesPaths.add(new File(currentdir, "node_modules"));
            currentdir = currentdir.getParentFile();
        }
        String RESULT = null;
        for (File modulePath : modulesPaths) {
            RESULT = resolveModuleFile(new File(pkg, path), resolvedFile);
            if (RESULT != null)
                return RESULT;
            RESULT = null;
            File file = new File(modulePath, path);
            File packageJson = findPackageJson(file);
            if (packageJson != null && packageJson.isFile()) {
                File packageDir = packageJson.getParentFile();
                String data = FileCopier.readText(packageJson);
                JSONObject json = new JSONObject(data);
                if (json.has("main")) {
                    String main = json.getString("main");
                    File mainFile = new File(packageDir, main);
                    RESULT = resolveModuleFile(mainFile, resolvedFile);
                    if (StringUtils.isBlank(resolvedFile.toString()))
                        resolveModuleFile(new File(mainFile, "index.js"), resolvedFile);
                } else
                    RESULT = resolveModuleFile(new File(packageDir, "index.js"), resolvedFile);
                // Whatever the main lookup gave, the result is the folder holding package.json;
                // the concrete file, if any, is only in resolvedFile.
                RESULT = packageJson.getParent();
            }
            if (RESULT != null)
                return RESULT;
        }
        return RESULT;
    }

    /**
     * Tries the exact path, then with ".js", then with ".json" appended, so "lib/x" may match
     * "lib/x.js". The first existing file's canonical path goes into resolvedFile and its folder
     * is returned; null if none exists.
     */
    private static String resolveModuleFile(File moduleFile, StringBuilder resolvedFile) throws IOException {
        File path = moduleFile;
        if (path.isFile()) {
            resolvedFile.append(path.getCanonicalPath());
            return path.getParent();
        }
        path = new File(moduleFile + ".js");
        if (path.isFile()) {
            resolvedFile.append(path.getCanonicalPath());
            return path.getParent();
        }
        path = new File(moduleFile + ".json");
        if (path.isFile()) {
            resolvedFile.append(path.getCanonicalPath());
            return path.getParent();
        }
        return null;
    }
}
