package norterex;

import org.jetbrains.annotations.NotNull;

final class RemoteRefTarget extends Ref {
	RemoteRefTarget(@NotNull RefName option, @NotNull CommitId id) {
		super(option, id, false);
	}
}
