/*
 * Value key for a require() target: two refs are equal when both the path and the base folder
 * match, nulls included, so one path required from two folders stays two keys.
 */
package unnamed;

import java.util.Objects;

/**
 * One require() target and the folder it is resolved from.
 */
public final class RequireRef {
	public final String path;
	public final String baseDir;

	public RequireRef(String path, String baseDir) {
		this.path = path;
		this.baseDir = baseDir;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RequireRef)) return false;
		RequireRef that = (RequireRef) o;
		return Objects.equals(path, that.path) && Objects.equals(baseDir, that.baseDir);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, baseDir);
	}
}
