package unnamed;

/**
 * Finds an application class (not one of the runtime's) by its dotted name in a class index.
 */
public final class ClassResolver {

    public ClassNode findClass(ClassIndex index, String className) {
        ClassNode node = index.lookupClass(ReferenceFactory.create(NameSpace.APPLICATION, Descriptor.of(className)));
        return node != null && NameSpace.APPLICATION.getName().equals(node.getName()) ? node : null;
    }
}
