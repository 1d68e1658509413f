/*
 * Answers ref lookups over a `RefState`: the ref for an upstream's full name, all refs, and the
 * first highlighted local branch.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BranchIndex {
	private final @NotNull RefState refs;

	BranchIndex(@NotNull RefState refs) {
		this.refs = refs;
	}

	@Nullable
	Ref remoteFor(@NotNull RefName upstream) {
		return refs.find(upstream.getName());
	}

	@NotNull
	Collection<Ref> allRefs() {
		return refs.all();
	}

	@Nullable
	Ref selectedRef() {
		// The first match in the order `all()` yields wins; null when no local branch is
		// highlighted.
		for (Ref ref : refs.all()) {
			if (ref instanceof LocalBranchRef && ref.isHighlighted()) {
				return ref;
			}
		}
		return null;
	}
}
