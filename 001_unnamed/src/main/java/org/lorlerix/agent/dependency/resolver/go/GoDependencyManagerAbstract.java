/*
 * Base for the Go dependency managers: subclasses supply the file patterns, the init steps, the
 * dependency-file lookup, the parser and the error messages, while this class keeps the shared
 * settings and the helpers for copying a project, deriving a group id and setting a SHA-1. Of the
 * three constructor arguments, only collectDependenciesAtRuntime is stored; ignoreSourceFiles and
 * goDetailedHierarchyTree are not kept here. Each instance makes its own protected cli and
 * failErrorLevelHandler, and subclasses use these directly.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.FailErrorLevelHandler;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;

/**
 * Base of the Go dependency managers: the steps that find, prepare and parse a project's dependency file.
 */
public abstract class GoDependencyManagerAbstract {

    protected boolean collectDependenciesAtRuntime;
    /**
     * Neither constructor here sets this flag, so it starts false unless a subclass assigns it.
     */
    protected boolean allowDeleteNewFile;
    protected String fileSeparator = OsUtils.SYS_FILE_SEPARATOR;
    protected Cli cli = new Cli();
    protected FailErrorLevelHandler failErrorLevelHandler = new FailErrorLevelHandler();

    protected GoDependencyManagerAbstract(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        this.collectDependenciesAtRuntime = collectDependenciesAtRuntime;
    }

    /**
     * This constructor leaves collectDependenciesAtRuntime at false.
     */
    protected GoDependencyManagerAbstract() {
    }

    public abstract String[] getBomPattern();

    public abstract List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception;

    public abstract boolean isImprovedResolving();

    public abstract boolean preStepInit(String directory);

    public abstract boolean preStepPostInit(String directory);

    public abstract File getDependenciesFile(String directory);

    public abstract List<DependencyInfo> parse(File file) throws FileNotFoundException;

    public abstract String getInitErrorMessage();

    public abstract String getPostInitErrorMessage();

    public abstract String getFileErrorMessage();

    protected abstract boolean deleteNewlyCreatedFiles();

    protected abstract GoDependencyManagerType getDependencyManager();

    protected abstract String[] getManifestFileArr();

    public abstract Collection<String> getRecommendationIncludes();

    public abstract void recommendationHandler(Set<String> filesSet, Map<String, Object> params);

    public abstract String[] getValidateCommandParams();

    /**
     * Copies the folder into a new temporary folder and returns the copy.
     */
    protected File copyToTempFolder(String rootDirectory) throws IOException {
        // The copy goes into a fresh directory under the system temp directory, with a name that
        // starts with "go". Nothing in this class deletes it, so the caller owns the copy.
        File tempFolder = Files.createTempDirectory("go").toFile();
        FileUtils.copyDirectory(new File(rootDirectory), tempFolder);
        return tempFolder;
    }

    /**
     * The module path without its last part, e.g. "github.com/pkg" for "github.com/pkg/errors".
     */
    protected String getGroupId(String name) {
        // If the name has no '/', the whole name comes back, so "errors" gives "errors". A null
        // name gives null.
        return StringUtils.substringBeforeLast(name, "/");
    }

    /**
     * The SHA-1 of the module's name and version, or of its commit when it has no version.
     */
    protected void setSha1(DependencyInfo dependencyInfo) {
        // A null version falls back to the commit, so a module pinned only by a commit still gets
        // a SHA-1. If both are null, null is passed on as the version.
        String version = dependencyInfo.getVersion() != null ? dependencyInfo.getVersion() : dependencyInfo.getCommit();
        // Only the artifactId and the chosen version go into the hash, under the GO type; the
        // group id is not part of it.
        dependencyInfo.setSha1(DependencyInfoUtils.calculateAdditionalSha1(dependencyInfo.getArtifactId(), version, DependencyType.GO));
    }
}
