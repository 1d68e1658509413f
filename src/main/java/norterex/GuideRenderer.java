package norterex;

import org.eclipse.swt.graphics.GC;

final class GuideRenderer {
	private GuideRenderer() {
	}

	// A short vertical guide at the indent of a wrapped continuation row.
	static void drawGuide(GC gc, int x, int y, int lineHeight) {
		gc.drawLine(x, y + 2, x, y + lineHeight - 2);
	}
}
