/*
 * Pairs an optional revision with an optional branch; either may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record SessionTarget(@Nullable CommitId revision, @Nullable RefName branch) {
}
