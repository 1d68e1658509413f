/*
 * Immutable wrapper identifying a pull request by its ref.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record PullRequest(@NotNull Ref ref) {
}
