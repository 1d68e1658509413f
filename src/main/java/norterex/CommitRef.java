/*
 * Record naming one commit by id; prints as the id text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record CommitRef(@NotNull CommitId id) {
	@NotNull
	CommitId getId() {
		return id;
	}

	@Override
	public String toString() {
		return id.asString();
	}
}
