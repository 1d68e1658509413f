/*
 * Builds table cell renderers for moved spans. Each draws an underlined "moved N lines #k" label
 * only on the span's first row and nothing on the rest. Running the renderer runs its link task
 * for the given side and line.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

final class MoveLinkRenderers {
	private MoveLinkRenderers() {
	}

	// The link cell of a moved span [fromLine, toLineInclusive], shown on its first line; a click runs the MoveLinkTask.
	@NotNull
	static CellRenderer create(@NotNull ColorScheme colors, @NotNull MoveLinkListener listener, int sideIndex, int line,
	                           int moveId, int fromLine, int toLineInclusive) {
		return new Link(colors, new MoveLinkTask(listener, Side.values()[sideIndex], line), fromLine,
		                toLineInclusive - fromLine + 1, moveId);
	}

	private static final class Link extends CellRenderer<Integer> implements Runnable {
		private final ColorScheme colors;
		private final MoveLinkTask task;
		private final int fromLine;
		private final String label;

		Link(ColorScheme colors, MoveLinkTask task, int fromLine, int lineCount, int moveId) {
			super("Move");
			this.colors = colors;
			this.task = task;
			this.fromLine = fromLine;
			// The move id is shown counting from 1. For example, moveId 0 over 3 lines gives "⇄
			// moved 3 lines #1", and a single line gives "line".
			this.label = "\u21c4 moved " + lineCount + (lineCount == 1 ? " line" : " lines") + " #" + (moveId + 1);
		}

		@Override
		public void run() {
			task.run();
		}

		@Override
		protected void measureItem(@NotNull Integer row, @NotNull TextLayout layout, @NotNull Event event) {
			layout.setText(label);
			// Every row measures the full label width, even rows where nothing is painted.
			event.width = layout.getBounds().width;
		}

		@Override
		protected void paintItem(@NotNull Integer row, int x, int y, int width, int height, @NotNull TextLayout layout,
		                         @NotNull GC gc, @NotNull Event event) {
			if (row == fromLine) {
				gc.setForeground(colors.getLinkColor());
				gc.drawString(label, x, y, true);
				// Draws the underline 2 pixels above the cell bottom, as wide as the label.
				gc.drawLine(x, y + height - 2, x + gc.stringExtent(label).x, y + height - 2);
			}
		}

		@Override
		@NotNull
		public String getItemText(@NotNull Integer row) {
			return label;
		}

		@Override
		public int compare(@NotNull Integer a, @NotNull Integer b, boolean polishedStrings) {
			// Rows sort by their line number.
			return Integer.compare(a, b);
		}
	}
}
