package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class: its superclass expressions, body statements and declared members.
 */
public class ARClass extends ARType {

    private List<AbstractRepresentationNode> superClassExpressions = new ArrayList<>();
    /**
     * Left out of serialization and filled only through expandSuperclasses. It may contain this
     * class itself, which memberTypes skips.
     */
    private transient Set<ARClass> processedSuperclasses = new HashSet<>();
    private transient ARMethod defaultConstructor;

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        return superClassExpressions;
    }

    /**
     * Adds the classes that the superclass expressions were found to hold.
     */
    public void expandSuperclasses(Set<ARClass> superclasses) {
        // Adds only; being a set, a class added twice is held once.
        processedSuperclasses.addAll(superclasses);
    }

    public Set<ARClass> getProcessedSuperclasses() {
        return processedSuperclasses;
    }

    /**
     * The declared constructor; a class without one gets a constructor that takes only the
     * instance, made once.
     */
    public ARMethod getConstructor() {
        // A declared constructor always takes precedence over the default one.
        for (ARType declaration : getDeclarations()) {
            if (declaration instanceof ARMethod && ((ARMethod) declaration).isConstructor()) {
                return (ARMethod) declaration;
            }
        }
        // Built on first need and cached, so later calls return the same object.
        if (defaultConstructor == null) {
            defaultConstructor = new ARMethod();
            defaultConstructor.setName("__init__");
            // "self" is the instance, the only parameter of this constructor.
            defaultConstructor.getParameters().add("self");
            defaultConstructor.setConstructor(true);
            defaultConstructor.setParent(this);
            defaultConstructor.initCfg();
        }
        return defaultConstructor;
    }

    /**
     * Members are looked up in the class, then in its superclasses, then in the enclosing scopes.
     */
    @Override
    public Set<ARType> getAccessibleTypes(String shortName) {
        Set<ARType> members = memberTypes(shortName);
        // Enclosing scopes are searched only when neither the class nor its superclasses give a
        // match.
        return members.isEmpty() ? super.getAccessibleTypes(shortName) : members;
    }

    private Set<ARType> memberTypes(String shortName) {
        Set<ARType> members = getDirectSubtypes().stream().filter(t -> shortName.equals(t.getName())).collect(Collectors.toSet());
        // The loop stops taking results after the first superclass with a match. HashSet order
        // decides which superclass wins among several. Skipping this class avoids recursing into
        // itself.
        for (ARClass superclass : processedSuperclasses) {
            if (members.isEmpty() && superclass != this) {
                members = superclass.memberTypes(shortName);
            }
        }
        return members;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
