/*
 * Builds call graphs and caches them per scope file and entry set. loadCallGraph first loads the
 * class path into classLoaderContext and hierarchy while they are unset, then turns entry class
 * names into entry sources, runs the analysis and stores the graph under a string key. Reloading
 * the class path clears the cache, because each graph belongs to the hierarchy it was built from.
 * closeClassPath closes the jars of the loaded class set and of the static cleaned set.
 * writeDotFile exports a graph as dot text.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import com.ibm.wala.classLoader.JarFileModule;
import com.ibm.wala.ipa.callgraph.CallGraph;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class CallGraphCache {
  /**
   * Null until loadClassPath runs; loadCallGraph uses this to decide whether to load.
   */
  public ClassIndex hierarchy = null;
  public Map<String, Boolean> flags = new HashMap<>();
  public ClassSet classLoaderContext = null;
  public Map<String, CallGraph> callGraphs = new HashMap<>();
  /** The class set of the cleaned libraries, kept so that closeClassPath closes its jars too. */
  private static ClassSet cleanedClassSet;

  public static void setClassSet(ClassSet classSet) {
    cleanedClassSet = classSet;
  }

  /**
   * The call graph from the given entry classes over the scope file's classes, built once per entry set; null when one
   * of the classes is unknown.
   */
  public final CallGraph loadCallGraph(Set<String> entryClasses, String scopeFile, LoggerQueueSingleton logger) throws IOException, AnalysisException {
    // Loading happens only while hierarchy is null, so a later call with another scopeFile
    // analyses the classes loaded first and differs only in its cache key.
    if (hierarchy == null) {
      loadClassPath(scopeFile);
    }
    // The key is the path followed by the set's toString, e.g. "scope.txt" and [a.B] give
    // "scope.txt[a.B]".
    String key = scopeFile + entryClasses;
    if (!callGraphs.containsKey(key)) {
      Iterable<EntryClassSource> entries = collectEntryClasses(hierarchy, entryClasses, logger);
      // A null result is not cached, so the next call looks the classes up again.
      if (entries == null) {
        return null;
      }
      callGraphs.put(key, runAnalysis(classLoaderContext, hierarchy, entries));
    }
    return callGraphs.get(key);
  }

  public final void loadClassPath(String classDir) throws IOException {
    classLoaderContext = ClassSetLoader.load(classDir, CallGraphCache.class.getClassLoader());
    hierarchy = ClassSetFactory.create(classLoaderContext);
    // Cached graphs refer to the previous hierarchy and must not outlive it.
    callGraphs.clear();
  }

  public static CallGraph runAnalysis(
      ClassSet context,
      ClassIndex hierarchy,
      Iterable<EntryClassSource> entryClasses
  ) throws AnalysisException {
    CallGraph graph = null;
    // With no entry sources, the engine is never built and null is returned.
    if (entryClasses.iterator().hasNext()) {
      AnalysisRequest request = new AnalysisRequest(context, entryClasses);
      request.mode = AnalysisMode.NONE;
      request.enabled = true;
      request.plugIn(new ClassForNameInterceptor(), new CallRuleFactory(), new InstructionGenerator());
      AnalysisOptions options = new AnalysisOptions();
      AnalysisEngine engine = AnalysisBuilder.build(request, options, hierarchy, context);
      try {
        graph = engine.run(request);
      } catch (Throwable th) {
        // Any Throwable, Errors included, is rewrapped with only its message; the cause and stack
        // trace are dropped.
        throw new AnalysisException(th.getMessage());
      }
    }
    return graph;
  }

  /**
   * Lets the IOException from writing escape without a throws clause.
   */
  @SneakyThrows
  public static void writeDotFile(CallGraph graph, String dotFilePath) {
          String primordialKeyword = "Primordial";
          StringBuilder ret = new StringBuilder();
          CharSequence dot = DotGraphExporter.export(graph, "mydotgrapg");
          for (String line: dot.toString().split("\n")){
              // skip lines that mention the Primordial loader
              if (!line.contains(primordialKeyword)){
                  ret.append(line + "\n");
              }

          }

        try(BufferedWriter fw = Files.newBufferedWriter(Paths.get(dotFilePath))){
          fw.write(ret.toString());
        }
  }

  public static Iterable<EntryClassSource> collectEntryClasses(
      ClassIndex hierarchy, Set<String> classNames, LoggerQueueSingleton logger
  ) {
    Collection<EntryClassSource> entryClasses = new ArrayList<>();
    for (String className : classNames) {
      Reference classRef = ReferenceFactory.create(NameSpace.APPLICATION, Descriptor.of(className));
      ClassNode cls = hierarchy.lookupClass(classRef);
      // All or nothing: the first unknown class is logged and null is returned, discarding entries
      // already collected.
      if (cls != null) {
        cls.resolve();
        if (cls != null) {
          for (MethodNode node : cls.methods()) {
            // Abstract and native methods have no bytecode body, so only concrete methods become
            // entry points.
            if (!node.isAbstract()) {
              if (!node.isNative()) {
                entryClasses.add(new EntryClassWrapper(node, hierarchy));
              }
            }
          }
        }

      } else {
        logger.infoWithDebug(": failed to load entryClasses class: " + className, CallGraphCache.class);
        return null;
      }
    }

    return entryClasses;
  }

  public static void closeJarFiles(ClassSet classSet){
        classSet.keys().forEach(k-> {
            classSet.modulesOf(k).forEach(mod -> {
                try {
                    // Non-jar modules fail this cast; the ClassCastException is caught and logged,
                    // so closing continues with the other modules.
                    JarFileModule jarFileModule = (JarFileModule) mod;
                    jarFileModule.getJarFile().close();
                }
                catch (Exception e){
                    LoggerQueueSingleton.getInstance().infoWithDebug("could not close jar file" + e.toString(), CallGraphCache.class);
                }
            });
        });
  }

  public final void closeClassPath(){
        // Requires a loaded class path, since classLoaderContext is still null before
        // loadClassPath runs.
        closeJarFiles(classLoaderContext);
        if (cleanedClassSet != null) {
          closeJarFiles(cleanedClassSet);
        }
  }
}
