/*
 * Process-wide singleton, created eagerly when the class loads, that holds one PanelLayout shared
 * by every caller of getLayout.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LayoutRegistry {
	private static final LayoutRegistry INSTANCE = new LayoutRegistry();
	private final PanelLayout layout = new PanelLayout();

	@NotNull
	static LayoutRegistry getInstance() {
		return INSTANCE;
	}

	@NotNull
	PanelLayout getLayout() {
		return layout;
	}
}
