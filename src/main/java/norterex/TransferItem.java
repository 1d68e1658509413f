package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record TransferItem(@Nullable CommitId id, @Nullable RunOption option, @NotNull TransferKinds kind) {
}
