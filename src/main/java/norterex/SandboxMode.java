/*
 * Each mode carries a label for display and answers two questions: every mode except NO_SANDBOX is
 * sandboxed, and only WRITE_RESTRICTED allows network access.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** How far Codex is kept to the worktree it runs in. */
enum SandboxMode {
	NO_SANDBOX("No sandboxing (Codex asks for approval, an automatic reviewer decides)"),
	WRITE_RESTRICTED_NO_NETWORK("Write only to the worktree and the repository, no network access"),
	WRITE_RESTRICTED("Write only to the worktree and the repository, with network access");

	@NotNull
	private final String displayName;

	SandboxMode(@NotNull String displayName) {
		this.displayName = displayName;
	}

	boolean isSandboxed() {
		return this != NO_SANDBOX;
	}

	boolean isNetworkEnabled() {
		return this == WRITE_RESTRICTED;
	}

	@NotNull
	String getDisplayName() {
		return displayName;
	}
}
