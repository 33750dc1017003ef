package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The analysed project's files, which the parsers accept whatever path filter they have.
 */
final class Project {

    /**
     * One shared instance, and callers add to its files list directly.
     */
    static final Project config = new Project();

    final Collection<File> files = new ArrayList<>();
}
