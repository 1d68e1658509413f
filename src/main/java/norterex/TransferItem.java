/*
 * Pairs a transfer kind with an optional commit and ref name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record TransferItem(@Nullable CommitId id, @Nullable RefName option, @NotNull TransferKinds kind) {
}
