/*
 * Builds a WALA call graph for one main file together with its source files and modules, under a
 * time limit, and caches each graph under a key made from those inputs. buildCallGraph runs
 * buildCallGraphCached on a fresh thread pool and waits for it. That method returns a cached
 * graph, or it calls buildCallGraphUncached and then gathers any warning targets that the build
 * left in ThreadTargetMap for the current thread. Failures are logged, marked in the shared status
 * map, and recorded in errorLibs under the main file. The callGraphFailed flag is shared between
 * these steps and tells whether the last graph came with warning targets.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.ibm.wala.ipa.callgraph.CallGraph;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class CallGraphResolver {
   private final AnalysisConfig config;
   private final VulnerabilityHelper resultHelper;
   /**
    * Status map shared with the caller; a failed or timed-out build marks the element as failed in
    * it through VulnerabilityHelper.markFailure.
    */
   private Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses;
   private JsVulnerabilityAnalyzer reporter;
   private final LoggerQueueSingleton logger;
   private Map<String, String> outputFiles;
   /**
    * Graphs keyed by the JSON of the main file followed by the JSON of its source set; a null
    * graph from a failed build is stored too, so a repeat request with the same key returns null
    * without building again.
    */
   private Map<String, CallGraph> callGraphCache;
   private CallGraphCache graphBuilder;
   /**
    * Merged warning targets of fresh builds that reported any, kept so that a later cache hit can
    * publish them again for its thread.
    */
   private Map<String, Set<String>> cachedTargets;
   /**
    * Set true when the graph just returned, cached or fresh, came with warning targets; reset at
    * the start of buildCallGraph and before each fresh build.
    */
   boolean callGraphFailed;

   public CallGraphResolver(AnalysisConfig config, VulnerabilityHelper resultHelper, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses, JsVulnerabilityAnalyzer reporter) {
       this.outputFiles = new HashMap<>();
       this.callGraphCache = new HashMap<>();
       this.graphBuilder = new CallGraphCache();
       this.cachedTargets = new HashMap<>();
      this.config = config;
      this.resultHelper = resultHelper;
      this.statuses = statuses;
      this.reporter = reporter;
      this.logger = LoggerQueueSingleton.getInstance();
   }

   private CallGraph buildCallGraphCached(final String outputDir, final File mainFile, final boolean writeDot, final Set<File> sourcefilesAndModules, final AnalysisLibVulnerableElement e, final int round, final Map<File, Set<File>> errorLibs) throws IOException {
      try {
         // Clears the static warnings map for every thread, not only this one, so the targets read
         // below come only from this call.
         ThreadTargetMap.warningsByThreadAndFile.clear();
         ThreadLocalFlags.setFlag(Thread.currentThread().getName(), false);

         // the main file together with its sources identifies a cached graph
         final String cacheKey = new Gson().toJson(mainFile) + new Gson().toJson(sourcefilesAndModules);

         if (this.callGraphCache.containsKey(cacheKey)) {
            // A cached graph whose original build reported targets counts as failed again, and its
            // targets are put back for this thread, because the map was cleared above.
            if (this.cachedTargets.containsKey(cacheKey) && this.cachedTargets.get(cacheKey).size() > 0) {
               this.callGraphFailed = true;
               ThreadTargetMap.warningsByThreadAndFile.computeIfAbsent(Thread.currentThread().getName(), k -> new HashMap<>()).put(mainFile.getCanonicalPath(), this.cachedTargets.get(cacheKey));
            }
            // The file name is only present when a dot file was written for this key; otherwise
            // null is logged.
            this.logger.safeLogInfo("      done CG from cache, error: " + this.callGraphFailed + ",  file:" + this.outputFiles.get(cacheKey), JsVulnerabilityAnalyzer.class);
            return this.callGraphCache.get(cacheKey);
         }

         ThreadLocalFlags.setFlag(Thread.currentThread().getName(), false);
         // Empties the shared flag map completely, including the entry set for this thread just
         // above, so a fresh build starts with no flags.
         ThreadLocalFlags.flags.keySet().clear();
         ThreadLocalFlags.flags.values().clear();
         this.callGraphFailed = false;

         CallGraph callGraph = this.buildCallGraphUncached(outputDir, mainFile, sourcefilesAndModules, writeDot, e, round, cacheKey, errorLibs);
         this.callGraphCache.put(cacheKey, callGraph);
         // Any targets the build recorded for this thread, under any file, are merged into one
         // set, stored under the main file's canonical path, and remembered for later cache hits.
         if (ThreadTargetMap.warningsByThreadAndFile.containsKey(Thread.currentThread().getName()) && ThreadTargetMap.warningsByThreadAndFile.get(Thread.currentThread().getName()).keySet().size() > 0) {
            Set<String> mergedTargets = new HashSet<>();
            final Map<String, Set<String>> threadTargets;
            if ((threadTargets = ThreadTargetMap.warningsByThreadAndFile.get(Thread.currentThread().getName())) != null) {
               threadTargets.values().forEach(mergedTargets::addAll);
            } else {
               mergedTargets.add("missing targets");
            }
            if (!ThreadTargetMap.warningsByThreadAndFile.containsKey(Thread.currentThread().getName())) {
               ThreadTargetMap.warningsByThreadAndFile.put(Thread.currentThread().getName(), new HashMap<>());
            }
            ThreadTargetMap.warningsByThreadAndFile.get(Thread.currentThread().getName()).put(mainFile.getCanonicalPath(), mergedTargets);
            this.cachedTargets.put(cacheKey, mergedTargets);
            this.callGraphFailed = true;
         }
         return callGraph;
      }
      catch (Exception ex) {
         // Logs the main file and the vulnerability, then rethrows; inside the pool task the
         // exception reaches the caller as an ExecutionException from get().
         final String[] lines = { "       can not build call graph for:" + new Gson().toJson(mainFile), "CVE:" + new Gson().toJson(e.getVulnerability()) + " Exception:" + ex.getClass().getName() + ":" + ex.getMessage() + ", cause" + ex.getCause() };
         this.logger.error(MessageCode.EUA110, "", String.join(System.lineSeparator(), lines), JarWarAnalyzer.class);
         throw ex;
      }
   }

   /**
    * Returns the graph, or null when the build failed or timed out. In both cases the element is
    * marked failed and appended to result. Memory or timeout failures also add the sources to
    * errorLibs under mainFile and are rethrown to the caller.
    */
   final CallGraph buildCallGraph(final String outputDir, final GlobalVulnerabilityAnalysisResult result, final AnalysisLibVulnerableElement e, final int round, final Set<File> sourcefileAndModule, final File mainFile, final Map<File, Set<File>> errorLibs) throws InterruptedException, ExecutionException, TimeoutException {
      this.callGraphFailed = false;
      // Copies the caller's set so that adding the main file does not change it; the copy is the
      // full input of the build and of the cache key.
      final Set<File> sourcefilesAndModules = Sets.newHashSet(sourcefileAndModule);
      sourcefilesAndModules.add(mainFile);
      CallGraph callGraph = null;
      // A new pool is made per call and shut down after it; on timeout get() stops waiting but the
      // build task is not cancelled.
      final ExecutorService pool = Executors.newCachedThreadPool();
      try {
         final boolean writeDot = this.config.forceRegenerate;
         // Waits at most config.getTimeoutMs() milliseconds; a TimeoutException lands in the catch
         // below like any other failure.
         callGraph = pool.submit(() -> this.buildCallGraphCached(outputDir, mainFile, writeDot, sourcefilesAndModules, e, round, errorLibs)).get(this.config.getTimeoutMs(), TimeUnit.MILLISECONDS);
      }
      catch (Exception ex) {
         this.logger.error(MessageCode.EUA110, "", "       can not build call graph for:" + new Gson().toJson(e) + " main:" + mainFile + " Exception:" + ex.getClass().getName() + ", e:" + ex.getMessage() + ", cause" + ex.getCause(), JarWarAnalyzer.class);
         VulnerabilityHelper.markFailure(e, this.statuses);
         VulnerabilityHelper.appendResults(result, e, "", this.reporter);
         if (JsVulnerabilityAnalyzer.isMemoryOrTimeout(ex)) {
            errorLibs.putIfAbsent(mainFile, new HashSet<>());
            // Here only the caller's sources are recorded, without the main file, while a failure
            // inside buildCallGraphUncached records the full set that includes it.
            errorLibs.get(mainFile).addAll(sourcefileAndModule);
            throw ex;
         }
      }
      finally {
         pool.shutdown();
      }
      return callGraph;
   }

   private CallGraph buildCallGraphUncached(final String outputDir, final File mainFile, final Set<File> sourcefilesAndModules, final boolean writeDot, final AnalysisLibVulnerableElement e, final int round, final String cacheKey, final Map<File, Set<File>> errorLibs) throws IOException {
      CallGraph callGraph = null;
      this.logger.safeLogInfo("      CG main file: " + mainFile, JsVulnerabilityAnalyzer.class);
      this.logger.safeLogInfo(sourcefilesAndModules, "      CG sourcefilesAndModules: ", JsVulnerabilityAnalyzer.class);


      // A file path as output directory is replaced by its parent directory, so the setup always
      // gets a directory.
      File file = new File(outputDir);
      if (file.isFile()) {
         file = file.getParentFile();
      }
      try {
         // Setup is initialised with the configured output directory, which can differ from the
         // directory derived above.
         CallGraphSetup.init(new File(this.config.outputDir));
         final CallGraphFactory callGraphFactory = CallGraphSetup.create(file, Collections.singleton(mainFile), sourcefilesAndModules);

         this.logger.safeLogInfo("      try to build CG", JsVulnerabilityAnalyzer.class);
         callGraph = callGraphFactory.build(callGraphFactory.getEntryPoints(), true);
         if (writeDot) {
            this.logger.safeLogInfo("      : CG done", JsVulnerabilityAnalyzer.class);
            // The round goes after the extension: with outputDir "/out", main file "app.js",
            // vulnerability "V1" and round 2 the name is "/out/call_graphapp.jsV1.dot_2".
            String filename = this.config.outputDir + File.separator + "call_graph" + mainFile.getName() + e.getVulnerability() + ".dot";
            filename = filename + "_" + round;
            CallGraphCache.writeDotFile(callGraph, filename);
            this.outputFiles.put(cacheKey, filename);
         }
      }
      catch (RuntimeException ex) {
         JsVulnerabilityAnalyzer.logCallGraphError(ex.getMessage());
         errorLibs.putIfAbsent(mainFile, new HashSet<>());
         errorLibs.get(mainFile).addAll(sourcefilesAndModules);
      }
      catch (CallGraphException ex) {
         JsVulnerabilityAnalyzer.logCallGraphError(ex.getMessage());
         errorLibs.putIfAbsent(mainFile, new HashSet<>());
         errorLibs.get(mainFile).addAll(sourcefilesAndModules);
      }
      return callGraph;
   }
}
