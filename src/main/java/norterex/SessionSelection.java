/*
 * Holds the selected sessions as an immutable copy, wrapped in a Selection.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class SessionSelection {
	record Selection(@NotNull List<SessionRecord> sessions) {
		boolean canDelete() {
			// Deleting needs at least one session and none reported as RUNNING. Stale sessions,
			// whose live flag is off, may be deleted.
			return !sessions.isEmpty() && sessions.stream().noneMatch(session -> session.getState() == RunStatus.RUNNING);
		}
	}

	private @NotNull Selection selection = new Selection(List.of());

	@NotNull
	Selection getSelection() {
		return selection;
	}

	@NotNull
	List<SessionRecord> getSelectedSessions() {
		return selection.sessions();
	}

	void setSelectedSessions(@NotNull List<SessionRecord> sessions) {
		selection = new Selection(List.copyOf(sessions));
	}
}
