package norterex;

import org.jetbrains.annotations.NotNull;

// The file version a snapshot shows; the owner of the lines it introduced.
record ContentId(@NotNull CommitFile commit, @NotNull ContentKey path) {
}
