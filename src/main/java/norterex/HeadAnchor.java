package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries a head commit id, a nullable scope object and a select flag as one immutable value.
 */
record HeadAnchor(@NotNull CommitId headId, @Nullable Object scope, boolean select) {
}
