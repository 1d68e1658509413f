package norterex;

import org.jetbrains.annotations.NotNull;

enum RunState2 {
	RUNNING("Running"),
	STALE("Interrupted"),
	FAILED("Failed"),
	CANCELLED("Cancelled"),
	COMPLETED("Completed");

	private final @NotNull String label;

	RunState2(@NotNull String label) {
		this.label = label;
	}

	@NotNull String getLabel() {
		return this.label;
	}
}
