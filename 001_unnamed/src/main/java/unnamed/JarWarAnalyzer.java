/*
 * Analyzes .jar, .war and .ear archives for reachable vulnerable code. prepareSources picks an EAR
 * or WAR handler for the archive. processArchive then writes the scope files, loads the class set,
 * matches vulnerable elements to libraries, loads the class path into callGraphCache and installs
 * a ReflectionEntryFilter that reads that cache's hierarchy. buildCallGraph builds a graph for
 * each entry class and collects traces from it. At reflection level, writeResults looks for entry
 * points of vulnerabilities that were neither failed nor traced. releaseResources closes the class
 * path.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.ibm.wala.ipa.callgraph.CallGraph;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class JarWarAnalyzer extends AbstractAnalyzer {
   private String scopeClasspath;
   /**
    * Per-analyzer cache holding the class path and hierarchy loaded in processArchive;
    * ReflectionEntryFilter reads its hierarchy through this package-visible field.
    */
   CallGraphCache callGraphCache = new CallGraphCache();
   private ArchiveHandler archiveAnalyzer;
   private VulnerabilityHelper resultHelper = new VulnerabilityHelper();

   public JarWarAnalyzer(AnalysisConfig config, ProgressListener progressListener) throws AnalysisException {
      super(config, progressListener);
      // Rejecting other types here keeps the cast in getAnalysisConfig from failing later.
      if (!(config.getTimeoutSettings() instanceof TimeoutConfig)) {
         throw new AnalysisException("Given configuration is of wrong type");
      }
   }

   @Override
   protected final Map<Path, String> collectPaths(Collection<DependencyInfo> dependencies) {
      // Skips dependencies without a system path and keeps one per path, then keys the result by
      // that path with artifactKey as value.
      return dependencies.stream().filter((info) -> info.getSystemPath() != null).filter(distinctByKey(DependencyInfo::getSystemPath)).collect(Collectors.toMap((info) -> Paths.get(info.getSystemPath()), this::artifactKey));
   }

   @Override
   protected final String getAnalyzerName() {
      return "jar/war";
   }

   @Override
   protected final boolean requiresBuild() {
      return true;
   }

   @Override
   protected final Path resolvePath(Path path) {
      return path;
   }

   @Override
   protected final TimeoutConfig getAnalysisConfig() {
      return (TimeoutConfig)this.config.getTimeoutSettings();
   }

   private String getScopeFile() {
      // The separator is doubled: outputDir "/out" gives "/out//scopeFile", and getScopeFileAll
      // gives "/out//scopeFileAll".
      return this.config.outputDir + File.separator + File.separator + "scopeFile";
   }

   private String getScopeFileAll() {
      return this.getScopeFile() + "All";
   }

   @Override
   public final boolean acceptsFile(File file) {
      String name = file.getName();
      // The match is case-sensitive, so "app.JAR" is not accepted.
      return name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear");
   }

   @Override
   public final void processArchive(AnalysisVulnerabilityElements elements, Path unpackedPath, String classpath, Collection<String> libraries) {
      try {
         ElementMatcher matcher = new ElementMatcher(this.getScopeFile(), this.getScopeFileAll(), this.config.outputDir, this.getVulnerabilityStatuses());
         String unpackedDirectory = unpackedPath.toFile().getCanonicalPath();
         // The classpath is split on the platform separator, so "a.jar:b.jar" on Unix becomes the
         // set {a.jar, b.jar}.
         ScopeFileUtil.extract(classpath, unpackedDirectory, matcher.name, Sets.newHashSet(classpath.split(String.valueOf(File.pathSeparatorChar))));
         String cleanScopeFileForCleanedLibs = matcher.path + "/scopeFileForCleanCveNotInRvi";
         ScopeFileUtil.extractForCleanedLibs(classpath, unpackedDirectory, cleanScopeFileForCleanedLibs, Sets.newHashSet(classpath.split(String.valueOf(File.pathSeparatorChar))), new HashSet<>());
         // The class set comes from the cleaned-libs scope file and is set statically on
         // CallGraphCache, so it is shared beyond this instance.
         ClassSet cs = ClassSetLoader.load(cleanScopeFileForCleanedLibs, CallGraphCache.class.getClassLoader());
         ClassIndex classSetModel = ClassSetFactory.create(cs);
         CallGraphCache.setClassSet(cs);
         ElementMatcher.matchVulnerableElements(classSetModel, elements, matcher.elementsByLibrary, libraries);

         // The full scope file is loaded into this instance's cache before the filter below is
         // created, since the filter looks classes up in that hierarchy.
         this.callGraphCache.loadClassPath(this.getScopeFileAll());

         this.entryFilter = new ReflectionEntryFilter(this);
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, leaves unchanged even though the method declares
         // none.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   protected final void releaseResources() throws IOException {
      // The class path is closed before the superclass releases its own resources.
      this.callGraphCache.closeClassPath();
      super.releaseResources();
   }

   @Override
   public final AnalysisVulnerabilityElements filterElements(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements elements, Collection<String> libraries) {
      return VulnerabilityHelper.filterElements(elements, libraries, dependencies, utils);
   }

   /**
    * Returns true on failure. It needs archiveAnalyzer from prepareSources; without it, or when
    * the dot folder is missing or empty, the exception is caught and failure is reported.
    */
   private boolean initReflectionFilter() {
      boolean reflectionFailed = false;
      ReflectionGraphBuilder graphBuilder = new ReflectionGraphBuilder(this.config.outputDir, this.scopeClasspath, new File(this.getDotFolder()), this.callGraphCache.hierarchy, this.analysisCache);

      try {
         File inputDir = new File(this.config.getDotFolder());

         // These checks run only with assertions enabled; otherwise a missing folder makes
         // listFiles return null and the next line throws, which the catch turns into failure.
         assert inputDir.exists();

         assert inputDir.listFiles().length > 0;

         this.archiveAnalyzer.extract(Collections.emptyMap());
         // Sets the output directory before the edges are resolved.
         this.analysisCache.outputDir = this.getDotFolder();
         reflectionFailed = graphBuilder.resolveReflectionEdges();
         Set<String> reflectionClassNames = graphBuilder.reflectionClassNames;
         Map<String, Set<String>> dependencyMap = graphBuilder.reflectionDependencyMap;
         // Accepts an edge only for a reflection class whose source maps to the target: with
         // classes {A} and map {s -> {t}}, (A, s, t) passes and (A, s, u) does not.
         this.resolver = (className, source, target) -> reflectionClassNames.contains(className) && (dependencyMap.containsKey(source) && dependencyMap.get(source).contains(target));
      } catch (Exception e) {
         reflectionFailed = true;
         this.logger.safeLogInfo("EUA: Failed to extract application for reflection analysis : " + e.getMessage(), JarWarAnalyzer.class);
      }

      return reflectionFailed;
   }

   @Override
   protected final void writeResults(Collection<DependencyInfo> dependencies, Utils utils, Path path, AnalysisVulnerabilityElements elements, GlobalVulnerabilityAnalysisResult result) {
      // Below reflection level this step does nothing.
      if (!this.config.level.equals(AnalysisLevel.ReflectionAnalysis))
         return;

      this.scopeClasspath = buildClasspath(dependencies, utils);

      this.logger.safeLogInfo(":start reflection analysis:", JarWarAnalyzer.class);
      boolean reflectionFailed = this.initReflectionFilter();


      // Vulnerabilities of any library whose status is not SUCCESS.
      Set statusVulns = getVulnerabilityStatuses().values().stream()
              .flatMap((vulMap -> vulMap.entrySet().stream()))
              .filter((entry) -> !entry.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS))
              .map(Map.Entry::getKey).collect(Collectors.toSet());

      // Trace types of every element that has at least one trace.
      Set handledVulns = result.getVulnerableElements().values().stream()
              .flatMap(Collection::stream)
              .filter((vulnerableElement) -> !vulnerableElement.getVulnerableTraces().isEmpty())
              .map(AnalysisVulnerableElement::getVulnerableTraces).flatMap(Collection::stream)
              .map(AnalysisVulnerabilityTrace::getType).collect(Collectors.toSet());

      // Vulnerabilities left for reflection search: with elements V1, V2, V3, V1 failed and a
      // trace of type V2, only V3 remains.
      Sets.SetView elementsForReflection = Sets.difference(elements.getSha1ToElements().values().stream()
              .flatMap(Collection::stream)
              .map(AnalysisLibVulnerableElement::getVulnerability)
              .collect(Collectors.toSet()), Sets.union(statusVulns, handledVulns));

      for (Collection libraryElements : elements.getSha1ToElements().values()) {
         Iterator iterator = libraryElements.iterator();

         while (iterator.hasNext()) {
            AnalysisLibVulnerableElement element = (AnalysisLibVulnerableElement) iterator.next();
            if (elementsForReflection.contains(element.getVulnerability())) {
               Map entriesByTarget = new HashMap();
               Map distances = new HashMap();
               this.getAnalysisConfig();
               // Each element gets fresh entry and distance maps, and a fresh DotGraphStore
               // below.
               VulnerableEntryFinder entryFinder = new VulnerableEntryFinder(entriesByTarget, distances, 90000);
               Set entries = new HashSet();
               // Once an element fails, reflectionFailed stays true for the rest of the loop, so
               // later elements without entries are marked failed as well.
               try {
                  this.analysisCache = new DotGraphStore();
                  entries = entryFinder.findVulnerableEntries(path.toString(), this.getClassNames(element), this.getDotFolder() + File.separator, this.analysisCache, utils, this.entryFilter, true);
               } catch (Exception ex) {
                  reflectionFailed = true;
               }

               // Found entries record the visited dependencies and class archives, and the element
               // is reported as unanalyzed with those entries; no entries and no failure leaves
               // the element untouched.
               if (!entries.isEmpty()) {
                  this.addDependencies(entryFinder.getVisited());
                  this.classToJar.putAll(entryFinder.getClassArchives());
                  this.reportUnanalyzed(result, element, Lists.newArrayList(entries), "");
               } else if (reflectionFailed) {
                  VulnerabilityHelper.markFailure(element, this.getVulnerabilityStatuses());
               }
            }
         }
      }

   }

   @Override
   public final int getLevel() {
      return 5;
   }

   @Override
   public final boolean isIllegalSystemPathCheckEnabled() {
      return false;
   }

   @Override
   public final Map<PathNameKey, Set<String>> analyzeWithClasspath(List<DependencyInfo> libs, AnalysisVulnerabilityElements elements, String classpath, String archive, File outputDir, DotGraphStore analysisState, Map<Path, String> pathMap) throws IOException, AnalysisException {
      // jdeps writes its output first; the graph is then read from the dot folder, not from
      // outputDir.
      JdepsRunner.run(classpath, archive, this.config.forceRegenerate, outputDir);
      return this.buildGraph(analysisState, this.getDotFolder(), pathMap);
   }

   @Override
   public final Map<PathNameKey, Set<String>> buildGraph(DotGraphStore analysisState, String outputDir, Map<Path, String> pathMap) {
      return ReflectionEntryResolver.resolve(outputDir, analysisState, pathMap);
   }


   @Override
   protected final Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement e, int total, float done, String entryClass) throws IOException, AnalysisException, ScanException {
      GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
      ThreadLocalFlags.setFlag(Thread.currentThread().getName(), false);
      // Percent done, for example done 3 of total 12 gives 25.0; a total of 0 gives a non-finite
      // float.
      this.progressListener.updateWithPercent(this.config.forceRegenerate, done / (float) total * 100.0D, this.getLevel());
      // Resets this thread's flag, builds for the single entry class, and treats any non-empty
      // trace map as a found trace.
      Collection<Map> singleCallGraphResultForElements = this.buildCallGraph(Collections.singleton(entryClass), e, new HashSet<>());
      boolean traceExists = false;
      for (Map next : singleCallGraphResultForElements) {
         result.append(next);
         if (next.values().size() > 0) {
            traceExists = true;
         }
      }
      // No trace, with a missing-target flag set during the build, is an error rather than an
      // empty result.
      if (!traceExists && ThreadLocalFlags.getFlag(Thread.currentThread().getName())) {
         throw new AnalysisException("missing target in callGraph");
      } else {
         return new Pair(result, traceExists);
      }
   }

   private Collection<Map> buildCallGraph(Set<String> setOfEntryClass, AnalysisLibVulnerableElement e, Set<Map> traces) throws IOException, AnalysisException {
            this.logger.safeLogInfo(setOfEntryClass, ":try to build callGraph for setOfEntryClass:", JarWarAnalyzer.class);
            // A null graph leaves traces unchanged, so the caller sees an empty collection.
            CallGraph callGraph = this.callGraphCache.loadCallGraph(setOfEntryClass, this.getScopeFileAll(), this.logger);
            if (callGraph != null) {
               this.logger.safeLogInfo(setOfEntryClass, ":done callGraph for  setOfEntryClass:", JarWarAnalyzer.class);
               // Uses the first entry class only, and the name ends in " .dot" with a space, for
               // example "/out/call_graph_V1_com.A .dot".
               String filename = this.config.outputDir + File.separator + "call_graph_" + e.getVulnerability() + "_" + setOfEntryClass.iterator().next() + " .dot";
               if (this.config.forceRegenerate) {
                  CallGraphCache.writeDotFile(callGraph, filename);
               }
               // traces is a set, so a map equal to one already collected is not added twice.
               traces.add(VulnerabilityTraceBuilder.buildTraces(callGraph, e, this.logger).getVulnerableElements());
            }

            return traces;
   }

   @Override
   public final Pair<Path, Boolean> prepareSources(String fileName, final Map<Path, String> classesByArtifact, NameSet packages) throws IOException, AnalysisException {
      File f = Utils.getFile(fileName);
      // Only the "ear" extension selects EarArchive; .war and .jar files both go through
      // WarArchive.
      this.archiveAnalyzer = ArchiveExtractor.getExtension(f.getName()).equals("ear") ? new EarArchive(f, Paths.get(this.config.outputDir), packages) : new WarArchive(f, Paths.get(this.config.outputDir), true, packages);
      Pair<Path, Boolean> result = this.archiveAnalyzer.prepare(classesByArtifact);

      return result;
   }

   @Override
   protected final Set<String> collectEntryClasses(Map<PathNameKey, Set<String>> classNamesByKey) {
      // Entry classes from all keys are merged, and duplicates fall away.
      return classNamesByKey.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The declared RuntimeException is never returned; it lets callers write throw
      // sneakyThrow(t).
      throw (T) thrown;
   }
}
