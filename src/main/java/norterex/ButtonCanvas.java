/*
 * Sizes the button's canvas from its font and label text, adding the fixed plus-sign and padding
 * constants kept on ToolbarButton.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

class ButtonCanvas extends Canvas {
	final ToolbarButton owner;

	ButtonCanvas(ToolbarButton owner, Composite parent, int style) {
		super(parent, style);
		this.owner = owner;
	}

	@Override
	public Point computeSize(int widthHint, int heightHint, boolean changed) {
		GC gc = new GC(this);
		try {
			gc.setFont(getFont());
			Point labelSize = gc.stringExtent(owner.label);
			// Width is padding, plus sign, gap, label and padding. Height is the taller of label
			// and plus sign, with padding above and below. Example: a 40x15 label gives
			// 8+12+6+40+8 = 74 by 15+8 = 23.
			Point size = new Point(
					ToolbarButton.HORIZONTAL_PADDING + ToolbarButton.PLUS_SIZE + ToolbarButton.PLUS_GAP
							+ labelSize.x + ToolbarButton.HORIZONTAL_PADDING,
					Math.max(labelSize.y, ToolbarButton.PLUS_SIZE) + ToolbarButton.VERTICAL_PADDING * 2);
			// Each hint replaces only its own axis, so a width hint alone keeps the measured
			// height.
			if (widthHint != SWT.DEFAULT) {
				size.x = widthHint;
			}
			if (heightHint != SWT.DEFAULT) {
				size.y = heightHint;
			}
			return size;
		} finally {
			// The GC holds a native resource, so it is disposed even if measuring throws.
			gc.dispose();
		}
	}
}
