package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LogQuery {
	private final @Nullable RefScope scope;
	private final @NotNull Set<String> refNames;
	private final @NotNull FilterMode filterMode;
	private final @Nullable CommitFilter filter;
	private final @NotNull Set<?> anchors;
	private final @Nullable CommitId reveal;
	private final @Nullable Ref firstRef;

	private LogQuery(@Nullable RefScope scope, @NotNull Set<String> refNames, @NotNull FilterMode filterMode, @Nullable CommitFilter filter, @NotNull Set<?> anchors, @Nullable CommitId reveal, @Nullable Ref firstRef) {
		this.scope = scope;
		this.refNames = refNames;
		this.filterMode = filterMode;
		this.filter = filter;
		this.anchors = anchors;
		this.reveal = reveal;
		this.firstRef = firstRef;
	}

	@NotNull
	static LogQuery forScope(@NotNull RefScope scope, @NotNull FilterMode filterMode, @Nullable CommitFilter filter, @Nullable Set<?> anchors) {
		// Anchors are copied, and null means none. Set.copyOf rejects null elements.
		return new LogQuery(scope, Set.of(), filterMode, filter, anchors != null ? Set.copyOf(anchors) : Set.of(), null, null);
	}

	@NotNull
	static LogQuery forRefs(@NotNull Set<String> names, @NotNull FilterMode filterMode, @Nullable CommitFilter filter) {
		// Copied into an insertion-ordered set, since resolve takes the first name.
		return new LogQuery(null, new LinkedHashSet<>(names), filterMode, filter, Set.of(), null, null);
	}

	@NotNull
	LogQuery revealing(@NotNull CommitId id) {
		// Keeps firstRef, whereas the static factories leave it null.
		return new LogQuery(scope, refNames, filterMode, filter, anchors, id, firstRef);
	}

	@Nullable
	RefScope getScope() {
		return scope;
	}

	@Nullable
	Ref getFirstRef() {
		return firstRef;
	}

	@NotNull
	LogQuery resolve(@NotNull RefState refs) {
		// Null when no names were given or the first name is unknown.
		final Ref first = refNames.isEmpty() ? null : refs.find(refNames.iterator().next());
		return new LogQuery(scope, refNames, filterMode, filter, anchors, reveal, first);
	}

	@NotNull
	SelectionRequest selection() {
		// Duplicate queries merge, and order is not kept.
		final Set<CommitQuery> queries = new HashSet<>();
		if (filter != null) {
			queries.addAll(filter.getQueries());
		}
		if (reveal != null) {
			queries.add(new CommitQuery(reveal));
		}
		return new SelectionRequest(queries);
	}

	@Nullable
	CommitId getReveal() {
		return reveal;
	}

	@NotNull
	List<String> revisions(@NotNull RefState refs) {
		// Insertion-ordered with duplicates dropped, e.g. a reveal id already added from a stash.
		final Set<String> revisions = new LinkedHashSet<>();
		// HEAD is added only for scope queries, and only when there is a head.
		if (refs.getHead() != null && scope != null) {
			revisions.add("HEAD");
		}
		if (scope == RefScope.localAndMainBranches) {
			for (Ref ref : refs.all()) {
				final String name = ref.getName();
				// && binds tighter than ||: every local branch is taken, plus remote branches
				// ending in /main or /master.
				if (ref instanceof LocalBranchRef || name.endsWith("/main") && ref instanceof RemoteBranchRef || name.endsWith("/master") && ref instanceof RemoteBranchRef) {
					revisions.add(name);
				}
			}
		}
		else if (scope == RefScope.headWithStashes) {
			for (Ref stash : refs.getStashes()) {
				// Throws NullPointerException for a stash without a target id.
				revisions.add(Objects.requireNonNull(stash.target().id()).asString());
			}
		}
		for (String name : refNames) {
			// Names not found in refs are dropped.
			if (refs.find(name) != null) {
				revisions.add(name);
			}
		}
		for (Object anchor : anchors) {
			// Only Ref anchors with a target id count.
			if (anchor instanceof Ref ref && ref.target().id() != null) {
				revisions.add(ref.target().id().asString());
			}
		}
		if (reveal != null) {
			revisions.add(reveal.asString());
		}
		return new ArrayList<>(revisions);
	}

	@Override
	public boolean equals(Object o) {
		// firstRef is left out, so a resolved query equals its unresolved form.
		return o instanceof LogQuery q && scope == q.scope && refNames.equals(q.refNames) && filterMode == q.filterMode
				&& Objects.equals(filter, q.filter) && anchors.equals(q.anchors) && Objects.equals(reveal, q.reveal);
	}

	@Override
	public int hashCode() {
		// Leaving out anchors keeps hashCode consistent, as equal queries have equal anchors.
		return Objects.hash(scope, refNames, filterMode, filter, reveal);
	}
}
