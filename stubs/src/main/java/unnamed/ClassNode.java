package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IClassLoader;
import com.ibm.wala.classLoader.ShrikeClass;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Stand-in for the call-graph engine's class node (a renamed engine API that can't be had here): one WALA IClass.
 */
public class ClassNode {

    final IClass cls;
    private final ClassIndex index;

    ClassNode(IClass cls, ClassIndex index) {
        this.cls = cls;
        this.index = index;
    }

    static ClassNode of(IClass cls, ClassIndex index) {
        return cls instanceof ShrikeClass ? new JdepsClassNode((ShrikeClass) cls, index) : new ClassNode(cls, index);
    }

    public void resolve() {
    }

    public Collection<MethodNode> methods() {
        return cls.getDeclaredMethods().stream().map(MethodNode::new).collect(Collectors.toList());
    }

    public Reference getVertex() {
        return new Reference(cls.getReference());
    }

    public boolean isArray() {
        return cls.isArrayClass();
    }

    public boolean isPrimitive() {
        return cls.getReference().isPrimitiveType();
    }

    public boolean isInterface() {
        return cls.isInterface();
    }

    public boolean isAbstract() {
        return cls.isAbstract();
    }

    public boolean isTopLevel() {
        try {
            return !(cls instanceof ShrikeClass) || !((ShrikeClass) cls).isInnerClass();
        } catch (InvalidClassFileException e) {
            return true;
        }
    }

    /** The enclosing class, or null. */
    public ClassNode getParent() {
        try {
            TypeReference outer = cls instanceof ShrikeClass ? ((ShrikeClass) cls).getOuterClass() : null;
            return outer == null || index == null ? null : index.lookupClass(new Reference(outer));
        } catch (InvalidClassFileException e) {
            return null;
        }
    }

    /** The name of the class's loader, e.g. "Application". */
    public Atom getName() {
        return cls.getClassLoader().getName();
    }

    public TypeName getDescriptor() {
        return cls.getName();
    }

    public IClassLoader getClassSource() {
        return cls.getClassLoader();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassNode && cls.equals(((ClassNode) o).cls);
    }

    @Override
    public int hashCode() {
        return cls.hashCode();
    }

    @Override
    public String toString() {
        return cls.toString();
    }
}
