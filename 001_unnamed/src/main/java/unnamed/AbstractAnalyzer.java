/*
 * Runs a reachability analysis over an application and its dependencies to find which vulnerable
 * library classes are reached from application entry classes. analyze is a fixed pipeline.
 * Subclasses prepare the sources, list reached and entry classes, build call graphs and write
 * results. This class filters dependencies, writes JSON snapshots to the output directory,
 * searches entry classes per vulnerable element with VulnerableEntryFinder, and runs call graph
 * builds under time limits. Finder results build up in shared fields (dependencyGraph, classToJar,
 * entryGroups) that trace building reads later, so traces can only be found after the entry search
 * step.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Subclasses supply paths, source preparation, entry class collection, call graph building and
 * result writing; analyze is final, so the step order below is the same for all of them.
 */
public abstract class AbstractAnalyzer extends AbstractVulnerabilityAnalysis implements VulnerabilityReporter {
    protected LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Passed as the path validator to every GraphPathFinder built in createTraceGraph; it is not
     * assigned in this class.
     */
    protected TriPredicate resolver;

    /**
     * Taken from prepareSources; when true, the resolved analysis directory is deleted at the end
     * of analyze.
     */
    private boolean deleteTempFiles;
    protected DotGraphStore analysisCache;
    /**
     * Handed unchanged to each VulnerableEntryFinder search; it is not assigned in this class.
     */
    protected AcceptAllFilter entryFilter;
    /**
     * Maps an entry class to groups of class names, where each group is one walk's chain nodes
     * toward vulnerable classes plus the entry itself; filled by recordEntryClasses and never
     * cleared here.
     */
    protected Map<String, Set<Set<String>>> entryGroups;
    /**
     * Keys of lib and vulnerability, and of path plus element and names, already searched; created
     * anew at the start of each analyze call, so analyzeSha1Elements needs analyze to have run
     * first.
     */
    private Set<String> analyzedKeys;
    /**
     * Keys of searches that finished without error; created once in the constructor and kept
     * across analyze calls, so a repeat call on the same instance skips searches already done for
     * the same archive path, names, artifact and vulnerability.
     */
    private Set<String> processedKeys;
    /**
     * Maps a class to the classes it leads to, merged from every finder's visited map;
     * createTraceGraph reads it to find trace paths.
     */
    Map<String, Set<String>> dependencyGraph;
    /**
     * Maps a class name to the archive it came from, used as the first field of each trace
     * invocation.
     */
    Map<String, String> classToJar;
    /**
     * Absolute path string of the prepared sources, compared against dependency system paths in
     * analyze.
     */
    String analysisPath;
    /**
     * Used to order entry classes for each element and to check call graph time budgets.
     */
    private VulnerabilityHelper timeoutMonitor;
    /**
     * analyzedKeys is left null here and is created in analyze.
     */
    public AbstractAnalyzer(AnalysisConfig config, ProgressListener progressListener) {
        super(config, progressListener);
        this.deleteTempFiles = false;
        analysisCache = new DotGraphStore();
        entryGroups = new HashMap<>();
        processedKeys = new HashSet<>();
        dependencyGraph = new HashMap<>();
        classToJar = new HashMap<>();
        timeoutMonitor = new VulnerabilityHelper();
    }

