/*
 * Pairs a repository handle with a content key naming what to read.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ContentRequest(@NotNull RepoHandle repo, @NotNull ContentKey kind) {
}
