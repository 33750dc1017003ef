/*
 * Holds a mutable, initially empty set of class names.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class NameSet {
	public Set<String> classNames = new HashSet<>();
}
