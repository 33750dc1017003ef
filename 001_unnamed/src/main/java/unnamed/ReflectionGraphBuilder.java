/*
 * Extends stored DOT class graphs with edges that reflection introduces. resolveReflectionEdges
 * repeats rounds, passing every application dot file that mentions java.lang.reflect to
 * expandReflectionClosure. That method finds nodes that both call methods and touch
 * java.lang.reflect, turns their callees into class keys, and asks ReflectionDependencyFinder for
 * the leaf classes those reach, adding them to reflectionEdges and pendingClasses. While a round
 * finds new classes, runJdepsBatches runs jdeps on the pending classes and processes the resulting
 * dots for the next round. Finally the edges are copied by name into reflectionDependencyMap and
 * written into the graphs, and the method returns whether any step failed.
 */
package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ReflectionGraphBuilder {
	
	private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
	
	private String workDir;
	private DotGraphStore graphStore;
	private File reflectionDotDir;
	private String classPath;
	private JdepsRunner jdepsRunner;
	/**
	 * Source class to the classes it reaches through reflection, accumulated across all rounds.
	 */
	private Map<ClassKey, Set<ClassKey>> reflectionEdges = new HashMap<>();

	/**
	 * Set by any failing step and returned by resolveReflectionEdges; it is never reset to false.
	 */
	private boolean failed = false;

	/**
	 * Per graph name, class name to the node found in it; only hits are cached, so a missing name
	 * is searched again each time.
	 */
	private Map<String, Map<String, MutableNode>> nodeCache = new HashMap<>();
	public Set<String> reflectionClassNames;
	/**
	 * Class names handed to jdeps; it only grows, so every round re-runs all classes gathered so
	 * far.
	 */
	private Set<String> pendingClasses = new HashSet<String>();
	private ReflectionDependencyFinder dependencyFinder;

	public Map<String, Set<String>> reflectionDependencyMap = new HashMap<>();

	public ReflectionGraphBuilder(String workDir, String classPath, File graphsFolder, ClassIndex graph, DotGraphStore graphStore) {
		this.workDir = workDir;
		this.graphStore = graphStore;
		this.classPath = classPath;
		// Scratch folder for jdeps output, emptied after each batch.
		this.reflectionDotDir = new File(graphsFolder.getPath() + File.separator + "reflection_dots");
		this.reflectionDotDir.mkdir();
		jdepsRunner = new JdepsRunner(reflectionDotDir, logger);
		dependencyFinder = new ReflectionDependencyFinder(graph);
	}

	/**
	 * finds reflection edges in graphs, and extends graphs with
	 * new edges to additional nodes, that introduced along with reflection
	 */
	public final boolean resolveReflectionEdges() throws FileNotFoundException {
		Map<String, ClassKey> uniqueNodes = new HashMap<String, ClassKey>();
		Map<String, ClassKey> newNodes = new HashMap<String, ClassKey>();
		Map<ClassKey, Set<ClassKey>> generatedReflectionEdges = new HashMap<>();
		this.reflectionClassNames = new HashSet<String>();
		boolean foundNew = true;
		// Stops only after a pass over the files in which no call added a new class.
		while (foundNew) {
			foundNew = false;
			for (String file : graphStore.graphs.keySet()) {
				if (isApplicationDot(file) && fileContainsText(file, "java.lang.reflect"))
					foundNew |= expandReflectionClosure(uniqueNodes, newNodes, file);
			}
			if (foundNew) {
				runJdepsBatches();
				newNodes = new HashMap<>();
			}
		}

		// Flattens the keyed edges to plain class names, merging keys that share a name but differ
		// in location.
		reflectionEdges.forEach((k,v)->{
			reflectionDependencyMap.putIfAbsent(k.getClassName(), new HashSet<>());
			reflectionDependencyMap.get(k.getClassName())
				.addAll(v.stream()
					.map(ClassKey::getClassName)
					.collect(Collectors.toList()));
		});
		
		generatedReflectionEdges.putAll(reflectionEdges);

		extendDotGraphs(generatedReflectionEdges);
		new File(graphStore.outputDir + 
				File.separator + File.separator + "compound_reflection_jar.dot").delete();
		
		return failed ;
	}

	/**
	 * Stops at the first line containing the text; the Scanner is closed by try-with-resources,
	 * and a missing file throws.
	 */
	private static boolean fileContainsText(String file, String textToFind) throws FileNotFoundException {
		File f = new File(file);
		try (Scanner scanner = new Scanner(f)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.contains(textToFind))
					return true;
			}
		}
		return false;
	}

	private void runJdepsBatches() {
		try {
			Queue<String> classList = new LinkedList<String>(pendingClasses);
			int baseLength = jdepsRunner.commandLength(classPath);
			while (!classList.isEmpty()) {
				// Each batch starts from the fixed command length and adds names while the total
				// stays under 8000: with a base of 100 and 49-character names (50 with separator),
				// 157 fit, ending at 7950.
				int length = baseLength;
				// Each class counts its separator (+1).
				int currentClassLength = classList.peek().length() + 1;
				List<String> batchList = new LinkedList<String>();
				while ((length + currentClassLength) < 8000) {
					batchList.add(classList.poll());
					length += currentClassLength;
					if (classList.isEmpty())
						break;
					currentClassLength = classList.peek().length() + 1;
				}
				// An empty batch means one name alone overflows; the exception is caught below,
				// which sets failed and abandons the remaining batches.
				if (batchList.size() == 0 || baseLength > 8000)
					throw new AnalysisException("jdeps command is too long, cannot run jdeps for classes");
				else {
					jdepsRunner.runBatch(classPath, batchList);
					// New jdeps dots are processed before the folder is cleaned, so the unresolved
					// check below sees them.
					graphStore.processDots(jdepsRunner.getOutputDir().toString(), this::isApplicationDot);
					List<ClassKey> missingEdges = collectUnresolvedEdges(batchList);
					assignJarLocations(missingEdges);
					FileCopier.clean(reflectionDotDir);
				}
			}
		} catch(Exception e) {
			logger.safeLogInfo(": running jdeps and updating dots failed: " + e.getMessage(), ReflectionGraphBuilder.class);
			failed = true;
		}
	}

	/**
	 * Each unresolved class that is a root node of some graph gets as location the first classpath
	 * entry containing that dot file's name minus ".dot"; for example, "out/lib.jar.dot" picks the
	 * entry containing "lib.jar", or null if none does. The key is changed in place and removed so
	 * later graphs do not reassign it.
	 */
	private void assignJarLocations(List<ClassKey> unresolved) {
		List<String> jars = Arrays.asList(classPath.split(File.pathSeparator));
		for (Map.Entry<String, MutableGraph> e : graphStore.graphs.entrySet()) {
			for (MutableNode c : e.getValue().rootNodes()) {
				ClassKey classKey = null;
				for (ClassKey entry : unresolved) {
					if (c.name().value().equals(entry.getClassName())) {
						classKey = entry;
						String file = e.getKey().replace(".dot", "");
						String jar = findEntryContaining(new File(file).getName(), jars);
						entry.location = jar;
						break;
					}
				}
				if (classKey != null)
					unresolved.remove(classKey);
			}
		}
	}

	private static String findEntryContaining(String jar, List<String> jarList) {
		for (String j : jarList) {
			if (j.contains(jar))
				return j;
		}
		return null;
	}

	/**
	 * Targets in reflectionEdges whose class was in this batch and that have no graph for their
	 * location, or no root node of that name in it.
	 */
	private List<ClassKey> collectUnresolvedEdges(List<String> batchList) {
		List<ClassKey> peers = reflectionEdges.values()
				.stream()
				.flatMap(Set::stream)
				.filter(p -> batchList.contains(p.getClassName()))
				.collect(Collectors.toList());
		List<ClassKey> unresolved = new LinkedList<ClassKey>();
		for (ClassKey e : peers) {
			MutableGraph g = loadGraphFor(e.location);
			if (g != null) {
				if (g.rootNodes().stream().map(MutableNode::name).noneMatch(n -> n.value().equals(e.getClassName())))
					unresolved.add(e);
				continue;
			}

			unresolved.add(e);
		}
		return unresolved;
	}

	/**
	 *
	 * @param uniqueNodes nodes already loaded in memory, saved by class name
	 * @param newNodes new nodes, saved by class name
	 * @param file the dot file to analyze
	 */
	private boolean expandReflectionClosure(Map<String, ClassKey> uniqueNodes,
			Map<String, ClassKey> newNodes, String file) {
		MutableGraph mutableGraph = null;
		try {
			mutableGraph = graphStore.loadGraph(file);					
		} catch (Exception e) {
		}
		
		// A graph that threw while loading or came back null is logged, marks the run failed and
		// counts as finding nothing.
		if (mutableGraph == null) {
			logger.safeLogInfo("failed to load graph for ".concat(String.valueOf(file)),
					ReflectionGraphBuilder.class
					);
			failed = true;
			return false;
		}
		
		// Callers are sources of links whose target has "(" and no "rt.jar"; reflection nodes are
		// sources of links naming java.lang.reflect. A node is interesting when in both, checked
		// in each branch so link order does not matter.
		Set<MutableNode> callerNodes = new HashSet<>();
		Set<MutableNode> reflectionNodes = new HashSet<>();
		Set<MutableNode> interestingNodes = new HashSet<>();
		Map<MutableNode, Set<PortNode>> callees = new HashMap<MutableNode, Set<PortNode>>();

		mutableGraph.nodes().stream()
				.map(MutableNode::links)
				.flatMap(Collection::stream)
				.forEach(c ->	{
					MutableNode from = (MutableNode) c.from();
					PortNode to = (PortNode) c.to();
					String methodSignature = to.name().value();
					if (methodSignature.contains("(") && !methodSignature.contains("rt.jar")) {
						callerNodes.add(from);
						callees.putIfAbsent(from, new HashSet<>());
						callees.get(from).add(to);
						if (reflectionNodes.contains(from))
							interestingNodes.add(from);
					}

					if (methodSignature.contains("java.lang.reflect")) {
						reflectionNodes.add(from);
						if (callerNodes.contains(from))
							interestingNodes.add(from);
					}
				});

		reflectionClassNames.addAll(interestingNodes.stream().map(c -> c.name().value()).collect(Collectors.toList()));
		// All non-rt.jar call targets of interesting nodes, reflective or not.
		Set<PortNode> injectedDependencies = callees.entrySet()
												.stream()
												.filter(e -> interestingNodes.contains(e.getKey()))
												.map(Map.Entry::getValue)
												.flatMap(Set::stream)
												.collect(Collectors.toSet());

		Map<String, ClassKey> locationNodes = new HashMap<String, ClassKey>();
		injectedDependencies.forEach((PortNode node) -> {
			String methodSignature = node.name().value();
			
			methodSignature = DotGraphStore.normalize(methodSignature);
			String clazz =  DotGraphStore.simpleName(methodSignature).trim();
			// Only class names not seen in earlier files or rounds are passed on to the finder.
			if (!uniqueNodes.containsKey(clazz)) {
				String location = DotGraphStore.locationOf(methodSignature);
				ClassKey classKey = new ClassKey(location, clazz);
				uniqueNodes.put(clazz, classKey);
				// Keyed by class, so several classes at one location are all kept.
				locationNodes.put(clazz, classKey);
			}
		});

		Set<ClassKey> referencedNodes = new HashSet<>();
		List<ClassKey> newNodeList = new ArrayList<>(locationNodes.values());
		// Leaves whose location name is "eua-compound-jar" are excluded.
		Map<ClassKey, Set<ClassKey>> deps = dependencyFinder.findReflectiveDependents(newNodeList,
				Collections.singleton("eua-compound-jar"));
		deps.values().forEach(referencedNodes::addAll);

		deps.forEach((key, values) -> {
			reflectionEdges.putIfAbsent(key, new HashSet<>());
			reflectionEdges.get(key).addAll(values);
		});

		// uniqueNodes already grew by the callees above, so this size check counts only newly
		// reached leaf classes.
		int oldSize = uniqueNodes.size();
		referencedNodes.stream()
				.filter(dt -> !uniqueNodes.containsKey(dt.getClassName()))
				.forEach(c -> {
					newNodes.put(c.getClassName(), c);
					uniqueNodes.put(c.getClassName(), c);
					pendingClasses.add(c.getClassName());
				});

		if (uniqueNodes.size() != oldSize)
			return true;

		return false;
	}
	
	/**
	 * Targets with the same location name as the source link to their existing node; others get a
	 * new node labelled like "com.x.Foo (lib.jar)". Graphs are collected even when the source node
	 * is missing, and all are written at the end.
	 */
	private void extendDotGraphs(Map<ClassKey, Set<ClassKey>> generatedReflectionEdges) {
		Set<MutableGraph> changedGraphs = new HashSet<>();
		for (Map.Entry<ClassKey, Set<ClassKey>> edge : generatedReflectionEdges.entrySet()) {
			ClassKey source = edge.getKey();
			Set<ClassKey> externals = edge.getValue();
			MutableGraph graph = loadGraphFor(source.location);
			changedGraphs.add(graph);
			Optional<MutableNode> optNode = findNode(graph, source.getClassName());
			if (!optNode.isPresent()) {
				logger.safeLogInfo("Error in extendDotGraph: cant find node " + source.getClassName() + " in graph for " + source.location, ReflectionGraphBuilder.class);
				failed = true;
				continue;
			}
			MutableNode node = optNode.get();
			for (ClassKey externalClass : externals) {
				if (externalClass.getLocationName().equals(source.getLocationName())) {
					MutableGraph depGraph = loadGraphFor(externalClass.location);
					Optional<MutableNode> depNodeOpt = findNode(depGraph, externalClass.getClassName());
					if (depNodeOpt.isPresent()) {
						MutableNode depNode = depNodeOpt.get();
						node.addLink(depNode);
					} else {
						logger.safeLogInfo("Error in extendDotGraph: cant find node " + externalClass.getClassName() + " in graph " + graph.name(), ReflectionGraphBuilder.class);
						failed = true;
					}
				} else {
					node.addLink(externalClass.getClassName() + " ("
							+ externalClass.getLocationName() + ")");
				}
			}
		}
		graphStore.writeGraphs(changedGraphs);
	}

	private Optional<MutableNode> findNode(MutableGraph g, String className) {
		MutableNode c = null;
		if (g != null) {
			String graphName = g.name().value();
			nodeCache.putIfAbsent(graphName, new HashMap<String, MutableNode>());
			Map<String, MutableNode> nodesCache = nodeCache.get(graphName);
			if (nodesCache.containsKey(className))
				c = nodesCache.get(className);
			else
				c = searchNodeByName(nodesCache, className, g);
		}
		return Optional.ofNullable(c);
	}

	/**
	 * Breadth-first from the root nodes, following only links whose target is a MutableNode; names
	 * already seen are skipped so cycles end. A found node is cached under the class name.
	 */
	private static MutableNode searchNodeByName(Map<String, MutableNode> nodesCache, String className, MutableGraph g) {
		Set<String> seen = new HashSet<String>();
		Queue<MutableNode> queue = new LinkedList<MutableNode>();
		queue.addAll(g.rootNodes());
		while (!queue.isEmpty()) {
			MutableNode n = queue.poll();
			String value = n.name().value();
			if (seen.contains(value))
				continue;
			if (value.equals(className)) {
				nodesCache.put(className, n);
				return n;
			}
			else {
				seen.add(value);
				for (Link e : n.links()) {
					if (e.to() instanceof MutableNode)
						queue.add((MutableNode) e.to());
				}
			}
		}
		return null;
	}

	/**
	 * An existing non-dot path maps to outputDir plus its file name and ".dot", such as
	 * "/libs/a.jar" to "<outputDir>/a.jar.dot", with doubled separators collapsed. An existing
	 * .dot path is looked up as is; anything else goes through loadDotFile.
	 */
	private MutableGraph loadGraphFor(String locationName) {
		if (new File(locationName).exists()) {
			if (!locationName.endsWith(".dot"))
				return graphStore.graphs.get((graphStore.outputDir
						+ File.separator + new File(locationName).getName() + ".dot").replace("\\\\", "\\").replace("//", "/"));
			return graphStore.graphs.get(locationName);
		}
		return graphStore.loadDotFile(locationName);
	}

	/**
	 * Rejects file names ending in rt.jar.dot, summary.dot or jmod.dot.
	 */
	private boolean isApplicationDot(String file) {
		return !(file.endsWith("rt.jar.dot") || file.endsWith("summary.dot") || file.endsWith("jmod.dot"));
	}
}
