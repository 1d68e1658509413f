/*
 * Record wrapping a single RefTarget named branch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CommitInfo(@NotNull RefTarget branch) {
}
