/*
 * Reads npm package metadata from package.json and finds a package's entry file.
 * getPackageJsonValue and hasDependency parse the file again on each call. resolveMainFile climbs
 * from a path inside node_modules to the package folder, then tries the main field, then index.js,
 * then a file named after the folder. readPackageIdentifier combines name and version into a
 * DependencyNode.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class ModuleIndex {
    private static LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    /**
     * Returns the value of any field in package.json
     *
     * @return the value, or null if the directory or field is missing
     */
    public static String getPackageJsonValue(File moduleDir, String fieldName) {
        if (!moduleDir.isDirectory()) return null;
        File file = new File(moduleDir, "package.json");
        if (file.isFile()) {
            String jsonString = FileCopier.readText(file);
            JSONObject json = new JSONObject(jsonString);
            if (json.has(fieldName)) {
                return json.getString(fieldName);
            }
        }
        return null;
    }


    /**
     * returns true if package has a given dependency name
     *
     * @throws AnalysisException if moduleDir is not a directory
     */
    public static boolean hasDependency(File moduleDir, String dependencyName) throws AnalysisException {
        // A non-directory throws here, unlike in getPackageJsonValue, but a directory without
        // package.json or without a dependencies object returns false.
        if (!moduleDir.isDirectory()) {
            throw new AnalysisException("Could not open package.json file: " + moduleDir.toString());
        }
        File file = new File(moduleDir, "package.json");
        if (file.isFile()) {
            String jsonString = FileCopier.readText(file);
            JSONObject json = new JSONObject(jsonString);
            if (json.has("dependencies")) {
                JSONObject deps = json.getJSONObject("dependencies");
                // Only the "dependencies" object is consulted; other dependency sections are not.
                return deps.has(dependencyName);
            }
        }

        return false;
    }

    /**
     * @param moduleFile a package directory OR a .js file
     * @return the main file of the package
     * @throws AnalysisException if unable to find it
     */
    public static File resolveMainFile(File moduleFile) throws IOException, AnalysisException {
        // get the module folder from the full path
        while ((!(moduleFile.getParentFile().getName().equals("node_modules")) &&
                !moduleFile.getParentFile().getName().startsWith("@")) &&
                moduleFile.getPath().contains("node_modules")) {
            // Climbs until the parent is node_modules or a scope folder starting with "@", or the
            // path no longer contains node_modules. Example: /p/node_modules/lib/src/a.js becomes
            // /p/node_modules/lib, and /p/node_modules/@s/pkg/x.js becomes /p/node_modules/@s/pkg.
            // A path without node_modules is left unchanged.
            moduleFile = moduleFile.getParentFile();
        }

        String mainAttr = "main";
        File indexJS = null;

        File dir = moduleFile;
        String dirName = dir.getName();

        String mainPath = null;

        if (dir.isDirectory()) {
            File file = new File(dir, "package.json");
            if (file.isFile()) {
                String jsonString = FileCopier.readText(file);
                JSONObject json = new JSONObject(jsonString);
                if (json.has(mainAttr)) {
                    String mainFile = json.getString(mainAttr);
                    indexJS = new File(dir, mainFile);
                    // Handles main values without an extension: "lib/main" tries lib/main.js, and
                    // keeps the original if that is absent too. A main naming a folder "lib" first
                    // tries lib.js and otherwise stays the folder.
                    if (!indexJS.exists() || !indexJS.getName().endsWith(".js")) {
                        File indexJS2 = new File(indexJS.getCanonicalPath() + ".js");
                        if (indexJS2.exists()) {
                            indexJS = indexJS2;
                        }
                    }
                    mainPath = indexJS.getCanonicalPath();
                }
            }
            // No usable main: tries index.js, then a file named after the folder, e.g. folder foo
            // gives foo/foo.js.
            if (mainPath == null) {
                indexJS = new File(dir.getCanonicalPath() + File.separator + "index.js");
                if (!indexJS.exists()) {
                    indexJS = new File(dir.getCanonicalPath() + File.separator + dirName + ".js");
                    if (!indexJS.exists()) {
                        indexJS = null;
                    }
                }
            } else {
                indexJS = new File(mainPath);
                // A main that resolves to a folder means that folder's index.js.
                if (indexJS.isDirectory()) {
                    indexJS = new File(indexJS.getCanonicalPath() + File.separator + "index.js");
                    if (!indexJS.exists()) {
                        indexJS = null;
                    }
                }
            }
        }

        // Also reached when moduleFile is not a directory, since indexJS stays null, or when main
        // names a missing file. The error is logged under NpmDependencies before throwing.
        if (indexJS == null || !indexJS.exists()) {
            //log error when no main file is found
            LoggerQueueSingleton.getInstance().error(MessageCode.EUA250, moduleFile.getCanonicalPath(), "", NpmDependencies.class);
            throw new AnalysisException("VIA: project:" + moduleFile +  " does not have main file");
        }

        return indexJS;
    }

    /**
     * @return empty when failed to find module identifier
     */
    public static Optional<DependencyNode> readPackageIdentifier(String modulePath) {
        try {
            File moduleFile = new File(modulePath);
            // For a file path, the enclosing folder is used, because getPackageJsonValue returns
            // null for non-directories.
            if (!moduleFile.isDirectory()) {
                // use the folder containing the file
                moduleFile = moduleFile.getParentFile();
            }

            String packageId = ModuleIndex.getPackageJsonValue(moduleFile, "name");
            String version = ModuleIndex.getPackageJsonValue(moduleFile, "version");

            // Both fields are needed; if either is missing, empty is returned.
            if (packageId != null && version != null) {
                return Optional.of(new DependencyNode(packageId, version));
            }
        } catch (UncheckedIOException | JSONException e) {
            logger.error(MessageCode.EUA110, "", "failed to read package identifier in " + modulePath, ModuleIndex.class);
        }
        return Optional.empty();
    }
}
