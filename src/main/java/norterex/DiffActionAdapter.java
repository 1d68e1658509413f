/*
 * Forwards VCS info to the perform method of the wrapped diff action.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DiffActionAdapter {
	private final DiffAction action;

	DiffActionAdapter(@NotNull DiffAction action) {
		this.action = action;
	}

	void perform(@NotNull VcsInfo info) {
		action.perform(info);
	}
}
