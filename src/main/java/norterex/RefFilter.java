/*
 * Commit filter keyed by ref names. The names are copied into an unmodifiable set, and equality
 * and hash depend only on that set, not on the parent's state.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class RefFilter extends CommitFilter {
	private final @NotNull Set<String> refs;

	RefFilter(@NotNull Set<String> refs) {
		super(Set.of());
		this.refs = Set.copyOf(refs);
	}

	@NotNull
	Set<String> getRefs() {
		return refs;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RefFilter other && refs.equals(other.refs);
	}

	@Override
	public int hashCode() {
		return refs.hashCode();
	}
}
