package norterex;

import org.jetbrains.annotations.NotNull;

/** The commit a new branch starts at. */
record StartCommit(@NotNull CommitId commit) {
}
