package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

// The Changes view's colours: strong ones for annotations and links, light ones for line backgrounds.
final class ColorScheme {
	private final Color added = new Color(60, 160, 60);
	private final Color removed = new Color(200, 70, 70);
	private final Color modified = new Color(80, 120, 200);
	private final Color link = new Color(0, 100, 200);
	private final Color addedLine = new Color(225, 250, 225);
	private final Color removedLine = new Color(255, 228, 228);
	private final Color modifiedLine = new Color(228, 236, 255);
	private final Color modifiedLineWithChanges = new Color(238, 243, 255);
	private final Color movedLine = new Color(255, 243, 205);
	private final Color movedLineWithChanges = new Color(255, 248, 225);
	private final Color folded = new Color(232, 232, 232);
	private final Color meta = new Color(244, 244, 244);
	private final Color foreground = new Color(0, 0, 0);
	private final Color guide = new Color(200, 200, 200);
	private final Color leftChange = new Color(255, 185, 185);
	private final Color rightChange = new Color(165, 230, 165);

	@NotNull
	Color getAddedColor() {
		return added;
	}

	@NotNull
	Color getRemovedColor() {
		return removed;
	}

	@NotNull
	Color getModifiedColor() {
		return modified;
	}

	@NotNull
	Color getLinkColor() {
		return link;
	}

	@NotNull
	Color getAddedColor(boolean background) {
		return background ? addedLine : added;
	}

	@NotNull
	Color getRemovedColor(boolean background) {
		return background ? removedLine : removed;
	}

	// A modified line with marked changes inside gets the lighter colour, so that the changes stand out.
	@NotNull
	Color getModifiedColor(boolean withChanges) {
		return withChanges ? modifiedLineWithChanges : modifiedLine;
	}

	@NotNull
	Color getMovedColor(boolean withChanges) {
		return withChanges ? movedLineWithChanges : movedLine;
	}

	@NotNull
	Color getFoldedColor() {
		return folded;
	}

	@NotNull
	Color getMetaColor() {
		return meta;
	}

	@NotNull
	Color getDefaultColor() {
		return foreground;
	}

	@NotNull
	Color getGuideColor() {
		return guide;
	}

	// Background of the changed characters inside a line of the side.
	@NotNull
	Color getChangeColor(@NotNull Side side) {
		return side.isLeft() ? leftChange : rightChange;
	}
}
