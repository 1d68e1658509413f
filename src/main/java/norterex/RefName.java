/*
 * Wraps a full git ref name and derives shorter forms by stripping known prefixes. of prepends
 * refs/heads/ to a short branch name, while parse keeps the name exactly as given. Equality and
 * hashing follow the full string only.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class RefName {
	private static final String HEADS = "refs/heads/";
	private static final String REMOTES = "refs/remotes/";
	private static final String TAGS = "refs/tags/";

	private final @NotNull String name;

	private RefName(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	static RefName of(@NotNull String branchName) {
		return new RefName(HEADS + branchName);
	}

	@NotNull
	static RefName parse(@NotNull String fullName) {
		return new RefName(fullName);
	}

	@NotNull
	String getName() {
		return name;
	}

	boolean isLocalBranch() {
		return name.startsWith(HEADS);
	}

	@NotNull
	String getBranchName() {
		// Strips refs/heads/ or refs/remotes/, so refs/remotes/origin/main gives origin/main.
		// Other names come back unchanged.
		return name.startsWith(HEADS) ? name.substring(HEADS.length()) : name.startsWith(REMOTES) ? name.substring(REMOTES.length()) : name;
	}

	@NotNull
	String getDisplayName() {
		// Tags lose their prefix, so refs/tags/v1 gives v1. Everything else goes through
		// getBranchName.
		return name.startsWith(TAGS) ? name.substring(TAGS.length()) : getBranchName();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RefName other && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
