package norterex;

import org.jetbrains.annotations.NotNull;

final class RemoteBranchRef extends Ref {
	RemoteBranchRef(@NotNull RunOption option, @NotNull CommitId id) {
		super(option, id, false);
	}
}
