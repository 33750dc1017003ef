/*
 * Filters class names through the analyzer's class hierarchy. A name passes only if its class is
 * found in the application namespace, the namespace's string form contains the class's name, and
 * its chain of enclosing classes ends in a top-level class.
 */
package unnamed;

final class ReflectionEntryFilter extends AcceptAllFilter {
    private JarWarAnalyzer analyzer;

    ReflectionEntryFilter(JarWarAnalyzer analyzer) {
        super();
        this.analyzer = analyzer;
    }

    @Override
    public final boolean accept(String className) {
        assert this.analyzer.callGraphCache.hierarchy != null;

        ClassNode classNode = this.analyzer.callGraphCache.hierarchy.lookupClass(ReferenceFactory.create(NameSpace.APPLICATION, Descriptor.of(className)));
        boolean accepted = false;
        if (classNode != null) {
            String nodeName = classNode.getName().toString();
            if (NameSpace.APPLICATION.toString().contains(nodeName) && this.matchesParent(classNode)) {
                accepted = true;
            }
        }

        return accepted;
    }

    private boolean matchesParent(ClassNode classNode) {
        // Walks up the parents: a class that is not top-level and has no parent fails.
        return classNode.isTopLevel() || classNode.getParent() != null && this.matchesParent(classNode.getParent());
    }

    @Override
    public final boolean test(Object value) {
        // A value that is not a String throws ClassCastException.
        return this.accept((String) value);
    }
}
