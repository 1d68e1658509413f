/*
 * Pairs a commit id with the details text CommitDetails built for it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CommitInfoView(@NotNull String commitId, @NotNull String text) {
}
