/*
 * Immutable holder of one PullRequest, exposed through its getPullRequest component.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record PullRequestInfo(@NotNull PullRequest getPullRequest) {
}
