/*
 * Bundles a ref state with a list of commits and a filter term named for commits. getRefs lists
 * the names of the main refs followed by notes refs, leaving out HEAD and stashes. hasBranches
 * reports whether any ref is a local branch.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RefSnapshot {
	private final @NotNull RefState refs;
	private final @NotNull List<Commit> commits;
	private final @NotNull FilterTerm filterTerm = new FilterTerm("Commits");

	RefSnapshot(@NotNull RefState refs, @NotNull List<Commit> commits) {
		this.refs = refs;
		this.commits = commits;
	}

	@NotNull
	List<Commit> commits() {
		return commits;
	}

	@NotNull
	FilterTerm filterTerm() {
		return filterTerm;
	}

	boolean hasBranches() {
		return refs.all().stream().anyMatch(LocalBranchRef.class::isInstance);
	}

	@NotNull
	List<RefName> getRefs() {
		final List<RefName> options = new ArrayList<>();
		for (Ref ref : refs.all()) {
			options.add(ref.refName());
		}
		for (Ref ref : refs.getNotes()) {
			options.add(ref.refName());
		}
		return options;
	}
}
