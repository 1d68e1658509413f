/*
 * Pairs a repository with its ref state and loaded graph, any of which may be null, and answers
 * ref-based questions. getRefTable substitutes an empty ref state when none was read. Pull
 * requests, queries and stashes are all built on top of getRefTable.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoStatus {
	private final @Nullable Repository repository;
	private final @Nullable RefState refState;
	private final @Nullable GraphModel graphModel;

	RepoStatus(@Nullable Repository repository, @Nullable RefState refState, @Nullable GraphModel graphModel) {
		this.repository = repository;
		this.refState = refState;
		this.graphModel = graphModel;
	}

	@NotNull
	PullRequests getPullRequests() {
		return new PullRequests(getRefTable());
	}

	@Nullable
	Repository getRepository() {
		return repository;
	}

	@Nullable
	GraphModel getGraphModel() {
		return graphModel;
	}

	@Nullable
	RefState getRefState() {
		return refState;
	}

	@NotNull
	RefState getRefTable() {
		// Each call without refs creates a new empty state, and that state has no HEAD, stashes or
		// notes.
		return refState != null ? refState : new RefState(List.of(), null, List.of());
	}

	@NotNull
	Set<CommitQuery> getQueries(@NotNull CommitFilter filter) {
		// Starts from the filter's own queries. For a ref filter, it adds one query per listed
		// name that matches a ref by full name; names with no match add nothing.
		final Set<CommitQuery> queries = new HashSet<>(filter.getQueries());
		if (filter instanceof RefFilter refFilter) {
			for (String name : refFilter.getRefs()) {
				final Ref ref = getRefTable().find(name);
				if (ref != null) {
					queries.add(new CommitQuery(ref.target().id()));
				}
			}
		}
		return queries;
	}

	@NotNull
	static List<Ref> stashesOf(@NotNull RepoStatus status) {
		return status.getRefTable().getStashes();
	}
}
