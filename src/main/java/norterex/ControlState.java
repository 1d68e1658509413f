/*
 * Holds an unchanging snapshot of a control's enabled and busy flags and its tooltip text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ControlState {
	private final boolean enabled;
	private final boolean busy;
	private final @NotNull String tooltip;

	ControlState(boolean enabled, boolean busy, @NotNull String tooltip) {
		this.enabled = enabled;
		this.busy = busy;
		this.tooltip = tooltip;
	}

	boolean isEnabled() {
		return enabled;
	}

	boolean isBusy() {
		return busy;
	}

	@NotNull
	String getTooltip() {
		return tooltip;
	}
}
