package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/**
 * A parsed source file: the outermost type, with its own path.
 */
public class ARFile extends ARType {

    protected String filepath;
    /**
     * Files whose names were imported into this one with a star import.
     */
    private transient Set<ARFile> starImported = new HashSet<>();

    @Override
    public String getFilepath() {
        return filepath;
    }

    /**
     * Makes the types declared in the given file accessible in this one.
     */
    public void expandAccessibleTypes(ARFile imported) {
        // Being a set, importing the same file twice adds it once.
        starImported.add(imported);
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        // Imported types are added to the set super returns. This stays confined to one call only
        // while super gives a fresh set each time.
        Set<ARType> types = super.getDirectSubtypes();
        for (ARFile imported : starImported) {
            // A file that star-imports itself is skipped.
            if (imported != this) {
                // Adds only the imported file's own types and not what that file star-imports in
                // turn. Imports are therefore not followed transitively, and import cycles cannot
                // loop.
                types.addAll(imported.declaredSubtypes());
            }
        }
        return types;
    }

    /**
     * The file's own direct subtypes, without those of the files it star-imports.
     */
    Set<ARType> declaredSubtypes() {
        return super.getDirectSubtypes();
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> v, R arg) {
        return v.visit(this, arg);
    }
}
