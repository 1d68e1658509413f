/*
 * Groups commits by ref, each group in insertion order with duplicates dropped; an unknown ref
 * yields an empty immutable set rather than null.
 */
package norterex;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class CommitsByRef {
	private final Map<Ref, Set<Commit>> commits = new HashMap<>();

	private CommitsByRef() {
	}

	@NotNull
	static CommitsByRef create() {
		return new CommitsByRef();
	}

	void add(@NotNull Ref ref, @NotNull Commit commit) {
		commits.computeIfAbsent(ref, key -> new LinkedHashSet<>()).add(commit);
	}

	@NotNull
	Set<Commit> commitsFor(@NotNull Ref ref) {
		return commits.getOrDefault(ref, Set.of());
	}
}
