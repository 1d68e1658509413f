package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ControlFactory {
	private ControlFactory() {
	}

	@NotNull
	static String createLabel(@NotNull String text, @NotNull ButtonStyle2 style, @NotNull Composite parent) {
		return text;
	}
}
