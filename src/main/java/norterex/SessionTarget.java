package norterex;

import org.jetbrains.annotations.Nullable;

record SessionTarget(@Nullable CommitId getRevision, @Nullable RefName getOption) {
}
