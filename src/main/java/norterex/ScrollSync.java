package norterex;

import java.util.List;

import org.eclipse.swt.custom.StyledText;

// Keeps the horizontal scroll position of other texts at that of a source text.
final class ScrollSync {
	private final StyledText source;
	private final List<StyledText> targets;

	ScrollSync(StyledText source, List<StyledText> targets) {
		this.source = source;
		this.targets = targets;
	}

	void syncScroll() {
		int pixel = source.getHorizontalPixel();
		for (StyledText target : targets) {
			if (!target.isDisposed() && target.getHorizontalPixel() != pixel) {
				target.setHorizontalPixel(pixel);
			}
		}
	}
}
