package norterex;

import org.jetbrains.annotations.NotNull;

/** The commit a new branch starts at. */
record CommitLink(@NotNull CommitId commit) {
}
