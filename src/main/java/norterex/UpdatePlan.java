package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** What follows a run for its branch: the new targets and whether the branch goes away. */
record UpdatePlan(boolean deleteBranch, @NotNull List<CommitId> targets) {

    static @NotNull UpdatePlan unchanged(@NotNull List<CommitId> targets) {
        return new UpdatePlan(false, targets);
    }

    boolean appliesTo(@NotNull List<CommitId> current) {
        return !targets.equals(current);
    }

    @NotNull List<CommitId> getTargets() {
        return targets;
    }

    boolean isDeleteBranch() {
        return deleteBranch;
    }
}
