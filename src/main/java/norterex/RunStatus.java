/*
 * Run states, each carrying a display label. STALE is labelled "Interrupted", and the others match
 * their names.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

enum RunStatus {
	RUNNING("Running"),
	STALE("Interrupted"),
	FAILED("Failed"),
	CANCELLED("Cancelled"),
	COMPLETED("Completed");

	private final @NotNull String label;

	RunStatus(@NotNull String label) {
		this.label = label;
	}

	@NotNull String getLabel() {
		return this.label;
	}
}
