/*
 * Immutable commit record whose string form is its summary, falling back to the id's text when the
 * summary is null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record Commit(@NotNull CommitId id, @Nullable String summary, long timestamp, @Nullable Ref ref, @NotNull String authorEmail, @NotNull CommitInfo info) {
	@Override
	public String toString() {
		return summary != null ? summary : id.asString();
	}
}
