package norterex;

import org.jetbrains.annotations.NotNull;

record DragInfo(@NotNull CommitId id, @NotNull RunOption option, @NotNull TransferKinds kind, boolean mergeable) {
}
