/*
 * Identifies a class by name plus its location; equality and hashing use both, so one name at two
 * locations gives two keys.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public final class ClassKey {
	private String className;
	String location;

	public final String getClassName() {
		return className;
	}
	public ClassKey(String location, String className) {
		super();
		this.className = className;
		this.location = location;
	}

	/**
	 * An absolute location is cut to its file name, "/libs/a.jar" giving "a.jar"; a relative one
	 * is returned whole.
	 */
	public final String getLocationName() {
		Path p = Paths.get(location);
		if (p.isAbsolute())
			return p.getFileName().toString();
		return location;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ClassKey classKey = (ClassKey) o;
		return Objects.equals(className, classKey.className) 
				&& Objects.equals(location, classKey.location);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(className, location);
	}
}
