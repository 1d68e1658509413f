/*
 * Pairs an optional branch name with an optional target commit; either may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record SessionBranches(@Nullable RefName branch, @Nullable CommitId target) {
}
