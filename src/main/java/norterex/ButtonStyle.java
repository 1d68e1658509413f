/*
 * Collects buttons and then gives them one common width: finish measures each button's preferred
 * width and sets the largest as the width hint.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.jetbrains.annotations.NotNull;

final class ButtonStyle {
	private final List<Button> buttons = new ArrayList<>();

	private ButtonStyle() {
	}

	@NotNull
	static ButtonStyle create() {
		return new ButtonStyle();
	}

	void apply(@NotNull Button button) {
		buttons.add(button);
	}

	void finish() {
		int width = 0;
		for (Button button : buttons) {
			width = Math.max(width, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		}
		for (Button button : buttons) {
			// Only buttons whose layout data is a GridData receive the hint. Others are measured
			// but left unchanged, so layout data must be set before finish runs.
			if (button.getLayoutData() instanceof GridData data) {
				data.widthHint = width;
			}
		}
	}
}
