/*
 * Record wrapping a commit id string that CommitDetails.findIndex looks up.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CommitKey(@NotNull String id) {
}
