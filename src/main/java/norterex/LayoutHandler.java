package norterex;

// What the painters of a DiffTextView ask of it.
final class LayoutHandler {
	private final DiffTextView view;

	LayoutHandler(DiffTextView view) {
		this.view = view;
	}

	// The 0-based line of the view's side shown on a display line, or -1.
	int sideLine(int line) {
		TextContent content = view.diffModel;
		if (!(content instanceof RangeBase range) || line >= range.getLineCount()) {
			return -1;
		}
		return view.getSide().isLeft() ? range.leftIndex(line) : range.rightIndex(line);
	}

	boolean isSelected(int line) {
		return view.isSelected(line);
	}
}
