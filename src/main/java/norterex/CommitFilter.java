/*
 * Immutable set of commit queries with value equality; equals requires the exact same class, so a
 * subclass instance never equals a plain filter, even with equal queries.
 */
package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class CommitFilter {
	private final @NotNull Set<CommitQuery> queries;

	CommitFilter(@NotNull Set<CommitQuery> queries) {
		this.queries = Set.copyOf(queries);
	}

	@NotNull
	Set<CommitQuery> getQueries() {
		return queries;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && queries.equals(((CommitFilter) o).queries);
	}

	@Override
	public int hashCode() {
		return Objects.hash(queries);
	}
}
