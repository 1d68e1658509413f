package norterex;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

// The comparison of two commits: the patch from the first to the second.
record PairComparison(@NotNull CommitRef first, @NotNull CommitRef second, @NotNull String patch) {
	@NotNull
	static PairComparison of(@NotNull CommitRef first, @NotNull CommitRef second, @NotNull ContentStore store)
		throws DiffException {
		return new PairComparison(first, second, new String(
			store.git("diff", "--no-color", first.getId().asString(), second.getId().asString()), StandardCharsets.UTF_8));
	}
}
