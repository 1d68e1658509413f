/*
 * Saves and restores a GC's colors, font, line width and alpha on one static stack shared by every
 * GC. Also offers display-scale helpers.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

final class GraphicsState {
	private static final Deque<Object[]> SAVED = new ArrayDeque<>();

	private GraphicsState() {
	}

	/**
	 * Returns the stack depth after the push, which restore uses as the level to unwind to.
	 */
	static int save(@NotNull GC gc) {
		SAVED.push(new Object[]{gc, gc.getForeground(), gc.getBackground(), gc.getFont(), gc.getLineWidth(), gc.getAlpha()});
		return SAVED.size();
	}

	/**
	 * Pops every entry at or above state, but applies only the entry at exactly that depth, and
	 * only if it was saved from the same GC. Example: saves returning 1 and then 2, followed by
	 * restore(gc, 1), drop both and reapply the first.
	 */
	static void restore(@NotNull GC gc, int state) {
		while (SAVED.size() >= state) {
			final Object[] saved = SAVED.pop();
			if (SAVED.size() == state - 1 && saved[0] == gc) {
				gc.setForeground((Color) saved[1]);
				gc.setBackground((Color) saved[2]);
				gc.setFont((Font) saved[3]);
				gc.setLineWidth((Integer) saved[4]);
				gc.setAlpha((Integer) saved[5]);
			}
		}
	}

	static int getUnit(@NotNull Display display) {
		// Gives one unit per 96 dpi of vertical resolution, rounded and at least 1. Example: 144
		// dpi gives 1.5, which rounds to 2.
		return Math.max(1, Math.round(display.getDPI().y / 96f));
	}

	static int getUnit(@NotNull Control control) {
		return getUnit(control.getDisplay());
	}

	static int getCharWidth(@NotNull StyledText text) {
		return getUnit(text);
	}

	static boolean isTextOnly(@NotNull Event event) {
		return event.gc == null;
	}

	static boolean isDirty(@NotNull Control control) {
		return false;
	}
}
