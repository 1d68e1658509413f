/*
 * Looks up pull requests among the known refs. A ref counts only if its name starts with
 * refs/pulls/ and the current ref state contains it; otherwise the result is null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PullRequests {
	private final @NotNull RefState refs;

	PullRequests(@NotNull RefState refs) {
		this.refs = refs;
	}

	@Nullable
	PullRequest findByRef(@NotNull Ref ref) {
		return ref.getName().startsWith("refs/pulls/") && refs.all().contains(ref) ? new PullRequest(ref) : null;
	}
}
