/*
 * createLabel returns the given text unchanged; kind and parent do not affect the result.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ControlFactory {
	private ControlFactory() {
	}

	@NotNull
	static String createLabel(@NotNull String text, @NotNull LabelKind kind, @NotNull Composite parent) {
		return text;
	}
}
