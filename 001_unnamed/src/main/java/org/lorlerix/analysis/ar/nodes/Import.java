package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.Collections;

/**
 * An import of a module; importedFilepath is the module's file, or null when it was not found.
 */
public class Import extends ARInvocation {

    private String name;
    /**
     * Null when the module was not found, so check it before use.
     */
    private String importedFilepath;

    public String getName() {
        return name;
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        // No child nodes; the module is referred to only by name and path.
        return Collections.emptyList();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
