/*
 * setContent and updateRange only store state and request a redraw; all drawing happens in paint.
 * paint maps line numbers to pixels with integer proportion in yOf. It fills each item's band
 * first and then draws the visible-range frame on top. Clicks use the same proportion in reverse.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

// Overview strip: every item's line range scaled to the strip's height, and a frame around the visible lines.
// A click tells the listener the line at that height.
final class AnnotationPane extends Canvas {
	private int lineCount;
	@Nullable
	private List items;
	@Nullable
	private AnnotationColors colors;
	private int top;
	private int bottom;
	@Nullable
	private AnnotationListener listener;

	AnnotationPane(Composite parent) {
		super(parent, SWT.DOUBLE_BUFFERED);
		addListener(SWT.Paint, event -> paint(event.gc));
		addListener(SWT.MouseDown, event -> {
			if (listener != null && lineCount > 0) {
				// The minimum of 1 avoids division by zero before the pane has a height.
				int height = Math.max(1, getClientArea().height);
				listener.annotationClicked(Math.min(lineCount - 1, event.y * lineCount / height));
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Always 12 pixels wide; 64 pixels high unless a height hint is given.
		return new Point(12, hHint == SWT.DEFAULT ? 64 : hHint);
	}

	void setListener(AnnotationListener listener) {
		this.listener = listener;
	}

	void setContent(int lineCount, @Nullable List items, @Nullable AnnotationColors colors) {
		this.lineCount = lineCount;
		this.items = items;
		this.colors = colors;
		redraw();
	}

	void updateRange(int top, int bottom) {
		// Redraws only when the visible range actually changes.
		if (top != this.top || bottom != this.bottom) {
			this.top = top;
			this.bottom = bottom;
			redraw();
		}
	}

	private int yOf(int line, Rectangle area) {
		return area.y + line * area.height / Math.max(1, lineCount);
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		if (lineCount == 0) {
			return;
		}
		Color frame = getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
		if (items != null && colors != null) {
			for (Object item : items) {
				int y = yOf(colors.getStartIndex(item), area);
				// At least 2 pixels high, so a one-line item in a long text stays visible.
				int height = Math.max(2, yOf(colors.getEndIndex(item), area) - y);
				gc.setBackground(colors.getColor(item, frame));
				gc.fillRectangle(area.x + 2, y, area.width - 4, height);
			}
		}
		gc.setForeground(frame);
		int y = yOf(top, area);
		// The frame covers top through bottom inclusive, so it ends at yOf(bottom + 1).
		// drawRectangle paints one pixel beyond the given width and height, hence the -1 on each.
		gc.drawRectangle(area.x, y, area.width - 1, Math.max(2, yOf(bottom + 1, area) - y) - 1);
	}
}
