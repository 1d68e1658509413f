package norterex;

import org.jetbrains.annotations.NotNull;

final class RemoteBranchRef extends Ref {
	RemoteBranchRef(@NotNull RefName option, @NotNull CommitId id) {
		super(option, id, false);
	}
}
