/*
 * Maps each given class to the leaf classes it reaches in a class dependency index, tagging each
 * with the module it comes from. findReflectiveDependents looks each class up, falling back to an
 * inner-class spelling, and unions its direct and transitive dependencies. It keeps only
 * dependencies that have none of their own and are neither arrays nor primitives. Any whose
 * location name is excluded is dropped.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class ReflectionDependencyFinder {
	
	private final ClassIndex classGraph;
	/**
	 * One instance per distinct key, kept across calls so equal keys found later resolve to the
	 * first object stored.
	 */
	private final Set<ClassKey> seenNodes = new HashSet<ClassKey>();

	public ReflectionDependencyFinder(ClassIndex classGraph) {
		this.classGraph = classGraph;
	}

	public final Map<ClassKey, Set<ClassKey>> findReflectiveDependents(Collection<ClassKey> classNodes, Set<String> excludeJars) {
		Map<ClassKey, Set<ClassKey>> reflectedNodes = new HashMap<>();
		ClassResolver resolver = new ClassResolver();
		for (ClassKey key : classNodes) {
			String node = key.getClassName();
			ClassNode classNode = resolver.findClass(classGraph, node);
			if (classNode == null) {
				// retry as an inner class when the parent segment looks like a class name
				String otherNode = null;
				List<String> parts = Arrays.stream(node.split("\\.")).collect(Collectors.toList());
				// For "a.b.Outer.Inner" the second-to-last part starts upper case, so the retry
				// name is "a.b.Outer$Inner"; names of two or fewer parts are not retried.
				if (parts.size() > 2 && !StringUtils.isEmpty(parts.get(parts.size() - 2)) && Character.isUpperCase(parts.get(parts.size() - 2).charAt(0))) {
					String inner = parts.get(parts.size() - 1);
					parts.remove(parts.size() - 1);
					otherNode = String.join(".", parts) + "$" + inner;
				}

				if (otherNode != null) {
					classNode = classGraph.lookupClass(ReferenceFactory.create(NameSpace.APPLICATION, Descriptor.of(otherNode + "." + null)));
					if (classNode == null) classNode = classGraph.lookupClass(ReferenceFactory.create(NameSpace.APPLICATION, Descriptor.of(otherNode)));
				}
			}

			if (classNode == null) classNode = resolver.findClass(classGraph, node);

			if (classNode != null) {
				Set<ClassNode> deps = new HashSet<ClassNode>(classGraph.dependenciesOf(classNode.getVertex()));
				deps.addAll(collectTransitiveDeps(classNode));
				deps.stream()
						.filter(dependency -> classGraph.dependenciesOf(dependency.getVertex()).isEmpty() 
							&& !dependency.isArray()
							&& !dependency.isPrimitive()).forEach(dependency -> {
							// The entry is created before the exclusion check, so a class whose
							// leaves are all excluded still maps to an empty set.
							reflectedNodes.putIfAbsent(key, new HashSet<ClassKey>());
							// Location is the text after "Module:" in the module's string form.
							String location = ((JdepsClassNode)dependency).moduleRef.info.getModule().toString().split("Module:")[1];
							String dependencyName = dependency.getDescriptor().toString().replace("/", ".");
							// Turns "Lcom/x/Foo" into "com.x.Foo": slashes become dots and a
							// leading L is dropped.
							if (dependencyName.startsWith("L"))
								dependencyName = dependencyName.substring(1);
							
							ClassKey candidate = new ClassKey(location, dependencyName);
							ClassKey classKey;
							if (seenNodes.contains(candidate))
								classKey = seenNodes.stream()
												.filter(c -> c.equals(candidate))
												.findFirst()
												.orElse(null);
							else {
								seenNodes.add(candidate);
								classKey = candidate;
							}
							
							// Exclusion compares the short location name, so an absolute path
							// ending in "x.jar" is matched by "x.jar".
							if (!excludeJars.contains(classKey.getLocationName()))
								reflectedNodes.get(key).add(classKey);
				});
			}
		}
		return reflectedNodes;
	}
	
	/**
	 * Breadth-first walk; a node already visited is not expanded again, so a cycle in the graph
	 * ends.
	 */
	private Set<ClassNode> collectTransitiveDeps(ClassNode node) {
		// Starts from the direct dependencies, so the result holds the start node only if a cycle
		// leads back to it.
		LinkedList<ClassNode> queue = new LinkedList<ClassNode>(classGraph.dependenciesOfNode(node));
		Set<ClassNode> visited = new HashSet<ClassNode>();
		while (!queue.isEmpty()) {
			ClassNode c = queue.poll();
			if (visited.add(c))
				queue.addAll(classGraph.dependenciesOfNode(c));
		}
		return visited;
	}
}