    @Override
    public final Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(Collection<DependencyInfo> dependencies, String projectToken, AnalysisVulnerabilityElements elements, NameSet deadCode, Collection<DependencyInfo> allDependencies, Utils utils)
            throws IOException, AnalysisException {
        // Maps each artifact path to a string for that artifact; the same map feeds prepareSources
        // and analyzeWithClasspath.
        Map<Path, String> classesByArtifact = collectPaths(dependencies);
        Pair<Path, Boolean> pathBooleanPair = prepareSources(projectToken, classesByArtifact, deadCode);
        Path analysisPath = pathBooleanPair.first.toFile().toPath().toAbsolutePath();
        this.analysisPath = analysisPath.toString();

        this.deleteTempFiles = pathBooleanPair.second;

        // Checked only when assertions are enabled: a temporary copy must exist on disk.
        assert !deleteTempFiles || (deleteTempFiles && pathBooleanPair.first.toFile().exists());



        // init caches
        FileEquality.prepareDirectory(config.getDotFolder());
        // Reset for every run, unlike processedKeys, so each lib and vulnerability pair is
        // searched at most once per analyze call.
        analyzedKeys = new HashSet<>();
            progressListener.update(config.forceRegenerate, getLevel());
        // Working copy: processSha1Groups removes the sha1s of failed elements from it, and
        // writeResults receives this pruned copy.
        AnalysisVulnerabilityElements vulnerabilityElements = elements.getClone();
        this.logger.safeLogInfo( ":start analysis", AbstractAnalyzer.class);

        this.logger.safeLogInfo(elements,":server elements:", AbstractAnalyzer.class);
        // skip dependencies whose system path is the analyzed application itself
        List<DependencyInfo> collect = dependencies.stream()
                .filter(d -> {
                    if (d != null) {
                        if (StringUtils.isNotBlank(d.getSystemPath())) {
                                File file1 = new File(d.getSystemPath());
                            try {
                                if((file1.exists()) && isIllegalSystemPathCheckEnabled()&&isSameSystemPath(this.analysisPath,d)) {
                                    return false;
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    return true;
                })
                .collect(Collectors.toList());

        // The classpath and the reached classes use the filtered list, while filterElements and
        // writeResults still get the full dependencies collection.
        String cp = buildClasspath(collect, utils);
        String path=analysisPath.toFile().getCanonicalPath();
        // The canonical form resolves links and dot segments, unlike the absolute form kept in
        // this.analysisPath.
        Map<PathNameKey, Set<String>> reachedClasses=analyzeWithClasspath(collect, elements, cp, path, new File(config.getDotFolder()), this.analysisCache, classesByArtifact);
        // The set of reached entry class names; it narrows the elements and is written out as
        // ImpreciseReachableEntities.json.
        Set<String> query = collectEntryClasses(reachedClasses);
        this.progressListener.update(this.config.forceRegenerate, this.getLevel());
        this.logger.safeLogInfo( query,":getImpreciseReachableEntities :", AbstractAnalyzer.class);
        this.progressListener.update(this.config.forceRegenerate, this.getLevel());
        // Built from the clone rather than from the elements argument.
        AnalysisVulnerabilityElements vulnerableEntities =
                filterElements(dependencies, utils, vulnerabilityElements, query);
        this.logger.safeLogInfo( vulnerableEntities,":vulnerableEntities:", AbstractAnalyzer.class);
        this.progressListener.update(this.config.forceRegenerate, this.getLevel());
        String vulnerableEntitiesFilePath =new StringBuilder().append(config.outputDir)
                .append(File.separator).append("ImpreciseReachableEntities")
                .append(".json").toString();
        File vulnerableEntitiesFile = new File(vulnerableEntitiesFilePath);
        // A missing output directory makes createNewFile throw an IOException, which ends analyze.
        if(!vulnerableEntitiesFile.exists()){
            vulnerableEntitiesFile.createNewFile();
        }
        // Truncates the file and writes the set's toString form on one line.
        PrintWriter writer1 = new PrintWriter(vulnerableEntitiesFilePath);
        writer1.println(query);
        writer1.close();
        // Written before processSha1Groups and the element restore below, so it shows the elements
        // as filterElements returned them.
        PrintWriter writer = new PrintWriter(new StringBuilder()
                .append(this.config.outputDir)
                .append(File.separator).append("vulnerableEntities")
                .append(".json").toString());
        writer.println(vulnerableEntities);
        writer.close();
        // All later archive steps use this resolved path; it is also the path deleted when
        // deleteTempFiles is set.
        Path analysisPathRes = resolvePath(analysisPath);
        this.progressListener.update(this.config.forceRegenerate, this.getLevel());
        this.processArchive(elements, analysisPathRes, cp, query);

        Map<String, Set<AnalysisLibVulnerableElement>> classToAnalyze = new HashMap<>();
        Map<String, Set<String>> entriesByTarget=new HashMap<>();
        Map<String, Integer> distances = new HashMap<>();
        // classToAnalyze is filled by mapElementsToClasses, and the next two maps are handed to
        // VulnerableEntryFinder.
        Set<String> classNames = processSha1Groups(analysisPathRes.toFile().getCanonicalPath(), vulnerableEntities, vulnerabilityElements,
                this.config.forceRegenerate, this.analysisCache, utils,
                classToAnalyze, this.entryFilter, entriesByTarget, distances);
        // Builds the element-to-entry-class lists that analyzeElements walks, from the maps the
        // finders filled.
        Map<AnalysisLibVulnerableElement,List<String>> setOfEntryClass = this.timeoutMonitor.sortEntryClassesByDistance(classToAnalyze, entriesByTarget, distances);


        // For each sha1 present in both, every lib in vulnerableEntities with an equal
        // vulnerability gets its element list replaced by the one from the elements argument;
        // sha1s missing from vulnerableEntities are skipped.
        elements.getSha1ToElements()
                .entrySet().stream()
                .filter(vulnerable -> vulnerableEntities.getSha1ToElements().containsKey(vulnerable.getKey()))
                .forEach(item ->
                        {
                            Collection<AnalysisLibVulnerableElement> vulnerable = vulnerableEntities.getSha1ToElements().get(item.getKey());
                            item.getValue().forEach(vulnerability ->
                                    vulnerable.stream().filter(vulnerableLib -> vulnerableLib.getVulnerability().equals(vulnerability.getVulnerability()))
                                            .forEach(libToUpdate -> {
                                                    // Clearing first makes this a replacement rather
                                                    // than a union.
                                                    libToUpdate.removeAll();
                                                    libToUpdate.addElements(vulnerability.getElements());
                                            })
                            );
                        }
                );

        this.logger.safeLogInfo(setOfEntryClass, ":setOfEntryClass:", JarWarAnalyzer.class);
        this.progressListener.update(this.config.forceRegenerate, this.getLevel());

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // With an empty map the call graph stage is skipped, and an empty result is written and
        // returned.
        if(setOfEntryClass.values().size()>0){
            // A one-slot array so the task lambdas in analyzeWithTimeout can advance the shared
            // progress counter; each entry class try adds 1 divided by that candidate's entry
            // class count.
            float [] n = new float[]{
                    0
            };
            result = this.analyzeElements(setOfEntryClass, n, setOfEntryClass.keySet().size());
            this.progressListener.update(this.config.forceRegenerate, this.getLevel());
            n[0] = n[0] + 1;
        }

        // Written even when no call graph ran, and then holds the empty result's toString.
        PrintWriter pathsWriter=new PrintWriter(new StringBuilder()
                .append(this.config.outputDir)
                .append(File.separator).append("paths")
                .append(".json").toString());

        pathsWriter.println(result.toString());
        pathsWriter.close();

        this.progressListener.update(this.config.forceRegenerate, this.getLevel());

        // Gets the pruned clone, so sha1s whose search failed are absent from it.
        this.writeResults(dependencies, utils, analysisPathRes, vulnerabilityElements, result);

        // Deletion happens only after writeResults, which may still read from the path.
        if (deleteTempFiles) {
            FileCopier.delete(analysisPathRes.toFile());
        }
        releaseResources();

        // The statuses include those recorded during the search and trace steps, such as
        // TIMEOUT_FAILURE.
        return new Pair<>(result, getVulnerabilityStatuses());
    }


    protected abstract Map<Path, String> collectPaths(Collection<DependencyInfo> dependencies);

    /**
     * Maps the prepared path to the one the archive, finder and result steps use; its result is
     * what gets deleted for a temporary copy.
     */
    protected abstract Path resolvePath(Path sourcePath);

    /**
     * Goes through each sha1 of vulnerabilityElements in turn; n counts finished sha1s so progress
     * can place each element within the whole run. After each sha1, the sha1s of its failed
     * elements are removed from mergedVulnerabilities.
     */
    private Set<String> processSha1Groups(String archivePath, AnalysisVulnerabilityElements vulnerabilityElements, AnalysisVulnerabilityElements mergedVulnerabilities, boolean forceRegenerate, DotGraphStore analysisCache, Utils utils, Map<String, Set<AnalysisLibVulnerableElement>> classToAnalyze, AcceptAllFilter entryFilter, Map<String, Set<String>> entriesByTarget, Map<String, Integer> distances) {
        Set<String> classNames = new HashSet<>();
        float n = 0;
        Set<String> sha1ElementsSet = vulnerabilityElements.getSha1ToElements().keySet();
        for (String sha1 : sha1ElementsSet) {
            Set<AnalysisLibVulnerableElement> processedSha1Elements =
                    analyzeSha1Elements(archivePath, vulnerabilityElements, forceRegenerate, classNames, sha1, analysisCache, utils, classToAnalyze, n, entryFilter, entriesByTarget, distances);
            n = n + 1;
            removeSha1Entries(mergedVulnerabilities, processedSha1Elements);
        }
        return classNames;
    }

    /**
     * Searches entry classes for each element listed under sha1 and returns those whose search
     * threw. Found entry classes go into classNames and classToAnalyze, and the finder's graph and
     * archive map are merged into the shared fields.
     */
    private Set<AnalysisLibVulnerableElement> analyzeSha1Elements(String archivePath, AnalysisVulnerabilityElements vulnerabilityElements, boolean forceRegenerate, Set<String> classNames, String sha1, DotGraphStore analysisCache, Utils utils, Map<String, Set<AnalysisLibVulnerableElement>> classToAnalyze, float k, AcceptAllFilter entryFilter, Map<String, Set<String>> entriesByTarget, Map<String, Integer> distances) {
        Set<AnalysisLibVulnerableElement> processedSha1Elements = new HashSet<>();
        Collection<AnalysisLibVulnerableElement> analysisLibVulnerableElementCollection = vulnerabilityElements.getSha1ToElements().get(sha1);
        int i = 0;
        int length = analysisLibVulnerableElementCollection.size();

        for (AnalysisLibVulnerableElement vulnerableElement : analysisLibVulnerableElementCollection) {
            i++;
            // Example: with 4 sha1s, k=1 and the third of 6 elements, (1 + 3/6) / 4 * 100 = 37.5
            // percent.
            progressListener.updateWithPercent(forceRegenerate, (k + (double) i / length) / vulnerabilityElements.getSha1ToElements().keySet().size() * 100.0, this.getLevel());
            // Elements whose own sha1 differs from the group key are skipped and get no status.
            if (vulnerableElement.getSha1().equals(sha1)) {
                // Sha1 and vulnerability are joined with no separator; the key is added before the
                // artifact check, so an element without an artifact id is marked and never
                // searched in this run.
                String libAndCve = new StringBuilder().append(vulnerableElement.getSha1()).append(vulnerableElement.getVulnerability()).toString();
                if (analyzedKeys.contains(libAndCve)) {
                    continue;
                }
                analyzedKeys.add(libAndCve);
                // Computed outside the try, so an exception from getClassNames leaves this method
                // and analyze.
                Set<String> names = getClassNames(vulnerableElement);
                try {
                    String key = null;
                    // A null or empty artifact id skips the search entirely and records no status.
                    if ((key = vulnerableElement.getArtifactId()) != null && !"".equals(key)) {
                        // Added to processedKeys only after a search succeeds, so failed searches
                        // are tried again on a later run.
                        String pathKey = new StringBuilder().append(archivePath)
                                .append(names.toString())
                                .append(key)
                                .append(vulnerableElement.getVulnerability()).toString();
                        if (processedKeys.contains(pathKey)) {
                            continue;
                        }

                        try {
                            // A second key, from archive path, the element's toString form and the
                            // names, is checked and marked before the search, so even a failing
                            // search is not repeated for it within this run.
                            if( !this.analyzedKeys.contains(new StringBuilder().append(archivePath)

                                    .append(vulnerableElement.toString())
                                    .append(names.toString()).toString())) {
                                this.analyzedKeys.add(new StringBuilder().append(archivePath)

                                        .append(vulnerableElement.toString())
                                        .append(names.toString()).toString());
                                this.getAnalysisConfig();
                                // A new finder per element writes into the shared entriesByTarget
                                // and distances maps, so later finders add to what earlier ones
                                // recorded.
                                VulnerableEntryFinder vulnerableEntryFinder =new VulnerableEntryFinder(entriesByTarget, distances, 90000);
                                // Searches from the vulnerable class names; the dot folder path is
                                // given with a trailing separator.
                                Set<String> entryClasses = vulnerableEntryFinder.findVulnerableEntries(archivePath,names, new StringBuilder().append(this.config.getDotFolder()).append(File.separator).toString(), analysisCache, utils, entryFilter, false);
                                mapElementsToClasses(classToAnalyze, vulnerableElement, entryClasses);
                                // The finder's visited map becomes part of dependencyGraph, where
                                // trace paths are later found.
                                this.addDependencies(vulnerableEntryFinder.getVisited());
                                this.classToJar.putAll(vulnerableEntryFinder.getClassArchives());
                                classNames.addAll(entryClasses);
                                processedKeys.add(pathKey);
                                // Runs after addDependencies but walks the finder's own visited
                                // map, not the merged graph.
                                this.recordEntryClasses(entryClasses, vulnerableEntryFinder, names);
                            }
                        } catch (Exception e) {
                            // Without forceRegenerate the failure is neither logged nor given a
                            // status, but the element is still returned for pruning.
                            if (forceRegenerate) {
                                String values = String.join(System.lineSeparator(), new String[]{
                                        new StringBuilder().append("can not find entryClass for CVE: ").append(vulnerableElement.getVulnerability()).toString(),
                                        new StringBuilder().append("can not find entryClass for sha1: ").append(vulnerableElement.getSha1()).toString(),
                                        new StringBuilder().append("can not file classes:").append(names.toString()).toString()
                                        , new StringBuilder().append("can not file appath: ").append(archivePath).toString(),
                                        new StringBuilder().append("exception details: ").append(e.getMessage()).toString()});
                                this.logger.error(MessageCode.EUA115, "", values, JarWarAnalyzer.class);
                                VulnerabilityHelper.putStatus(vulnerableElement.getSha1(), VulnerabilityAnalysisResult.Status.TIMEOUT_FAILURE, vulnerableElement.getVulnerability(), this.getVulnerabilityStatuses());
                            }

                            processedSha1Elements.add(vulnerableElement);
                        }

                    }
                } catch (Exception e) {
                    // Reached by exceptions outside the inner try, such as while building pathKey;
                    // the element is returned as failed, with no status set.
                    this.logger.error(MessageCode.EUA160, "", new StringBuilder().append(":").append(e.getMessage()).toString(), JarWarAnalyzer.class);
                    e.printStackTrace();
                    processedSha1Elements.add(vulnerableElement);
                }
            }
        }
        return processedSha1Elements;
    }

    /**
     * For each entry class, walks chains from it toward the vulnerable names and stores the single
     * merged group, which holds the entry itself, in entryGroups.
     */
    private void recordEntryClasses(Set<String> entryClasses, VulnerableEntryFinder vulnerableEntryFinder, Set<String> names) {
        Iterator iterator = entryClasses.iterator();

        while (iterator.hasNext()) {
            String string = (String) iterator.next();
            // The walk writes into the first set, so one empty set must be present.
            Set<Set<String>> node = new HashSet<Set<String>>();
            node.add(new HashSet());
            List<String> paths = new LinkedList<>();
            paths.add(string);
            // A fresh visited set per entry class means shared chains are walked again for each
            // entry.
            this.walkCallChains(paths, vulnerableEntryFinder.getVisited(), names, node, new HashSet());
            Set<Set<String>> node1 = mergeGroups(node);
            // putIfAbsent keeps groups stored for earlier elements with the same entry class.
            this.entryGroups.putIfAbsent(string, new HashSet<>());
            // The entry class goes into the groups before they are stored, as a group changed
            // inside the hash set would keep its old hash.
            node1.forEach(entryGroup ->
                    entryGroup.add(string)
            );
            this.entryGroups.get(string).addAll(node1);
        }
    }

    /**
     * Unions all groups into one set and returns a set holding just that one; an empty input
     * yields a set holding one empty set.
     */
    private static Set<Set<String>> mergeGroups(Set<Set<String>> groups) {
        HashSet<Set<String>> paths = new HashSet<>();
        Set<String> mergedGroup = new HashSet<>();
        for (Set<String> path : groups) {
            mergedGroup.addAll(path);
        }

        paths.add(mergedGroup);
        return paths;
    }

    /**
     * Depth-first walk from the last node of path through network. Every node on a chain that
     * reaches one of targets is collected into the first set of results. results must hold at
     * least one set and path at least one node, or iterator().next() or get throws. visited is
     * shared and never cleared, so each node is expanded once for the whole walk. A chain that
     * runs into a node already in the result set adds its own path there instead of walking on.
     */
    public void walkCallChains(List<String> path, Map<String, Set<String>> network, Set<String> targets, Set<Set<String>> results, Set<String> visited) {
        // Example: network A to {B}, B to {V}, targets {V}, path [A]. At B the target V is an
        // edge, so V, A and B are added; then V itself is walked and has no edges.
        String currentNode = path.get(path.size() - 1);
        visited.add(currentNode);
        Set<String> nodeEdges = network.getOrDefault(currentNode, Collections.emptySet());
        // With no targets the loop body never runs, so no edge is followed and only the start node
        // is marked visited.
        Iterator iterator = targets.iterator();

        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            if (nodeEdges.contains(s)) {

                results.iterator().next().add(s);
                results.iterator().next().addAll(path);
            }
            // The edges are walked inside the target loop; once the first target's pass has marked
            // them visited, later passes only take the else branch.
            Iterator edgeIterator = nodeEdges.iterator();

            while (edgeIterator.hasNext()) {
                String edge = (String) edgeIterator.next();
                if (!visited.contains(edge)) {
                    path.add(edge);
                    this.walkCallChains(path, network, targets, results, visited);
                    // remove(Object) drops the single occurrence of edge, since an unvisited node
                    // cannot already be on the path; this restores path for the next sibling.
                    path.remove(edge);
                } else if (results.iterator().next().contains(edge)) {
                    results.iterator().next().addAll(path);
                }
            }
        }
    }

    /**
     * Collects each element's text before its first colon, so "a.B:c" gives "a.B"; duplicates
     * collapse in the set and a null element string throws.
     */
    protected Set<String> getClassNames(AnalysisLibVulnerableElement vulnerableElement) {
        Set<String> classesNames = new HashSet<>();
        Collection<VulnerableElement> elements = vulnerableElement.getElements();

        for (VulnerableElement element : elements) {
            String className = element.getElement();
            if (className.contains(":")) {
                String[] parts = className.split(":");
                className = parts[0];
            }

            classesNames.add(className);
        }

        return classesNames;
    }

    /**
     * Removes the whole sha1 key, so one failed element drops every element of that library from
     * the set.
     */
    private static void removeSha1Entries(AnalysisVulnerabilityElements vulnerabilityElements, Set<AnalysisLibVulnerableElement> processedSha1Elements) {
        for (AnalysisLibVulnerableElement element : processedSha1Elements) {
            String sha = element.getSha1();
            vulnerabilityElements.getSha1ToElements().remove(sha);
        }
    }

    /**
     * Inverts the finder result into entry class to elements, adding to the existing set when the
     * entry class is already present.
     */
    private static void mapElementsToClasses(Map<String, Set<AnalysisLibVulnerableElement>> classToAnalyze, AnalysisLibVulnerableElement vulnerableElement, Set<String> entryClasses) {
        for (String entryClass : entryClasses) {

            if (!classToAnalyze.containsKey(entryClass)) {
                classToAnalyze.put(entryClass, Sets.newHashSet(vulnerableElement));
            } else {
                classToAnalyze.get(entryClass).add(vulnerableElement);
            }
        }
    }

    /**
     * Merges the given edges into the dependency graph
     */
    protected final void addDependencies(Map<String, Set<String>> visited) {
        // Edges only accumulate; nothing in this class clears dependencyGraph, so it holds every
        // finder's edges across analyze calls on this instance.
        for (Map.Entry<String, Set<String>> entry : visited.entrySet()) {
            String aClass = entry.getKey();

            Set<String> dependents = entry.getValue();
            if (!dependencyGraph.containsKey(aClass)) {
                dependencyGraph.put(aClass, new HashSet<>());
            }
            dependencyGraph.get(aClass).addAll(dependents);
        }
    }


    /**
     * analyzeWithTimeout reads getTimeout from it as the wait, in milliseconds, for each call
     * graph try.
     */
    protected abstract TimeoutConfig getAnalysisConfig();

    /**
     * Returns reached classes keyed by PathNameKey; collectEntryClasses turns them into the query
     * set.
     */
    protected abstract Map<PathNameKey, Set<String>> analyzeWithClasspath(List<DependencyInfo> collect, AnalysisVulnerabilityElements elements, String cp, String analysisPath, File file, DotGraphStore analysisCache, Map<Path, String> classesByArtifact)
            throws IOException, AnalysisException;

    /**
     * Prepares the sources to analyze; returns their path and whether that path is a
     * temporary copy to be deleted after the analysis.
     */
    public abstract Pair<Path, Boolean> prepareSources(String projectToken, Map<Path, String> classesByArtifact, NameSet deadCode)
            throws IOException, AnalysisException;

    @Override
    public final void resetElements(AnalysisVulnerabilityElements vulnerabilityElements) {
        VulnerabilityHelper.markNoElements(vulnerabilityElements, this.getVulnerabilityStatuses());
    }

    /**
     * Delegates to ReflectionEntryResolver with the output directory, cache and artifact map.
     */
    public Map<PathNameKey, Set<String>> buildGraph(DotGraphStore analysisCache, String outDir, Map<Path, String> classesByArtifact) {
        return ReflectionEntryResolver.resolve(outDir, analysisCache, classesByArtifact);
    }

    /**
     * The returned predicate keeps state: only the first item per key passes, and the map grows
     * with each new key. ConcurrentHashMap lets it run in parallel streams but rejects a null key
     * with NullPointerException.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }



    @Override
    public boolean acceptsFile(File file) {
        return false;
    }

    /**
     * 0 is passed as the level in every progress update made here.
     */
    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }





    protected final String getDotFolder() {
        return config.getDotFolder();
    }



    /**
     * Even without a finished call graph, adds a trace per entry class and element whenever the
     * dependency graph holds a path; each entry class gets its own result map. A null list only
     * logs the message.
     */
    public final void reportUnanalyzed(GlobalVulnerabilityAnalysisResult analysisResult, AnalysisLibVulnerableElement vulnerableElement, List<String> entryClasses, String message) {
        if (entryClasses != null) {
            for (String entryClass : entryClasses) {
                Map<String, Collection<AnalysisVulnerableElement>> traces = new HashMap<>();
                String sha1 = vulnerableElement.getSha1();
                // addTraces adds to the set under sha1, so that set must exist first.
                traces.put(sha1, new HashSet<>());
                vulnerableElement.getElements().forEach(element -> addTraces(vulnerableElement, entryClass, traces, sha1, element));
                analysisResult.append(traces);
            }
        }

        logger.error(MessageCode.EUA115, "", message, AbstractAnalyzer.class);
    }

    /**
     * Dependency paths keyed by sha1 are joined into one classpath string.
     */
    public final String buildClasspath(Collection<DependencyInfo> dependencies, Utils utils) {
        Map<String, Path> artifactToPathMap = utils.mapAbsolutePathsBySha1(dependencies);
        progressListener.update(config.forceRegenerate, getLevel());
        return Utils.toClasspath(artifactToPathMap);
    }

    public String artifactKey(DependencyInfo dependency) {
        // A null sha1 becomes the empty string.
        String key = dependency.getSha1() == null ? "" : dependency.getSha1();
        return key;
    }

    @Override
    public final void addTraces(AnalysisLibVulnerableElement vulnerableEntity, String entryClass, Map<String, Collection<AnalysisVulnerableElement>> result, String sha1, VulnerableElement element) {
        // The text before the first colon is the node looked up in the graph.
        String vulnerableNode = stripVersion(element.getElement());
        // A new finder is made on each call; a null path means no route, and nothing is added.
        List<String> pathToVulnerableEntity = createTraceGraph().findPath(entryClass, vulnerableNode);
        if (pathToVulnerableEntity != null) {
            // The status is set as soon as a path exists, before the trace is built.
            VulnerabilityHelper.markFailure(vulnerableEntity,getVulnerabilityStatuses());
            AnalysisVulnerableElement vulnerableElement = new AnalysisVulnerableElement(element.getElement());
            AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerableEntity.getVulnerability());
            // Walks the path backwards, so a path [Entry, Mid, Vuln] yields invocations Vuln, Mid,
            // Entry.
            for (int i = pathToVulnerableEntity.size(); i > 0; i--) {
                String nodeName = pathToVulnerableEntity.get(i - 1);
                // The archive is null for classes no finder recorded; the line number is -1 and
                // the file-like name swaps dots for slashes.
                AnalysisCodeInvocation invocation = new AnalysisCodeInvocation(classToJar.get(nodeName), nodeName, nodeName.replace(".","/"), -1);
                trace.add(invocation);
            }
            vulnerableElement.getVulnerableTraces().add(trace);
            // Throws NullPointerException unless the caller has put a set for sha1 first, as
            // reportUnanalyzed does.
            result.get(sha1).add(vulnerableElement);
        }
    }

    protected GraphPathFinder<String> createTraceGraph() {
        // Neighbours come from dependencyGraph, which gives null for a class with no recorded
        // edges.
        GraphPathFinder<String> finder = new GraphPathFinder<>(dependencyGraph::get);
        finder.pathValidator=resolver;
        return finder;
    }

    /**
     * Example: "a.B:c" gives "a.B"; a name without a colon is returned unchanged.
     */
    protected String stripVersion(String name) {
        if (name.contains(":")) {
            name = name.substring(0, name.indexOf(":"));
        }
        return name;
    }

    /**
     * Gets the pruned clone and the merged result; it is called before any temporary copy is
     * deleted.
     */
    protected abstract void writeResults(Collection<DependencyInfo> dependencies, Utils utils, Path analysisPath, AnalysisVulnerabilityElements vulnerabilityElements, GlobalVulnerabilityAnalysisResult analysisResult);

    /**
     * Runs call graph builds for each candidate when the level is at least deep. Candidates are
     * reported through reportUnanalyzed at the rough level, or when builds have only timed out.
     */
    private GlobalVulnerabilityAnalysisResult analyzeElements(Map<AnalysisLibVulnerableElement,List<String>> classToAnalyze, float[] n, int entryClassesCount) {
        // stats
        GlobalVulnerabilityAnalysisResult analysisResult = new GlobalVulnerabilityAnalysisResult();
        boolean timedOut = false;
        boolean completed = false;
        Set<AnalysisLibVulnerableElement> candidates = classToAnalyze.keySet();
        for (AnalysisLibVulnerableElement candidate : candidates) {

            List<String> entryClasses = classToAnalyze.get(candidate);
            if(AnalysisLevel.DeepAnalysis.level <= config.level.level) {
                CallGraphResult tmpResult = analyzeWithTimeout(n, entryClassesCount, candidate, classToAnalyze, entryClasses);
                mergeResults(analysisResult, tmpResult.result);
                // Both flags carry over across candidates rather than being reset: once one
                // candidate has completed, the timeout condition below stays false for the rest.
                timedOut = timedOut || tmpResult.timedOut;
                completed = completed || tmpResult.completed;
            }
            // At the rough level every candidate is reported, which still adds traces from the
            // dependency graph.
            if ((config.level.equals(AnalysisLevel.RoughAnalysis))
                    || !completed && timedOut) {
                reportUnanalyzed(analysisResult, candidate, entryClasses, "EUA: can not build call graph for:".concat(String.valueOf(entryClasses)));
            }
        }

        return analysisResult;
    }

    /**
     * Adds each sha1's elements to results, creating the set when the sha1 is new.
     */
    private static void mergeResults(GlobalVulnerabilityAnalysisResult results, GlobalVulnerabilityAnalysisResult tmpResult) {
        // Sets from tmpResult are copied with addAll, not shared.
        tmpResult.getVulnerableElements().keySet().stream().forEach(key -> {
            if(!results.getVulnerableElements().containsKey(key)) {
                results.getVulnerableElements().put(key, new HashSet<AnalysisVulnerableElement>());
            }
            results.getVulnerableElements().get(key).addAll(tmpResult.getVulnerableElements().get(key));
        });
    }

    protected abstract Set<String> collectEntryClasses(Map<PathNameKey, Set<String>> reachedClasses);


    /**
     * Tries each entry class in turn until one call graph build reports completion. Each try waits
     * up to the configured timeout. Any Exception, including a timeout, a failure wrapped by get,
     * or one thrown by checkCallGraph, sets timedOut and moves on to the next entry class. An
     * OutOfMemoryError is logged without setting timedOut. A try that fails or times out is
     * cancelled, which interrupts its build, and its result is never merged.
     */
    private CallGraphResult analyzeWithTimeout(float[] n, int entryClassesCount, AnalysisLibVulnerableElement candidateElement, Map<AnalysisLibVulnerableElement, List<String>> classToAnalyze, List<String> entryClasses) {
        // stats
        boolean timedOut = false;
        boolean completed = false;
        GlobalVulnerabilityAnalysisResult analysisResult = new GlobalVulnerabilityAnalysisResult();
        // Nothing runs below the deep level or with no entry classes; the result then has both
        // flags false.
        if (AnalysisLevel.DeepAnalysis.level<= config.level.level && entryClasses != null && entryClasses.size() > 0) {
            // One start time for all entry classes of this candidate, passed to checkCallGraph
            // before every try.
            Long startTime = Instant.now().toEpochMilli();
            // Tasks run on pool threads; the executor is shut down after the loop, without waiting
            // for running tasks.
            ExecutorService executor = Executors.newCachedThreadPool();
            for (String entryClass : entryClasses) {
                Future<Pair<GlobalVulnerabilityAnalysisResult, Boolean>> task = null;
                try {
                    getAnalysisConfig();
                    // An exception from this check counts as a timeout and skips the build for
                    // this entry class.
                    this.timeoutMonitor.checkCallGraph(classToAnalyze, candidateElement, startTime, 480000);
                    task = executor.submit(() -> {
                        // The progress value is advanced on the pool thread; for example, with 4
                        // entry classes each try adds 0.25.
                        return this.buildCallGraph(candidateElement,entryClassesCount, (n[0] = n[0] + 1.0F / entryClasses.size()), entryClass);
                    });
                    // Only a build that finished in time is merged, on this thread.
                    Pair<GlobalVulnerabilityAnalysisResult, Boolean> tmpResult = task.get(getAnalysisConfig().getTimeout(), TimeUnit.MILLISECONDS);
                    mergeResults(analysisResult, tmpResult.first);
                    // A later successful try would overwrite this, but the loop breaks as soon as
                    // it is true.
                    completed = tmpResult.second;
                } catch (Exception e) {
                    if (task != null) {
                        task.cancel(true);
                    }
                    logCallGraphError(candidateElement, entryClass, e);
                    timedOut = true;
                } catch (OutOfMemoryError e) {
                    logCallGraphError(candidateElement, entryClass, e);


                    // Only a request to the JVM; the task is not cancelled on this path.
                    System.gc();
                }
                if (completed) {
                    break;
                }
            }

            executor.shutdown();
        }
        return new CallGraphResult(completed, timedOut, analysisResult);
    }

    /**
     * Joins two lines: the entry class with the exception type and message, then the
     * vulnerability.
     */
    private void logCallGraphError(AnalysisLibVulnerableElement candidateElement, String entry, Throwable e) {
        String errorDescription = String.join(System.lineSeparator(),
                new String[]{new StringBuilder().append("Can not build call graph for: ").append(entry).append(" Exception:")
                        .append(e.getClass().getName()).append(":").append(e.getMessage()).toString()
                        , new StringBuilder().append("CVE: ").append(candidateElement.getVulnerability()).toString()});

        logger.error(MessageCode.EUA110, "", errorDescription, AbstractAnalyzer.class);


    }


    /**
     * Returns the found traces and whether the build finished; n is the progress value at
     * submission.
     */
    protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement candidateElement, int entryClassesCount, float n, String entryClass) throws IOException, AnalysisException, ScanException, FileLoadException;
}
