/*
 * Immutable bundle of a progress service, a modal flag and a context, with no behaviour of its
 * own.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ProgressScope {
	private final @NotNull ProgressService service;
	private final boolean modal;
	private final @NotNull Context context;

	ProgressScope(@NotNull ProgressService service, boolean modal, @NotNull Context context) {
		this.service = service;
		this.modal = modal;
		this.context = context;
	}
}
