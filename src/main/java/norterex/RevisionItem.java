/*
 * A record of a commit id string and its summary text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record RevisionItem(@NotNull String commitId, @NotNull String summary) {
}
