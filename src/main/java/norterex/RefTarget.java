package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable holder of an optional commit id, which may be null.
 */
record RefTarget(@Nullable CommitId id) {
}
