/*
 * Wraps a Path so that equality, hashing and printing all delegate to it; two wrappers are equal
 * when their paths are equal.
 */
package norterex;

import java.nio.file.Path;

final class FilePath {
	final Path path;

	FilePath(Path path) {
		this.path = path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FilePath other && path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
