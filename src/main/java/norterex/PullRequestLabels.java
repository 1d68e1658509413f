/*
 * Gives every pull request label one fixed colour, whatever request or style is passed.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class PullRequestLabels {
	private PullRequestLabels() {
	}

	@NotNull
	static LabelColors colors(@NotNull PullRequest pullRequest, @NotNull LabelStyle style) {
		return LabelColors.of(0xf5b7d2);
	}
}
