/*
 * Immutable data of a drag: a commit id, a ref name, a transfer kind and whether it is mergeable.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record DragInfo(@NotNull CommitId id, @NotNull RefName option, @NotNull TransferKinds kind, boolean mergeable) {
}
