package norterex;

import org.jetbrains.annotations.Nullable;

final class RepoState {
	static final RepoState IDLE = new RepoState(null, null);

	final @Nullable Source source;
	final @Nullable Target target;

	RepoState(@Nullable Source source, @Nullable Target target) {
		this.source = source;
		this.target = target;
	}

	record Source(int index) {
	}

	record Target(int depth) {
	}
}
