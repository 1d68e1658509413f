/*
 * Immutable bundle of a pull request, its row node and untyped config, menu and callback values.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record PullRequestRowDrawer(@NotNull PullRequest pullRequest, @NotNull RowNode node, Object config, Object menu, Object callback) {
}
