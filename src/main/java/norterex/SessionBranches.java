package norterex;

import org.jetbrains.annotations.Nullable;

record SessionBranches(@Nullable RunOption branch, @Nullable CommitId target) {
}
