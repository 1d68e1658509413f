/*
 * Ref name paired with a commit id, classified as a branch or a tag by its name prefix.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record RefInfo(@NotNull String name, @NotNull String commitId) {
	boolean isBranch() {
		return name.startsWith("refs/heads/");
	}

	boolean isTag() {
		return name.startsWith("refs/tags/");
	}

	@NotNull
	String getShortName() {
		// For example, refs/remotes/origin/main becomes origin/main; names with no such prefix
		// stay whole.
		return name.replaceFirst("^refs/(heads|tags|remotes)/", "");
	}
}
