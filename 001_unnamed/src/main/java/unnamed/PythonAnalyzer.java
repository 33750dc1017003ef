/*
 * Runs a Python reachability analysis for a project's pip dependencies. It prepares helper Python
 * scripts and a virtualenv, runs an exporter script that writes dot files, and resolves the dot
 * folder into string sets keyed by PathNameKey. analyzeWithClasspath must run before the
 * per-element steps, because it sets extractedDir and importsFile, and its collectBadElements
 * rewrites located vulnerable elements as file@type&member*qualifier and fills vulnerableFiles.
 * buildCallGraph then parses one entry file, runs type analysis limited by createTargetSelector,
 * and buildTraceResult reports each path from the analysed types to a matched vulnerable node.
 * walkCallChains separately searches string call relations for chains, after collapsing cycles
 * into strongly connected groups.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.jgrapht.Graph;
import org.jgrapht.alg.connectivity.KosarajuStrongConnectivityInspector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.CallSites;
import org.lorlerix.analysis.ar.nodes.Position;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class PythonAnalyzer extends AbstractAnalyzer {

    /**
     * Built with unlimited depth and handed to every type-analysis run; collectDeclaredTypes
     * empties its timestamps before each entry file is analysed.
     */
    private final TimestampTracker timestampTracker;
    /**
     * Parser reset once in the constructor; buildTypeGraph parses entry files with it and passes
     * it to each TypeAnalysisRunner, while resolveElement fetches its own parser from
     * AnalyzerConfigs.
     */
    private AnalyzerConfigs pythonParser = AnalyzerConfigs.getParser(Language.Python);
    /**
     * True when helper scripts must be unpacked from the packaged code and a virtualenv built; it
     * stays true if the packaged-jar check throws.
     */
    private boolean shouldExtract = true;
    private EuaConfig fileExtractor = EuaConfig.INSTANCE;
    /**
     * Each dependency's module keys mapped to absolute module paths, written as site_packages.json
     * for the exporter; a later dependency overwrites an earlier one with the same key.
     */
    private Map<String, String> sitePackages;
    /**
     * Root of the helper Python sources and venv, set in analyzeWithClasspath; every parse passes
     * extractedDir.toFile(), so parsing before that call dereferences null.
     */
    private Path extractedDir;
    private String sitePackagesFile;
    /**
     * Path of imports.json in the data folder beside out, handed to the parser and to each
     * type-analysis run.
     */
    private String importsFile;
    /**
     * Files holding a located vulnerable element, added by collectBadElements and read by the
     * second predicate of createTargetSelector; the set only grows, so entries from earlier runs
     * on this instance remain.
     */
    private Set<File> vulnerableFiles = new HashSet<>();

    /**
     * Leading qualifiers taken as a source folder and stripped when an element is first not found,
     * so src.pkg.mod is retried as pkg.mod; compared in lower case.
     */
    private static final List<String> sourceDirNames = Lists.newArrayList("src", "lib");

    public PythonAnalyzer(AnalysisConfig config, ProgressListener progressListener) {
        super(config, progressListener);
        // Clears any state the parser instance carries before this analyzer starts using it.
        pythonParser.reset();
        timestampTracker = new TimestampTracker(AnalysisConfig.unlimitedDepth());

        // If the code location URI cannot be parsed the exception is swallowed and extraction
        // stays enabled.
        try {
            shouldExtract = EuaConfig.isPackagedJar();
        } catch (URISyntaxException e) {
        }

    }

    @Override
    protected final String getAnalyzerName() {
        return "pip-requirements";
    }

    @Override
    protected final boolean requiresBuild() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final boolean isValidInput(File filesDir) {
        try {
            // Any existing directory counts as valid, since isRequirementsFile accepts
            // directories; a file must end with requirements.txt, and any exception gives false.
            return filesDir.exists() && isRequirementsFile(filesDir);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final Set<String> collectEntryClasses(Map<PathNameKey, Set<String>> dots) {
        Set<String> files = new HashSet<>();

        // Union of the existing files that each key resolves to; a file reached from several keys
        // appears once.
        for (PathNameKey pathNameKey : dots.keySet()) {
            files.addAll(resolveFiles(pathNameKey, dots.get(pathNameKey)));
        }

        return files;
    }

    @Override
    public final int getLevel() {
        return 5;
    }

    @Override
    @SneakyThrows
    public final Map<PathNameKey, Set<String>> analyzeWithClasspath(List<DependencyInfo> dependencyInfos, AnalysisVulnerabilityElements analysisVulnerabilityElements, String directoryToAnalyze, String sourceRoot, File outputDir, DotGraphStore graphStore, Map<Path, String> paths) {
        String pythonCmd = pythonCommands().first;
        logger.safeLogInfo("should extract python files " + shouldExtract, PythonAnalyzer.class);
        // Extraction target under the configured output directory, created up front so the
        // extractor and the exporter can write into it.
        Path tmpDir = Paths.get(config.outputDir, "python-call-graph-alg/python");
        tmpDir.toFile().mkdirs();
        if (shouldExtract) {
            fileExtractor.parserDirectory = tmpDir;
            logger.safeLogInfo("should extract python files in " + tmpDir, PythonAnalyzer.class);
            // Only .py, .txt, .bat and .sh entries are unpacked from the code location, which
            // covers the exporter sources and the install scripts run below.
            extractedDir = ArchiveExtractor.extractTo(EuaConfig.getCodeLocation().getCanonicalPath(),
                    s -> s.endsWith(".py") || s.endsWith(".txt") || s.endsWith(".bat") || s.endsWith(".sh"), fileExtractor.parserDirectory);
            logger.safeLogInfo("extracted python files in " + extractedDir + " exists: " + extractedDir.toFile().exists(), PythonAnalyzer.class);

        } else {
            // Unpackaged runs use a python folder resolved against the working directory instead.
            extractedDir = new File("../python/python").getCanonicalFile().toPath();
        }


        // out is a sibling of outputDir; site_packages.json goes there and imports.json goes to
        // the data folder next to it.
        File outDir = (Paths.get(outputDir.getCanonicalPath(), "../out").toFile()).getCanonicalFile();
        outputDir.mkdirs();

        if (shouldExtract) {
            final Path projectDir = extractedDir;
            Pair<String, String> commands = pythonCommands();
            final String pythonCommand = commands.first;
            final String pipCommand = commands.second;
            // Setup runs in order in the helper folder: install virtualenv for the user, create
            // venv, then run the platform install script. The exit codes of these three steps are
            // not read.
            String installVenv = pythonCommand + " -m " + pipCommand + " install --user virtualenv";
            new CommandLineProcess(projectDir.toString(), installVenv.split(" ")).execute();
            String createVenv = pythonCommand + " -m virtualenv venv";
            new CommandLineProcess(projectDir.toString(), createVenv.split(" ")).execute();
            // Windows runs install.bat by its canonical path; elsewhere sh runs install.sh
            // relative to the helper folder.
            String[] runInstall = isWindows() ?
                    Paths.get(projectDir.toString(), "install.bat").toFile().getCanonicalPath().split(" ")
                    : "sh install.sh".split(" ");
            new CommandLineProcess(projectDir.toString(), runInstall).execute();
        }


        sitePackagesFile = Paths.get(outDir.getCanonicalPath(), "site_packages.json").toString();
        importsFile = Paths.get(outDir.getCanonicalPath(), "../data/imports.json").toString();

        sitePackages = new HashMap<>();
        // Relative module paths are made absolute against the working directory before being
        // stored.
        dependencyInfos.forEach(dependencyInfo -> {
            dependencyInfo.getDependencyModulesToPaths()
                    .forEach((path, modulePackagePath)
                            -> sitePackages.put(path, new File(modulePackagePath).getAbsolutePath()));
        });

        try (FileWriter writer = new FileWriter(sitePackagesFile)) {
            final Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(sitePackages, writer);
        }
        // Exporter arguments: -d is the folder containing sourceRoot, -e the dot output folder, -s
        // the site-packages JSON. For sourceRoot /work/app/requirements.txt the -d value is
        // /work/app.
        String arguments = " -d " + new File(sourceRoot).getParentFile().getCanonicalPath() +
                " -e " + outputDir.getCanonicalPath();

        arguments += " -s " + sitePackagesFile;


        String dotsExporterPath = Paths.get(extractedDir.toString(), "sources", "imprecise_analysis", "DotsExporter.py").toFile().getCanonicalPath();
        String[] cmd = null;
        // On Windows, venv activation, PYTHONPATH and the exporter call are joined with && and
        // split on spaces into one argument array.
        if (isWindows()) {
            cmd = (Paths.get(extractedDir.toString(), "venv/Scripts/activate.bat") + " && set PYTHONPATH="
                    + extractedDir + " && "
                    + pythonCmd + " "
                    + new File(dotsExporterPath) + arguments).split(" ");

        } else {
            // Elsewhere a script is written so that sourcing venv/bin/activate and running the
            // exporter happen in the same shell; an activation done in a separate process would
            // not carry over.
            String s = "export PYTHONPATH=" + extractedDir + " && "
                    + pythonCmd + " "
                    + new File(dotsExporterPath) + arguments;
            final String[] shScript = {
                    "#!/bin/bash",
                    ". ./venv/bin/activate",
                    s
            };
            Path shFile = Paths.get(extractedDir.toString(), "run_exporter.sh");
            Files.write(shFile, Arrays.asList(shScript), StandardCharsets.UTF_8);
            cmd = new String[]{"sh",
                    shFile.toFile().getCanonicalPath()};
        }
        logger.safeLogInfo("Dot Exporter: executing in " + extractedDir + ". Args= " + String.join(" ", cmd), PythonAnalyzer.class);
        CommandLineProcess exporterProcessRunner = new CommandLineProcess(extractedDir.toString(), cmd);
        // A non-zero exit code aborts the analysis with the captured output in the message; output
        // from a successful run is only logged.
        int exitCode = exporterProcessRunner.execute();
        String errorOutput = exporterProcessRunner.getProcessOutput();

        if (exitCode != 0) {
            throw new RuntimeException(String.format("Failed while extracting dots from project files.%n process exit-code: %d%n process err output: %s", exitCode, errorOutput));
        }

        if (!Strings.isNullOrEmpty(errorOutput)) {
            LoggerQueueSingleton.getInstance().safeLogInfo("Dot Exporter: " + errorOutput, PythonAnalyzer.class);
        }
        logger.safeLogInfo("Dot Exporter: dots in folder " + outputDir.getCanonicalPath() + " : " + outputDir.listFiles().length, PythonAnalyzer.class);

        // Entry points are read from config.getDotFolder(), not from outputDir; collecting bad
        // elements afterwards also fills vulnerableFiles for the later type analysis.
        Map<PathNameKey, Set<String>> entryPoints = buildGraph(graphStore, config.getDotFolder(), paths);
        List<BadElement> badElements = collectBadElements(analysisVulnerabilityElements, paths);
        if (badElements.size() > 0) {
            try {
                logger.infoInNewFile(badElements, "bad_elements.json", badElements.getClass());
            } catch (IOException e) {
                logger.warn("Failed to write bad elements file: " + e.getMessage());
            }
        }
        return entryPoints;

    }

    @Override
    protected final String stripVersion(String artifactId) {
        int versionIndex = artifactId.contains("@") ? artifactId.indexOf("@") : artifactId.length();
        artifactId = artifactId.substring(0, versionIndex);
        return artifactId;
    }

    @Override
    protected final void writeResults(Collection<DependencyInfo> dependencies, Utils utils, Path inputPath, AnalysisVulnerabilityElements analysisVulnerabilityElements, GlobalVulnerabilityAnalysisResult result) {

    }

    /**
     * Maps each module folder of every dependency to that dependency's sha1, skipping blank module
     * paths. A dotted artifactId is rebuilt as nested folders: for zope.interface with module path
     * /site/zope, every occurrence of zope in the path is removed, giving /site/, and
     * zope/interface is appended, so the key is /site/zope/interface. Other artifacts use the
     * module path made absolute.
     */
    @Override
    protected final Map<Path, String> collectPaths(Collection<DependencyInfo> dependencies) {
        Map<Path, String> pathSha1 = new HashMap<>();
        dependencies.stream().forEach(dependencyInfo -> {
            dependencyInfo.getDependencyModulesToPaths().entrySet().forEach(dependencyModule -> {
                Path modulePackagePath;
                // This if has no braces and guards the whole if-else below it.
                if (StringUtils.isNotBlank(dependencyModule.getValue()))
                    if (dependencyInfo.getArtifactId().contains(".")) {
                        String firstPackage = dependencyInfo.getArtifactId().split("\\.")[0];
                        modulePackagePath = Paths.get(
                                Paths.get(dependencyModule.getValue())
                                        .toAbsolutePath()
                                        .toFile().toString()
                                        .replace(firstPackage, ""),
                                dependencyInfo.getArtifactId().replace(".", File.separator));
                        pathSha1.put(modulePackagePath, dependencyInfo.getSha1());
                    } else {
                        modulePackagePath = Paths.get(dependencyModule.getValue()).toAbsolutePath();
                        pathSha1.put(modulePackagePath, dependencyInfo.getSha1());
                    }
            });
        });
        return pathSha1;
    }

    @Override
    public final Map<PathNameKey, Set<String>> buildGraph(DotGraphStore graphStore, String inputPath, Map<Path, String> librariesPath) {
        ReflectionEntryResolver reflectionEntryResolver = new ReflectionEntryResolver();
        Map<PathNameKey, Set<String>> dots = reflectionEntryResolver.resolve(inputPath, graphStore, librariesPath);
        return dots;
    }

    /**
     * Turns each element into a .py file name. Elements rewritten by collectBadElements look like
     * /root/pkg/mod.py@Cls&fn*pkg/mod/Cls: the text before the last @ is the located file, and the
     * text after the last * is the qualifier. The qualifier loses one trailing segment at a time
     * until the file ends with it plus .py, so pkg/mod/Cls becomes pkg/mod and the name added is
     * pkg/mod.py. An element without @ is used whole with .py appended.
     */
    @Override
    protected final Set<String> getClassNames(AnalysisLibVulnerableElement analysisLibVulnerableElement) {
        Set<String> fileNames = new HashSet<>();
        analysisLibVulnerableElement.getElements().forEach(vulnerableElement -> {
            String elementName = vulnerableElement.getElement();
            String elementPackage = null;
            if (elementName.contains("@")) {
                elementPackage = elementName.substring(0, elementName.lastIndexOf("@"));
            }
            if (elementName.contains("*")) {
                elementName = elementName.substring(elementName.lastIndexOf("*") + 1);
            }
            if (StringUtils.isNotBlank(elementPackage)) {
                // If no shorter form matches, getParent eventually returns null, and isNotBlank on
                // null ends the loop.
                while (StringUtils.isNotBlank(elementName) &&
                        !elementPackage.endsWith(elementName + ".py")) {
                    elementName = new File(elementName).getParent();
                }
            }
            fileNames.add(elementName + ".py");
        });
        return fileNames;
    }

    /**
     * Copies library elements whose sha1 is a key of utils.mapBySha1(dependencies), keeping only
     * those elements whose name before the first @ is in fileNames. A library with no kept
     * elements is dropped, and a path key is created only when its first kept library arrives.
     */
    @Override
    public final AnalysisVulnerabilityElements filterElements(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements analysisVulnerabilityElements, Collection<String> fileNames) {
        Map<String, String> fileHashes = utils.mapBySha1(dependencies);
        AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();
        for (String path : analysisVulnerabilityElements.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement analysisLibVulnerableElement : analysisVulnerabilityElements.getSha1ToElements().get(path)) {
                if (fileHashes.containsKey(analysisLibVulnerableElement.getSha1())) {
                    AnalysisLibVulnerableElement filtered
                            = new AnalysisLibVulnerableElement(analysisLibVulnerableElement.getSha1(), analysisLibVulnerableElement.getArtifactId());
                    filtered.setVulnerability(analysisLibVulnerableElement.getVulnerability());
                    for (VulnerableElement element : analysisLibVulnerableElement.getElements()) {
                        String elementName = element.getElement();
                        // Unlike getClassNames, this cuts at the first @, which for rewritten
                        // elements leaves the located file path.
                        if (elementName.contains("@")) {
                            elementName = elementName.split("@")[0];
                        }
                        if (fileNames.contains(elementName)) {
                            filtered.addElement(element);
                        }
                    }
                    if (filtered.getElements().size() > 0) {
                        if (!result.getSha1ToElements().containsKey(path)) {
                            result.getSha1ToElements().put(path, new HashSet<>());
                        }
                        result.getSha1ToElements().get(path).add(filtered);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final Pair<Path, Boolean> prepareSources(String dotFileName, Map<Path, String> sourcePaths, NameSet nameSet) {
        return new Pair<>(Paths.get(dotFileName), false);
    }

    @Override
    public final void processArchive(AnalysisVulnerabilityElements analysisVulnerabilityElements, Path inputPath, String sourceRoot, Collection<String> extractedDotFiles) {
        entryFilter = new AcceptAllFilter();
    }

    /**
     * A key that is itself a .py file stands for just that file. Otherwise each dot string is
     * resolved with the key path as library root and kept only if the resulting file exists, so
     * dots that cannot be resolved are dropped without notice.
     */
    private static Set<String> resolveFiles(PathNameKey pathNameKey, Set<String> dots) {
        Set<String> result = new HashSet<>();
        if (pathNameKey.path.toString().endsWith(".py")) {
            result.add(pathNameKey.path.toString());
            return result;
        }
        Path libRoot = pathNameKey.path;
        for (String dot : dots) {
            File resolvedFile = resolveFile(libRoot, dot);
            if (resolvedFile.exists()) {
                result.add(resolvedFile.toString());
            }
        }
        return result;
    }

    /**
     * Uses the string as a path if it exists; otherwise tries ever shorter suffixes of it under
     * libRoot, longest first. For /a/site/pkg/mod.py the split gives an empty part, then a, site,
     * pkg and mod.py, so it tries libRoot//a/site/pkg/mod.py, libRoot/a/site/pkg/mod.py,
     * libRoot/site/pkg/mod.py and so on down to libRoot/mod.py. If none exists, the original
     * missing file is returned.
     */
    private static File resolveFile(Path libRoot, String dot) {
        File file = new File(dot);
        if (!file.exists()) {
            // The separator is escaped for the regex because on Windows it is a backslash.
            String[] stringsSplit = dot.split("\\" + File.separator);
            for (int i = 0; i < stringsSplit.length; i++) {
                String testFilePart = StringUtils.join(stringsSplit, File.separator, i, stringsSplit.length);
                File testFile = new File(libRoot.toString() + File.separator + testFilePart);
                if (testFile.exists()) {
                    file = testFile;
                    break;
                }
            }
        }
        return file;
    }

    /**
     * Collects paths from every call-graph type to matched vulnerable nodes and emits one trace
     * per path. Each trace is written from the path's last node back to its first. A node's line
     * is that of its call site targeting the node after it on the path; the last node uses its own
     * position, and -1 means no position was found. Nodes whose file lies under the analysed
     * folder are marked APPLICATION, and all others EXTENSION.
     */
    private GlobalVulnerabilityAnalysisResult buildTraceResult(Set<ARType> callGraph, AnalysisLibVulnerableElement vulnerableElement, LoggerQueueSingleton loggerQueue) {
        // Set-valued multimap: a key can collect one set of paths for each start type that reached
        // it, and equal sets collapse.
        Multimap<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> traces =
                Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);
        for (ARType target : callGraph) {
            collectTraces(target, vulnerableElement, traces);
        }
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        for (Pair<String, AnalysisLibVulnerableElement> key : traces.keySet()) {
            AnalysisLibVulnerableElement el = key.second;
            String elementKey = key.first;
            // Only the first set stored under a key is used. collectTraces puts one set per key for
            // each target, so sets from other targets for the same key are ignored.
            Set<List<ARType>> list = traces.get(key).iterator().next();
            AnalysisVulnerableElement element = new AnalysisVulnerableElement(elementKey);
            for (List<ARType> typeList : list) {
                AnalysisVulnerabilityTrace vulnerabilityTrace = new AnalysisVulnerabilityTrace(el.getVulnerability());
                for (int j = typeList.size() - 1; j >= 0; j--) {
                    ARType current = typeList.get(j);
                    Position currentPos = current.getPosition();
                    Position prevPos = null;
                    ARType previous = null;
                    if (j < typeList.size() - 1) {
                        previous = typeList.get(j + 1);
                    }
                    if (previous != null) {
                        CallSites currentCallSites = current.getCallSites();
                        // The first call site whose target set contains the next node wins; if
                        // several do, set iteration order decides.
                        for (ARInvocation arInvocation : current.getCallSites().getCallsites().keySet()) {
                            Set<ARType> types = currentCallSites.getCallsites().get(arInvocation);
                            if (types.contains(previous)) {
                                prevPos = arInvocation.getPosition();
                                break;
                            }
                        }
                    } else {
                        prevPos = currentPos;
                    }
                    int line = -1;
                    if (prevPos != null) {
                        line = prevPos.getLine();
                    }
                    String type = "APPLICATION";
                    // The analysed path is reduced to a folder, its parent when it is a file.
                    File root = new File(analysisPath);
                    if (!(root.isDirectory())) {
                        root = root.getParentFile();
                    }
                    if (!isTypeInFolder(current, root)) {
                        type = "EXTENSION";
                    }
                    vulnerabilityTrace.add(new AnalysisCodeInvocation(type, current.getName(), current.getARFile().getName(), line));
                }
                element.getVulnerableTraces().add(vulnerabilityTrace);
            }
            // Elements are grouped in the result by the library sha1.
            result.add(el.getSha1(), element);
        }
        loggerQueue.infoWithDebug(":paths " + new Gson().toJson(result), GlobalVulnerabilityAnalysisResult.class);
        return result;
    }

    /**
     * Relativizes the type's file against root; for a file under root this yields a relative path
     * that exists once joined back to root. For a file outside root, URI.relativize returns the
     * file URI unchanged, so the joined name normally does not exist and the answer is false. Any
     * exception also gives false.
     */
    private static boolean isTypeInFolder(ARType current, File root) {
        try {
            File relativeFile = new File(root + File.separator + root.toURI().relativize((new File(current.getARFile().getFilepath())).toURI()).toString());
            return relativeFile.exists();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public final boolean acceptsFile(File file) {
        return isRequirementsFile(file) || Paths.get(file.getPath(), ".py").toFile().exists();
    }

    @Override
    protected final boolean validateDependency(AnalysisVulnerabilityElements vulnerabilityElements, String sha1, DependencyInfo dependencyInfo) {
        boolean isValid = super.validateDependency(vulnerabilityElements, sha1, dependencyInfo);
        List<String> modulesToRemove = new LinkedList<>();
        if (dependencyInfo.getDependencyModulesToPaths().isEmpty()) {
            logger.error(MessageCode.EUA010, "(artifactId:" + dependencyInfo.getArtifactId() + " no module paths)", dependencyInfo.getSha1(), PythonAnalyzer.class);
        } else {
            for (Map.Entry<String, String> entry : dependencyInfo.getDependencyModulesToPaths().entrySet()) {
                if (StringUtils.isBlank(entry.getValue())) {
                    modulesToRemove.add(entry.getKey());
                    logger.error(MessageCode.EUA010, "(artifactId:" + dependencyInfo.getArtifactId() + ", module: " + entry.getKey() + ")", dependencyInfo.getSha1(), PythonAnalyzer.class);
                }
            }
            modulesToRemove.forEach(dependencyInfo.getDependencyModulesToPaths()::remove);
        }
        return isValid;
    }

    @Override
    protected final Path resolvePath(Path path) {
        return path.toFile().getParentFile().toPath();
    }

    @Override
    protected final TimeoutConfig getAnalysisConfig() {
        // Assumes the configured timeout settings are a TimeoutConfig; any other type fails the
        // cast.
        return (TimeoutConfig) this.config.getTimeoutSettings();
    }

    private static boolean isRequirementsFile(File file) {
        // Any directory qualifies, and so does any file whose name ends with requirements.txt,
        // such as dev-requirements.txt.
        return file.getName().endsWith("requirements.txt") || file.isDirectory();
    }

    private static boolean isWindows() {
        // Windows is detected by os.name containing win, compared in lower case.
        return (System.getProperty("os.name").toLowerCase().contains("win"));
    }

    // Python and pip commands, each picked from its two candidate names
    private static Pair<String, String> pythonCommands() {
        String python = CommandSelector.select("python", "python3");
        String pip = CommandSelector.select("pip", "pip3");
        return new Pair<>(python, pip);
    }

    /**
     * For one start type, finds a path to a node matching each vulnerable element and adds it to
     * traces. All types reachable from target are gathered first; each element's matcher is tested
     * against them, and each matcher with a hit gets one path search from target. The key is built
     * from the matcher's flags: the file name of its path, then .name if its type was found and
     * :member if its member was, for example mod.py.Cls:fn.
     */
    private static void collectTraces(ARType target, AnalysisLibVulnerableElement vulnerableElement, Multimap<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> traces) {
        Set<ARType> reachable = new HashSet<>();
        collectTypes(target, reachable);
        // Pairs record which matcher hit which type; only the matcher is used below, since the
        // path search starts again from target.
        Set<Pair<ARType, Pair<TargetMatcher, AnalysisLibVulnerableElement>>> matchedTypes = new HashSet<>();
        Map<Pair<String, AnalysisLibVulnerableElement>, Set<List<ARType>>> traceResults = new HashMap<>();
        for (VulnerableElement element : vulnerableElement.getElements()) {
            TargetMatcher matcher = new TargetMatcher(element);
            for (ARType arType : reachable) {
                if (!matcher.matches(arType)) {
                    continue;
                }
                matchedTypes.add(new Pair<>(arType, new Pair<>(matcher, vulnerableElement)));
            }
        }
        // A matcher that hits several types triggers just one search, because the search accepts
        // any node the matcher matches rather than a specific one.
        Set<TargetMatcher> seen = new HashSet<>();
        for (Pair<ARType, Pair<TargetMatcher, AnalysisLibVulnerableElement>> match : matchedTypes) {
            if (seen.contains(match.second.first)) {
                continue;
            }
            TargetMatcher matcher = match.second.first;
            seen.add(matcher);
            AnalysisLibVulnerableElement matchedElement = match.second.second;
            GraphPathFinder<ARType> pathFinder = new GraphPathFinder<>(ARType::getTargets);
            pathFinder.nodeMatcher = (node, end) -> matcher.matches(node);
            // The end argument is null because the node matcher ignores it and tests only the
            // matcher.
            List<ARType> path = pathFinder.findPath(target, null);
            if (path == null) {
                // Not a call path
                continue;
            }
            List<ARType> arTypes = new LinkedList<>();
            arTypes.addAll(path);
            Pair<String, AnalysisLibVulnerableElement> key;
            StringBuilder result = new StringBuilder();
            if (matcher.found) {
                result.append(new File(new File(matcher.path).getName()));
            }
            if (matcher.typeFound) {
                result.append("." + matcher.name);
            }
            if (matcher.memberFound) {
                result.append(":" + matcher.member);
            }

            key = new Pair<>(result.toString(), matchedElement);
            if (!traceResults.containsKey(key)) {
                traceResults.put(key, new HashSet<>());
            }
            traceResults.get(key).add(arTypes);
        }
        // Only keys that received at least one path are added to traces.
        for (Pair<String, AnalysisLibVulnerableElement> key : traceResults.keySet()) {
            traces.put(key, traceResults.get(key));
        }
    }

    /**
     * Depth-first collection of every type reachable through getTargets, type itself included; the
     * visited check before recursing stops cycles from looping. Recursion depth grows with the
     * longest chain of unvisited targets.
     */
    private static void collectTypes(ARType type, Set<ARType> landingTypes) {
        landingTypes.add(type);
        for (ARType target : type.getTargets()) {
            if (!landingTypes.contains(target)) {
                collectTypes(target, landingTypes);
            }
        }
    }

    /**
     * Parses the entry file named by packageToFile and runs type analysis once for each set of
     * rough-path files, each run seeded with the entry file and its declared types. The first
     * segment of packageToFile is dropped and the rest is resolved under the analysed folder:
     * myproj/pkg/app.py becomes root/pkg/app.py, and a name with no separator is used whole.
     * Failures during analysis are rethrown as AnalysisException carrying the original class and
     * message.
     */
    private Set<ARType> buildTypeGraph(String packageToFile, Set<Set<String>> filesOnRoughAnalysisPath) throws IOException, AnalysisException, FileLoadException {
        int packageToProjectDir = packageToFile.indexOf(File.separator);
        String path = packageToFile.substring(packageToProjectDir + 1);
        File sourceRootDir = new File(analysisPath);
        if (sourceRootDir.isFile()) sourceRootDir = sourceRootDir.getParentFile();
        String absolutePath = Paths.get(sourceRootDir.getCanonicalPath(), path).toAbsolutePath().toString();
        // Parsing needs importsFile and extractedDir, which analyzeWithClasspath sets.
        ARFile project = this.pythonParser.parseFile(absolutePath, importsFile, extractedDir.toFile());
        Set<ARType> declaredTypes = collectDeclaredTypes(project);
        try {
            Consumer<String> log = x -> LoggerQueueSingleton.getInstance().error(x);
            for (Set<String> pathSet : filesOnRoughAnalysisPath) {
                FileTypeFilter targetSelector = createTargetSelector(pathSet);
                TypeAnalysisRunner typeAnalysisRunner = new TypeAnalysisRunner(Language.Python, new File(importsFile).getAbsolutePath(), targetSelector, log, pythonParser);
                Map<ARFile, Set<ARType>> typeGraph = new HashMap<>();
                // Each run gets a fresh seed map with its own copy of the declared types.
                typeGraph.put(project, new HashSet<>(declaredTypes));
                typeAnalysisRunner.analyze(typeGraph, timestampTracker);

            }
        } catch (Exception e) {
            throw new AnalysisException("Failed to construct callGraph. Type:" + e.getClass() + ". Message: " + e.getMessage());
        }

        // The returned set is the declared types plus the file node itself.
        Set<ARType> activeTypes = new HashSet<>(declaredTypes);
        activeTypes.add(project);
        return activeTypes;
    }

    /**
     * Breadth-first walk over declarations starting at the file. Classes and files are walked
     * through but not collected, so only other declared types end up in the set. The shared
     * timestamp map is emptied here, so each entry file starts with none.
     */
    private Set<ARType> collectDeclaredTypes(ARFile entry) {
        ArrayDeque<ARType> superTypes = Queues.newArrayDeque();
        superTypes.add(entry);
        Set<ARType> declaredTypes = new HashSet<>();
        this.timestampTracker.timestamps.clear();
        while (!superTypes.isEmpty()) {
            ARType next = superTypes.poll();
            if (!(next instanceof ARClass) && !(next instanceof ARFile)) {
                declaredTypes.add(next);
            }
            superTypes.addAll(next.getDeclarations());
        }
        return declaredTypes;
    }

    /**
     * Builds a filter from two predicates. A file passes the first when its path contains any of
     * the given rough-path strings, and also when that test throws; it passes the second when it
     * is one of vulnerableFiles. The logging is wrapped so that a failure to serialise or log
     * cannot stop the filter from being built.
     */
    private FileTypeFilter createTargetSelector(Set<String> filesOnRoughAnalysisPath) {
        try {
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector filesOnRoughAnalysisPath: " + new Gson().toJson(filesOnRoughAnalysisPath), PythonAnalyzer.class);
            logger.safeLogInfo("CanLeadToVulnerabilityTargetsSelector vulnerableFiles: " + this.vulnerableFiles.toString(), PythonAnalyzer.class);
        } catch (Throwable e) {

        }
        return new FileTypeFilter(
                file -> {
                    try {
                        // Matching is by substring, so pkg/mod matches both /x/pkg/mod.py and
                        // /x/pkg/module.py.
                        return filesOnRoughAnalysisPath.stream().anyMatch(x -> file.getPath().contains(x));
                    } catch (Exception e) {
                        return true;
                    }
                },
                file -> this.vulnerableFiles.contains(file)
        );
    }

    @Override
    protected final GraphPathFinder<String> createTraceGraph() {
        GraphPathFinder<String> matcher = new GraphPathFinder<>(dependencyGraph::get);
        matcher.nodeMatcher = (vuln, entryPath) -> entryPath.endsWith(vuln);
        return matcher;
    }

    /**
     * For each library element with a known source folder, locates every vulnerable element in the
     * library sources, rewrites it as file@type&member*qualifier and adds the file to
     * vulnerableFiles. Three lookups are tried: the element as given, then without a leading src
     * or lib part, then without a leading part that the source folder's path ends with. An element
     * is bad when its file is not found or a requested type or member is missing; it gets status
     * NO_ELEMENTS_IN_DATABASE and a BadElement noting any syntax error or parse failure.
     */
    private List<BadElement> collectBadElements(AnalysisVulnerabilityElements vulnerabilityElements, Map<Path, String> hashes) {
        List<BadElement> badElements = new ArrayList<>();

        for (Collection<AnalysisLibVulnerableElement> analysisLibVulnerableElementCollection : vulnerabilityElements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement element : analysisLibVulnerableElementCollection) {
                String sha1 = element.getSha1();
                Path sourceRoot = findLibraryPath(element, hashes);
                // Libraries whose sha1 matches no path are skipped; findLibraryPath has already
                // marked them FAILURE.
                if (sourceRoot == null) {
                    continue;
                }
                for (VulnerableElement vuln : element.getElements()) {
                    Set<Pair<String, String>> matched = new HashSet<>();
                    String vulnerableElement = vuln.getElement();
                    TargetMatcher target = resolveElement(vulnerableElement, sourceRoot);
                    if (!target.found && StringUtils.isNotBlank(vulnerableElement)) {
                        String[] parts = splitQualifier(vulnerableElement);
                        String potentialSrcFolder = parts[0];
                        if (sourceDirNames.contains(potentialSrcFolder.toLowerCase())) {
                            vulnerableElement = parts[1];
                            target = resolveElement(vulnerableElement, sourceRoot);
                        }
                        if (!target.found) {
                            String qual = "";
                            String[] parts1 = splitQualifier(vulnerableElement);
                            // Example: with source folder /site/requests and element
                            // requests.api.get, the leading requests is dropped and api.get is
                            // looked up, while the qualifier keeps the full requests/api/get form.
                            if (parts1.length == 2) {
                                String firstPart = parts1[0];
                                if (sourceRoot.toString().endsWith(firstPart)) {
                                    qual = parts1[1];
                                }
                            }
                            if (!Strings.isNullOrEmpty(qual)) {
                                target = resolveElement(qual, sourceRoot);
                                // Overrides the qualifier resolveElement set, so it still names
                                // the full element path.
                                target.qualifier = toFilePath(vulnerableElement);
                            }

                        }
                    }
                    if (target.found) {
                        // Example: /site/pkg/mod.py@Cls&fn*pkg/mod/Cls; a type or member that was
                        // not found is left out, but the @ and * are always present.
                        StringBuilder foundElement = new StringBuilder(target.path + "@");
                        if (target.typeFound) {
                            foundElement.append(target.name);
                        }
                        if (target.memberFound) {
                            foundElement.append("&" + target.member);
                        }
                        foundElement.append("*" + target.qualifier);
                        matched.add(new Pair<>(vuln.getElement(), foundElement.toString()));
                        // The file is the text before the first @, which is the located .py path.
                        String file = foundElement.substring(0, foundElement.indexOf("@"));
                        this.vulnerableFiles.add(new File(file));
                    }
                    ElementMatcher.replaceElements(element, matched);
                    // An element also counts as bad when it names a type or member the parsed file
                    // does not expose, even though its file was found.
                    if (!target.found || ((!StringUtils.isBlank(target.member) && !target.memberFound) || (!StringUtils.isBlank(target.name) && !target.typeFound))) {
                        String vulnerabilityId = element.getVulnerability();
                        super.getVulnerabilityStatuses().putIfAbsent(sha1, new HashMap<>());
                        super.getVulnerabilityStatuses().get(sha1).put(vulnerabilityId, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                        badElements.add(new BadElement(
                                vuln,
                                element.getArtifactId(),
                                element.getVulnerability(),
                                element.getSha1(),
                                target.syntaxError,
                                target.parseFailed
                        ));
                        if (target.errorMessage == null) {
                            logger.safeLogInfo(String.format(
                                    "Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s]",
                                    vuln.getElement(),
                                    vulnerabilityId,
                                    sha1,
                                    sourceRoot
                            ), PythonAnalyzer.class);
                        } else {
                            logger.safeLogInfo(String.format(
                                    "Couldn't find element %s of %s in its library source files [sha1: %s, library source files: %s] due to error in %s",
                                    vuln.getElement(),
                                    vulnerabilityId,
                                    sha1,
                                    sourceRoot,
                                    target.errorMessage
                            ), PythonAnalyzer.class);
                        }

                    }
                }
            }
        }
        return badElements;
    }

    /**
     * Returns a library path whose sha1 matches, ignoring case; with several matches, map
     * iteration order decides which one. With none, the library's vulnerability is marked FAILURE
     * and null is returned.
     */
    private Path findLibraryPath(AnalysisLibVulnerableElement analysisLibVulnerableElement, Map<Path, String> hashes) {
        String sha1 = analysisLibVulnerableElement.getSha1();
        for (Map.Entry<Path, String> sources : hashes.entrySet()) {
            if (sources.getValue().equalsIgnoreCase(sha1)) {
                return sources.getKey();
            }
        }
        String elementSha1 = analysisLibVulnerableElement.getSha1();
        String vulnerabilityId = analysisLibVulnerableElement.getVulnerability();
        Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses = super.getVulnerabilityStatuses();
        statuses.putIfAbsent(elementSha1, new HashMap<>());
        statuses.get(elementSha1).put(vulnerabilityId, VulnerabilityAnalysisResult.Status.FAILURE);
        logger.warn(
                "Failed to locate library source files for elements of " + analysisLibVulnerableElement.getVulnerability() + ". Artifact: " + analysisLibVulnerableElement.getArtifactId() +
                        ", Artifact SHA1: " + sha1);
        return null;
    }

    /**
     * Splits at the first dot only: src.pkg.mod gives src and pkg.mod, and a name without a dot
     * gives one part.
     */
    private static String[] splitQualifier(String vulnerableElement) {
        return vulnerableElement.split("\\.", 2);
    }

    /**
     * Locates the .py file for a dotted element and reports which of its type and member the
     * parsed file exposes. The element becomes a relative path, with a :member suffix kept aside
     * as member: pkg.mod.Cls:fn gives pkg/mod/Cls and member fn. The full path is tried as a file
     * first, then the path without its last segment, with that segment as the type name:
     * pkg/mod/Cls.py, then pkg/mod.py with type Cls. If rootSource is a file, it is parsed
     * directly.
     */
    private TargetMatcher resolveElement(String vulnerableElement, Path rootSource) {
        TargetMatcher target = new TargetMatcher();
        if (vulnerableElement.contains(":")) {
            target.member = vulnerableElement.split(":")[1];
        }
        String partialPath = toFilePath(vulnerableElement);
        // name is reset to an empty string just below, so a file found for the full path is looked
        // up with no type name.
        target.name = partialPath;
        AnalyzerConfigs parser = AnalyzerConfigs.getParser(Language.Python);

        // slashIndex advances to the next separator after each attempt. The loop ends when none is
        // left, a file has parsed, or the path is blank. Because path and name are always cut at
        // the last separator, at most two distinct candidates are tried.
        int slashIndex = 0;
        target.path = partialPath;
        target.name = "";
        ARFile entry = null;
        do {
            if (StringUtils.isNotBlank(target.path)) {
                Path pt = rootSource.toFile().isFile() ? rootSource : Paths.get(rootSource.toString(), target.path + ".py");
                if (Files.exists(pt)) {
                    target.path = pt.toString();
                    try {
                        entry = parser.parseFile(target.path, importsFile, extractedDir.toFile());
                    } catch (SyntaxErrorException syntaxError) {
                        target.errorMessage = syntaxError.getCause().toString();
                        target.syntaxError = true;
                        logger.error(MessageCode.EUA270, "",
                                String.format("Syntax error - potential usage of python 2 usage, file %s", syntaxError.getMessage()), PythonAnalyzer.class);
                    } catch (Exception e) {
                        target.parseFailed = true;
                        // A failure without a cause, such as a FileLoadException, is reported itself.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        target.errorMessage = cause.toString();
                        logger.error("File parse failed. Cause:\n" + cause.toString());
                    }
                    // The qualifier is the element's full relative path, set only once a file has
                    // parsed.
                    if (entry != null) {
                        target.qualifier = partialPath;
                    }
                }
                slashIndex = partialPath.indexOf(File.separator, slashIndex + 1);
            }
            if (entry == null && slashIndex >= 0) {
                target.path = partialPath.substring(0, partialPath.lastIndexOf(File.separator));
                target.name = partialPath.substring(partialPath.lastIndexOf(File.separator) + 1);
            }
        } while (StringUtils.isNotBlank(target.path) && entry == null && slashIndex != -1);
        // With a type found, the member is looked up inside it; otherwise the member is looked up
        // at file level and typeFound stays false.
        if (entry != null) {
            target.found = true;
            ARType type = entry.getAccessibleType(target.name);
            if (type != null) {
                target.typeFound = true;
                ARType member = type.getAccessibleType(target.member);
                if (member != null) {
                    target.memberFound = true;
                }
            } else {
                ARType member = entry.getAccessibleType(target.member);
                target.typeFound = false;
                if (member != null) {
                    target.memberFound = true;
                }
            }
        }
        return target;
    }

    /**
     * Drops a :member suffix and turns dots into separators: pkg.mod.Cls:fn becomes pkg/mod/Cls.
     */
    private static String toFilePath(String vulnerableElement) {
        if (vulnerableElement.contains(":")) {
            vulnerableElement = vulnerableElement.split(":")[0];
        }
        return vulnerableElement.replace(".", File.separator);
    }

    /**
     * Analyses one entry for one library element: builds the type graph for the entry's rough-path
     * groups and collects traces to the element. Returns the merged trace result with a flag that
     * is true when any collected map has an entry. An entry with no groups in entryGroups, or with
     * an empty graph, adds nothing and yields false.
     */
    @Override
    protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement analysisLibVulnerableElement, int totalDependencies, float processed, String entryString) throws IOException, AnalysisException, FileLoadException {
        GlobalVulnerabilityAnalysisResult entryResult = new GlobalVulnerabilityAnalysisResult();
        // Progress is processed divided by totalDependencies as a percentage, in float arithmetic:
        // 3 of 12 gives 25.0.
        progressListener.updateWithPercent(config.forceRegenerate,
                ((processed / totalDependencies) * 100.0), 5);

        // Only the single entry is processed, so the loop below runs once.
        Set<String> setOfEntryClass = Collections.singleton(entryString);
        Collection<Map<String, Collection<AnalysisVulnerableElement>>> allPaths = new HashSet<>();
        logger.safeLogInfo(setOfEntryClass, ":try to build callGraph for setOfEntryClass:", PythonAnalyzer.class);
        for (String packageToFile : setOfEntryClass) {
            final Set<Set<String>> filesOnRoughAnalysisPath = this.entryGroups.get(packageToFile);
            if (filesOnRoughAnalysisPath != null) {
                // The assert runs only with assertions enabled; an empty group set would just run
                // no type analysis.
                assert !filesOnRoughAnalysisPath.isEmpty();
                Set<ARType> callGraph = buildTypeGraph(packageToFile, filesOnRoughAnalysisPath);
                if (!callGraph.isEmpty()) {
                    logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:", PythonAnalyzer.class);
                    GlobalVulnerabilityAnalysisResult paths = buildTraceResult(callGraph, analysisLibVulnerableElement, logger);
                    allPaths.add(paths.getVulnerableElements());
                }
            }
        }

        boolean success = false;
        for (Map<String, Collection<AnalysisVulnerableElement>> path : allPaths) {
            entryResult.append(path);
            // The size of values() equals the map size, so any non-empty map marks success.
            if (path.values().size() > 0) {
                success = true;
            }
        }
        return new Pair<>(entryResult, success);
    }

    /**
     * Finds call chains from the last entry of traces to any of vulnerabilityReferences over the
     * relations graph, adding each chain to results as a set of names. Cycles are collapsed first:
     * the strongly connected groups and their condensation are computed, and each group is
     * represented by one of its members. The search runs over representatives, then expandGroups
     * adds names from index.backward. traces must not be empty.
     */
    @Override
    public final void walkCallChains(List<String> traces,
                           Map<String, Set<String>> relations,
                           Set<String> vulnerabilityReferences,
                           Set<Set<String>> results,
                           Set<String> seen) {
        DefaultDirectedGraph<String, DefaultEdge> g = new DefaultDirectedGraph<>(DefaultEdge.class);
        // Every key and every related name becomes a vertex, so names that appear only as targets
        // are included.
        for (Map.Entry<String, Set<String>> relation : relations.entrySet()) {
            String outer = relation.getKey();
            Set<String> inner = relation.getValue();
            g.addVertex(outer);
            for (String inn : inner) {
                g.addVertex(inn);
                g.addEdge(outer, inn);
            }
        }

        Graph<Graph<String, DefaultEdge>, DefaultEdge> condensation = new KosarajuStrongConnectivityInspector<>(g).getCondensation();
        Map<String, String> indexLookup = new HashMap<>();
        Map<String, Set<String>> indexResolve = new HashMap<>();
        Map<Graph<String, DefaultEdge>, String> reverseLookup = new HashMap<>();
        for (Graph<String, DefaultEdge> group : condensation.vertexSet()) {
            Set<String> values = group.vertexSet();
            // The representative is whichever vertex the group's set yields first; every member
            // maps to it in indexLookup, and the representative maps to the whole group in
            // indexResolve.
            String key = values.iterator().next();
            for (String value : values) {
                indexLookup.put(value, key);
                indexResolve.put(key, values);
            }
            reverseLookup.put(group, key);
        }

        Map<String, Set<String>> flattened = new HashMap<>();
        for (Graph<String, DefaultEdge> group : condensation.vertexSet()) {
            // Each group's names, collected by ReferenceIndex from the condensation, are stored
            // under its representative.
            Set<String> names = ReferenceIndex.collectNames(group, condensation, reverseLookup);
            flattened.put(reverseLookup.get(group), names);
        }

        ReferenceIndex index = new ReferenceIndex(flattened, indexLookup, indexResolve);

        // The search starts from the representative of the last traced invocation, and targets are
        // mapped to representatives too, so a target inside a cycle is reached through its group.
        String vulnerableInvocation = traces.get(traces.size() - 1);
        List<String> prototype = Lists.newArrayList(index.lookup(vulnerableInvocation));
        searchPaths(prototype, index.forward, vulnerabilityReferences.stream().map(index::lookup).collect(Collectors.toSet()), results, seen);
        expandGroups(results, index);
    }

    /**
     * Adds to each result, in place, every name that index.backward lists for the names it already
     * holds.
     */
    private static void expandGroups(Set<Set<String>> results, ReferenceIndex index) {
        for (Set<String> result : results) {
            Set<String> collect = result.stream().flatMap(i -> index.backward.get(i).stream()).collect(Collectors.toSet());
            result.addAll(collect);
        }
    }

    /**
     * Depth-first search that extends current by one related name at a time and records a copy
     * whenever its last name is a target. seen is never cleared, so a non-target name, including
     * any the caller already put in seen, is expanded at most once; targets can be entered again.
     * When a seen name lies on a recorded path, the current path is merged into the first result
     * instead of being explored again.
     */
    private void searchPaths(List<String> current, Map<String, Set<String>> relations, Set<String> vulnerabilityInvocations, Set<Set<String>> results, Set<String> seen) {
        String vulnerabilityInvocation = current.get(current.size() - 1);
        seen.add(vulnerabilityInvocation);
        if (vulnerabilityInvocations.contains(vulnerabilityInvocation)) {
            results.add(Sets.newHashSet(current));
        }
        if (relations.containsKey(vulnerabilityInvocation)) {
            for (String target : relations.get(vulnerabilityInvocation)) {
                if (seen.contains(target)) {
                    // Example with A→B, A→C, C→B, B→V and target V, visiting B before C: A, B, V
                    // records {A,B,V}; then C reaches the seen B, which lies in that result, so A
                    // and C are added, giving {A,B,C,V}.
                    boolean withinAnotherPath = results.stream().anyMatch(r -> r.contains(target));
                    // A visited target that lies on a found path: merge the current path into the first result
                    if (withinAnotherPath && !vulnerabilityInvocations.contains(target)) {
                        for (Set<String> existing : results) {
                            existing.addAll(current);
                            break;
                        }
                        continue;
                    }
                }

                final boolean seenInPath = seen.contains(target);
                if (seenInPath && !vulnerabilityInvocations.contains(target))
                    continue;
                // current is shared and mutated: the target is appended for the recursive call and
                // removed afterwards, which restores the path for the next sibling.
                current.add(target);
                searchPaths(current, relations, vulnerabilityInvocations, results, seen);
                current.remove(target);
            }
        }
    }
}
