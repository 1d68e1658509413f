/*
 * Wraps a commit hash string. Equality, hash code and text form all use that exact string, so ids
 * that differ only in letter case are unequal.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CommitId {
	private final @NotNull String hash;

	public CommitId(@NotNull String hash) {
		this.hash = hash;
	}

	@NotNull
	public String asString() {
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CommitId other && hash.equals(other.hash);
	}

	@Override
	public int hashCode() {
		return hash.hashCode();
	}

	@Override
	public String toString() {
		return hash;
	}
}
