/*
 * Finds the Go dependencies of a project that uses vgo or Go modules, and turns each required
 * module or vendored package into a DependencyInfo with group id, artifact id, version or commit,
 * and sha1. collectDependencies does the whole job in one call: it may copy the project out of
 * GOPATH into a temporary folder, may run 'vgo mod init' and 'vgo build', then parses go.mod. The
 * overridden hooks preStepInit, preStepPostInit, getDependenciesFile and parse split the same work
 * into steps that also run 'vgo mod vendor' and prefer vendor/modules.txt over go.mod. The
 * inherited allowDeleteNewFile flag is reset at the start of each pass and set only when this code
 * runs the init command. recommendationHandler picks VGO or MODULES from where a go.mod or
 * modules.txt file sits relative to GOPATH and from the installed Go version.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

import static org.lorlerix.config.enums.GoDependencyManagerType.MODULES;
import static org.lorlerix.config.enums.GoDependencyManagerType.VGO;

/**
 * Go dependency manager - vgo
 */
@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVGO extends GoDependencyManagerAbstract {

    /**
     * Matches a pseudo-version: 'v', three one-digit parts, a 14-digit timestamp and a
     * 12-character id, each joined by '-'. For example, "v0.0.0-20180917221912-90fa682c2a6e"
     * matches and gives the commit "90fa682c2a6e". The callers use find(), so the match may sit
     * anywhere inside the token.
     */
    protected static final String REGEX = "v\\d\\.\\d\\.\\d-\\d{14}-\\w{12}";
    protected final Logger logger = LoggerFactory.getLogger(GoDependencyManagerVGO.class);

    /* --- Constructors --- */

    public GoDependencyManagerVGO(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime , boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime , goDetailedHierarchyTree);
    }

    public GoDependencyManagerVGO() {
    }

    @Override
    public String[] getBomPattern() {
        // The glob matches files at any depth whose names end in "go.mod", not only files named
        // exactly go.mod.
        return new String[]{"**/*go.mod"};
    }

    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'Vgo'");

        final List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Reset so that only a go.mod created by the init step below is marked as new.
        allowDeleteNewFile = false;

        File goModFile = new File(rootDirectory + fileSeparator +"go.mod");

        boolean deleteTempFolder = false;

        String goPath = System.getenv("GOPATH");

        // The check is a substring test, not a prefix test. When it fails, every later step works
        // on a temporary copy: the commands run in it, go.mod is read from it, and the finally
        // block deletes it.
        if (StringUtils.isNotEmpty(goPath) && !rootDirectory.contains(goPath)) {
            rootDirectory = copyToTempFolder(rootDirectory).getPath();
            goModFile = new File(rootDirectory + fileSeparator +"go.mod");
            deleteTempFolder = true;
        }

        // A failed command is reported through failErrorLevelHandler and the method goes on. If
        // init fails and no go.mod exists, the parse step below throws.
        if (collectDependenciesAtRuntime) {
            if (!goModFile.isFile()) {
                allowDeleteNewFile = true;
                String[] commandArgs = cli.getCommandParams(VGO.getType(), "mod", "init");
                boolean commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
                if (!commandStatus) {
                    logger.warn("There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.");
                    failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep");
                }
            }
            String[] commandArgs = cli.getCommandParams(VGO.getType(), "build");
            boolean commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            if (!commandStatus) {
                logger.warn("There was an error in running 'vgo build' command, please fix your code/imports for maximum results. The UA will try to parse the 'go.mod' file as-is.");
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep");
            }
        }

        // The try/finally makes sure the temporary copy is deleted even when go.mod is missing and
        // the exception is thrown.
        try {
            if (goModFile.isFile()) {
                dependencyInfos.addAll(parseGoMod(goModFile));
            } else {
                throw new Exception("Cannot find go.mod file.  Make sure 'go.collectDependenciesAtRuntime' is set to true or create an empty go.mod file and run the 'vgo build' command.");
            }
        } finally {
            if (deleteTempFolder) {
                FileUtils.deleteDirectory(new File(rootDirectory));
            }
        }
        return dependencyInfos;
    }


    /**
     * Reads both the single-line "require name version" form and the "require (" block form.
     * A line ending in ')' closes the open block and reading goes on, so later require blocks and
     * lines are read too. A line with too few space-separated tokens is logged and skipped, and the
     * rest of the file is still parsed.
     */
    public List<DependencyInfo> parseGoMod(File goModFile) throws FileNotFoundException {
        final List<DependencyInfo> dependencyInfos = new ArrayList<>();
        boolean insideRequire = false;
        try (FileReader fileReader = new FileReader(goModFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String currLine;
                while ((currLine = bufferedReader.readLine()) != null) {
                    try {
                        // The prefix test runs on the untrimmed line, so an indented "require" is
                        // not treated as a directive.
                        if (currLine.startsWith("require")) {
                            if (currLine.trim().endsWith(Character.toString('('))) {
                                insideRequire = true;
                                continue;
                            } else {
                                // For example, "require github.com/pkg/errors v0.8.0" splits into
                                // name at index 1 and version at index 2. Two spaces in a row
                                // would give an empty token and shift the indexes.
                                String[] requiresLine = currLine.split(" ");
                                DependencyInfo dependencyInfo = new DependencyInfo();
                                String name = requiresLine[1];
                                dependencyInfo.setGroupId(getGroupId(name));
                                dependencyInfo.setArtifactId(name);
                                setVersionOrCommit(dependencyInfo, requiresLine[2]);
                                setSha1(dependencyInfo);
                                dependencyInfo.setDependencyType(DependencyType.GO);
                                dependencyInfos.add(dependencyInfo);
                            }
                        }
                        // After a single-line require the flag is still false, so that line is not
                        // added twice. The "require (" line itself is skipped by the continue
                        // above.
                        if(insideRequire) {
                            if (currLine.trim().endsWith(Character.toString(')'))) {
                                insideRequire = false;
                            } else {
                                // Only tabs are removed. "\tgolang.org/x/text v0.3.0 // indirect"
                                // gives the name and version from the first two tokens, and the
                                // trailing comment is ignored. A blank line inside the block
                                // leaves one token, so reading index 1 throws and the catch below
                                // logs it.
                                currLine = currLine.replaceAll("\t", "");
                                DependencyInfo dependencyInfo = new DependencyInfo();
                                String[] spaceSplit = currLine.split(" ");
                                String name = spaceSplit[0];
                                dependencyInfo.setGroupId(getGroupId(name));
                                dependencyInfo.setArtifactId(name);
                                setVersionOrCommit(dependencyInfo, spaceSplit[1]);
                                dependencyInfo.setDependencyType(DependencyType.GO);
                                setSha1(dependencyInfo);
                                dependencyInfos.add(dependencyInfo);
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        logger.warn("IndexOutOfBound Exception: row: {} , {}", currLine, ex.getMessage());
                    }
                }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            logger.warn("IOException: {}", e.getMessage());
            logger.debug("IOException: {}", e.getStackTrace());
        }
        return dependencyInfos;
    }

    /**
     * Lines starting with "#" set the module name and its version or commit. Every other line is a
     * package path: its whole line becomes the name, and it reuses the version or commit of the
     * last "#" line. For example, "# golang.org/x/text v0.3.0" followed by
     * "golang.org/x/text/language" gives the package v0.3.0. Lines before any "#" line get neither
     * a version nor a commit. Marker lines such as "## explicit" and the wildcard replacement
     * lines "# name => replacement", which name no version and have no packages after them, are
     * skipped.
     */
    public List<DependencyInfo> parseModulesTxt(File modulesFile) throws FileNotFoundException {
        final List<DependencyInfo> dependencyInfos = new ArrayList<>();
        try (FileReader fileReader = new FileReader(modulesFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String currLine;
                String name;
                // Version and commit live outside the loop, so each package line takes the values
                // of the most recent "#" line.
                String version = null;
                String commitId = null;
                while ((currLine = bufferedReader.readLine()) != null) {
                    if (currLine.startsWith("##") || currLine.matches("# \\S+ => .*")) {
                        continue;
                    }
                    if (currLine.startsWith("#")) {
                        // For example, "# golang.org/x/text v0.3.0" splits into "#", the module
                        // name and the version token.
                        String[] dependencyDetails = currLine.split(" ");
                        name = dependencyDetails[1];
                        Pattern pattern = Pattern.compile(REGEX);
                        Matcher matcher = pattern.matcher(dependencyDetails[2]);
                        // Only one of version and commit is kept, and the other is cleared so that
                        // a value from an earlier module does not carry over.
                        if (matcher.find()) {
                            commitId = dependencyDetails[2].substring(dependencyDetails[2].lastIndexOf("-") + 1);
                            version = null;
                        } else {
                            version = dependencyDetails[2];
                            commitId = null;
                        }
                    } else {
                        name = currLine;
                    }
                    // The "#" line itself also produces an entry, for the module, and the package
                    // lines under it produce entries of their own.
                    DependencyInfo dependencyInfo = new DependencyInfo();
                    dependencyInfo.setGroupId(getGroupId(name));
                    dependencyInfo.setArtifactId(name);
                    if (StringUtils.isNotEmpty(version)) {
                        dependencyInfo.setVersion(version);
                    }
                    if (StringUtils.isNotEmpty(commitId)) {
                        dependencyInfo.setCommit(commitId);
                    }
                    dependencyInfo.setDependencyType(DependencyType.GO);
                    setSha1(dependencyInfo);
                    // contains uses DependencyInfo.equals, so an entry equal to one already
                    // collected is dropped and the first one is kept.
                    if (!dependencyInfos.contains(dependencyInfo)) {
                        dependencyInfos.add(dependencyInfo);
                    }
                }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            logger.warn("IOException: {}", e.getMessage());
            logger.debug("IOException: {}", e.getStackTrace());
        }
        return dependencyInfos;
    }

    // pseudo-versions carry the commit id after the last '-'
    private void setVersionOrCommit(DependencyInfo dependencyInfo, String input) {
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            // Exactly one of commit or version is set. "v1.2.3" does not match the pattern and is
            // stored as the version.
            dependencyInfo.setCommit(input.substring(input.lastIndexOf("-") + 1));
        } else {
            dependencyInfo.setVersion(input);
        }
    }

    protected boolean isGoVersionValid(){
        // Runs "go version" in the current directory and expects exactly one line, such as "go
        // version go1.12.5 linux/amd64".
        List<String> lines = new Cli().runCmd(".", new String[]{"go","version"});
        if (lines == null || lines.isEmpty() || lines.size() != 1) {
            logger.debug("failed extracting go version");
            return false;
        }
        try {
            // The third token minus its leading "go" is taken. For "go1.12.5" this gives "1.12.5".
            String goVersion = lines.get(0).split(" ")[2].substring(2);
            if (goVersion == null || !goVersion.contains(".")) {
                logger.warn("failed extracting go version out of {}", goVersion);
                return false;
            }

            String[] version = goVersion.split("\\.");
            // "1.12.5" splits into 1 and 12, which passes. "1.10" gives 1 and 10, and since 10 <
            // 11 it is rejected. Any major version above 1 passes.
            if (Integer.valueOf(version[0]) <= 1 && Integer.valueOf(version[1]) < 11) {
                logger.warn("found Go version {}; scanning without dependency manager is supported from Go version 1.11 and above", goVersion);
                return false;
            }
        }
        catch(IndexOutOfBoundsException | NumberFormatException e){
            logger.warn("failed extracting go version out of {}", lines.get(0));
            return false;
        }
        return true;
    }

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepInit() - Start - Directory {}", directory);
        allowDeleteNewFile = false;
        boolean statusInit = true;
        // Init runs only when neither vendor/modules.txt nor go.mod exists. If one of them exists,
        // the method returns true without running any command.
        File dependenciesFile = getDependenciesFile(directory);
        if (dependenciesFile == null) {
            allowDeleteNewFile = true;
            String[] commandArgs = cli.getCommandParams(VGO.getType(), "mod", "init");
            statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
        }
        logger.debug("GoDependencyManager VGO -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - Start - Directory {}", directory);
        String[] commandArgs = cli.getCommandParams(VGO.getType(), "build");
        boolean commandStatus;
        // Both commands run even if the build fails. The result is true only when both succeed.
        // 'mod vendor' is the step that writes the vendor/modules.txt that getDependenciesFile
        // looks for first.
        boolean buildStatus = cli.runCmdWithoutOutput(directory, commandArgs);

        commandArgs = cli.getCommandParams(VGO.getType(), "mod", "vendor");
        boolean vendorStatus= cli.runCmdWithoutOutput(directory, commandArgs);
        commandStatus = buildStatus && vendorStatus;
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - START - {}", directory);
        // vendor/modules.txt is preferred because it lists packages as well as modules. go.mod is
        // the fallback, and null is returned when neither is a regular file.
        File modulesFile = new File(directory + fileSeparator + "vendor" + fileSeparator + "modules.txt");
        if (!modulesFile.isFile()) {
            File goModFile = new File(directory + fileSeparator + "go.mod");
            if (!goModFile.isFile()) {
                goModFile = null;
            }
            modulesFile = goModFile;
        }
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - END - status: {}", (modulesFile != null));
        return modulesFile;
    }

    @Override
    public List<DependencyInfo> parse(File file) throws FileNotFoundException {
        logger.debug("GoDependencyManager Modules/VGO -  parse() - Start");
        List<DependencyInfo> dependencyInfos;
        // The choice depends only on the exact file name. Any other file is parsed as go.mod
        // syntax.
        if (file.getName().equals("modules.txt")) {
            dependencyInfos = parseModulesTxt(file);
        } else {
            dependencyInfos = parseGoMod(file);
        }
        logger.debug("GoDependencyManager Modules/VGO - parse() - End, found: {} dependencies", dependencyInfos.size());        return dependencyInfos;
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'vgo build' command, please fix your code/imports for maximum results.";
    }

    @Override
    public String getFileErrorMessage() {
        // The message includes the type name of the manager returned by getDependencyManager.
        return "Cannot find go.mod file. '" + getDependencyManager().getType() + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return VGO;
    }

    @Override
    protected String[] getManifestFileArr() {
        // Only go.mod is given as a manifest. modules.txt is reached through getDependenciesFile
        // instead.
        return new String[]{"go.mod"};
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        // Returns a new empty list on each call.
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        String goPath = System.getenv("GOPATH");
        // Without GOPATH no recommendation is made.
        if (goPath != null) {
            for (String filePath : filesSet) {
                if (filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "go.mod") ||
                        filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "vendor" + OsUtils.SYS_FILE_SEPARATOR + "modules.txt")) {
                    // A file under GOPATH, by path prefix, selects VGO. Otherwise MODULES is
                    // selected, but only when the installed Go is 1.11 or newer. putIfAbsent keeps
                    // any value that is already set.
                    if (filePath.startsWith(goPath)) {
                        params.putIfAbsent("go.resolveDependencies", true);
                        params.putIfAbsent("go.dependencyManager", VGO.getType());
                        logger.info("{} file/folder detected", "go.mod or modules.txt", "go.dependencyManager", VGO.getType());
                    } else {
                        if (isGoVersionValid()){
                            params.putIfAbsent("go.resolveDependencies", true);
                            params.putIfAbsent("go.dependencyManager", MODULES.getType());
                            logger.info("{} file/folder detected", "go.mod or modules.txt", "go.dependencyManager", MODULES.getType());
                        }
                    }
                    // The first go.mod or modules.txt path met in the set's iteration order
                    // decides the outcome, even when the version check fails and nothing was set.
                    return;
                }
            }
        }
    }

    @Override
    public String[] getValidateCommandParams() {
        // The same "go version" command that isGoVersionValid runs.
        return new String[]{"go", "version"};
    }
}
