/*
 * Draws and drives a custom button on a double-buffered canvas: a plus sign followed by the
 * action's label. A property listener mirrors the action's enabled state and tooltip, and it is
 * removed when the canvas is disposed. The action runs on a left click released inside the canvas,
 * or on Enter or Space pressed without modifiers. The pressed and hovered flags feed painting, and
 * the accessibility adapters read the label and the pressed flag.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

final class ToolbarButton {
	/**
	 * Pixel sizes shared with ButtonCanvas, whose computed size must match the layout drawn in
	 * paint.
	 */
	static final int PLUS_SIZE = 12;
	static final int PLUS_GAP = 6;
	static final int HORIZONTAL_PADDING = 8;
	static final int VERTICAL_PADDING = 4;

	private final @NotNull Action action;
	final @NotNull String label;
	final @NotNull Canvas canvas;
	private final @NotNull ChangeListener actionListener;
	private boolean hovered;
	boolean pressed;

	ToolbarButton(@NotNull Action action, @NotNull Composite parent) {
		this.action = action;
		this.label = ControlFactory.createLabel(StringUtil.toPlainText(action.getName()),
				LabelKind.button, parent);
		this.canvas = new ButtonCanvas(this, parent, SWT.DOUBLE_BUFFERED);

		EdtRunner.getInstance().register(this.canvas);
		// The initial enabled state and tooltip are copied from the action, and the listener below
		// keeps them in step.
		this.canvas.setEnabled(action.isEnabled());
		this.canvas.setToolTipText(action.getToolTip());
		ControlBinder.bind(this.label, this.canvas);
		this.canvas.getAccessible().addAccessibleControlListener(new ButtonAccessibility(this, action));

		this.canvas.getAccessible().addAccessibleActionListener(new ButtonActions(this, action));
		this.actionListener = property -> {
			// Property events that arrive after the canvas is disposed are dropped.
			if (this.canvas.isDisposed()) {
				return;
			}
			if ("Enabled".equals(property)) {
				this.canvas.setEnabled(action.isEnabled());
				// Any enabled change clears pressed, so a button disabled mid-press is not drawn
				// pressed.
				this.pressed = false;
			}
			if ("Enabled".equals(property) || "ToolTip".equals(property)
					|| "Keystroke".equals(property)) {
				this.canvas.setToolTipText(action.getToolTip());
				this.canvas.redraw();
			}
		};
		action.addListener(this.actionListener);
		this.canvas.addListener(SWT.Paint, event -> paint(event.gc));
		this.canvas.addListener(SWT.Resize, event -> this.canvas.redraw());
		this.canvas.addListener(SWT.MouseEnter, event -> setHovered(true));
		this.canvas.addListener(SWT.MouseExit, event -> setHovered(false));
		this.canvas.addListener(SWT.MouseDown, this::onMouseDown);
		this.canvas.addListener(SWT.MouseUp, this::onMouseUp);
		this.canvas.addListener(SWT.FocusIn, event -> this.canvas.redraw());
		this.canvas.addListener(SWT.FocusOut, event -> this.canvas.redraw());
		this.canvas.addListener(SWT.Traverse, this::onTraverse);
		this.canvas.addListener(SWT.KeyDown, this::onKeyDown);
		// Removing the listener on dispose stops further callbacks into this button once the
		// canvas is gone.
		this.canvas.addListener(SWT.Dispose, event -> action.removeListener(this.actionListener));
	}

	@NotNull
	Control getCanvas() {
		return this.canvas;
	}

	private void setHovered(boolean value) {
		// Repaints only when the hover state actually changes.
		if (hovered == value) {
			return;
		}
		hovered = value;
		canvas.redraw();
	}

	private void onMouseDown(@NotNull Event event) {
		// Only a left-button press on an enabled action starts a press.
		if (event.button != 1 || !action.isEnabled()) {
			return;
		}
		canvas.setFocus();
		pressed = true;
		// Capture keeps routing mouse events to this canvas even if the pointer is released
		// outside it.
		canvas.setCapture(true);
		canvas.redraw();
	}

	private void onMouseUp(@NotNull Event event) {
		if (event.button != 1 || !pressed) {
			return;
		}
		pressed = false;
		// The release point is checked against the canvas size, and the action must still be
		// enabled. Example: on a 74x23 canvas, a release at (80, 10) is outside, so nothing runs.
		Point size = canvas.getSize();
		boolean inside = action.isEnabled()
				&& Geometry.isInRange(0L, event.x, size.x)
				&& Geometry.isInRange(0L, event.y, size.y);
		canvas.setCapture(false);
		canvas.redraw();
		if (inside) {
			action.run();
		}
	}

	private void onKeyDown(@NotNull Event event) {
		// Keys are left alone if already consumed, if the action is disabled, or if any modifier
		// is held.
		if (!event.doit || !action.isEnabled() || (event.stateMask & SWT.MODIFIER_MASK) != 0) {
			return;
		}
		int key = event.keyCode & SWT.KEY_MASK;
		// Accepts Return, keypad Enter or Space, matched either by key code or by the typed space
		// character.
		if (key != SWT.CR && key != SWT.KEYPAD_CR && key != SWT.SPACE && event.character != ' ') {
			return;
		}
		// The key is marked consumed before the action runs.
		event.doit = false;
		action.run();
	}

	private void onTraverse(@NotNull Event event) {
		// Tab and Shift+Tab traversal is allowed, so focus can leave the canvas; other traversal
		// details are left as they are.
		if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
			event.doit = true;
		}
	}

	private void paint(@NotNull GC gc) {
		Rectangle bounds = canvas.getClientArea();
		// Nothing is drawn for an empty client area.
		if (bounds.width <= 0 || bounds.height <= 0) {
			return;
		}
		Color background = canvas.getBackground();
		Color foreground = canvas.getForeground();
		gc.setBackground(background);
		gc.fillRectangle(bounds);
		// The hover fill covers the whole area while hovered or pressed, but only for an enabled
		// action. It falls back to the system list-selection colour when no theme colour is found.
		if (action.isEnabled() && (hovered || pressed)) {
			Color hover = ColorRegistry.getColor("toolBar.hover", canvas);
			if (hover == null) {
				hover = canvas.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
			}
			gc.setBackground(hover);
			gc.fillRectangle(bounds);
		}
		if (canvas.isFocusControl()) {
			Color focus = ColorRegistry.getColor("toolBar.background.selected.highlight", canvas);
			gc.setForeground(focus != null ? focus : foreground);
			// The one-pixel focus outline is inset by one so its right and bottom edges stay
			// inside the area. It is skipped when the area is too small.
			if (bounds.width > 1 && bounds.height > 1) {
				gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
			}
		}
		gc.setFont(canvas.getFont());
		// Foreground changes are made inside a saved graphics state that is restored in the
		// finally block.
		int state = GraphicsState.save(gc);
		try {
			gc.setForeground(action.isEnabled() ? foreground : canvas.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			Point labelSize = gc.stringExtent(label);
			int press = pressed ? 1 : 0;
			// The plus sign shrinks on short buttons: height minus 8, capped at 12 and at least 0.
			// Example: height 23 gives min(12, 15) = 12, and height 14 gives 6.
			int plusSize = Math.min(PLUS_SIZE, Math.max(0, bounds.height - 8));
			int plusLeft = HORIZONTAL_PADDING + press;
			// Content shifts one pixel right and down while pressed.
			int plusTop = Math.max(0, (bounds.height - plusSize) / 2) + press;
			// Example: plusLeft 8 and plusSize 12 put the centre at x = 14.
			int centerX = plusLeft + plusSize / 2;
			int centerY = plusTop + plusSize / 2;
			// plus sign left of the label
			gc.setLineWidth(1);
			gc.drawLine(plusLeft, centerY, plusLeft + plusSize, centerY);
			gc.drawLine(centerX, plusTop, centerX, plusTop + plusSize);
			// The label starts after the plus sign and gap, is centred vertically, and is drawn
			// with a transparent background.
			int labelX = plusLeft + plusSize + PLUS_GAP;
			int labelY = Math.max(0, (bounds.height - labelSize.y) / 2) + press;
			gc.drawString(label, labelX, labelY, true);
		} finally {
			GraphicsState.restore(gc, state);
		}
	}
}
