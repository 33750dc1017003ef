package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Stand-in for the call-graph engine's class index (a renamed engine API that can't be had here): WALA's class hierarchy,
 * with class lookup and each class's direct subclasses or implementors (without the class itself).
 */
public final class ClassIndex {

    final IClassHierarchy cha;

    ClassIndex(IClassHierarchy cha) {
        this.cha = cha;
    }

    public ClassNode lookupClass(Reference reference) {
        IClass c = cha.lookupClass(reference.type);
        return c == null ? null : ClassNode.of(c, this);
    }

    public Collection<ClassNode> dependenciesOf(Reference reference) {
        IClass c = cha.lookupClass(reference.type);
        return c == null ? java.util.Collections.emptyList() : dependenciesOfNode(ClassNode.of(c, this));
    }

    public Collection<ClassNode> dependenciesOfNode(ClassNode node) {
        Collection<IClass> below = node.cls.isInterface() ? cha.getImplementors(node.cls.getReference()) : cha.getImmediateSubclasses(node.cls);
        return below.stream().filter(c -> !c.equals(node.cls)).map(c -> ClassNode.of(c, this)).collect(Collectors.toList());
    }
}
