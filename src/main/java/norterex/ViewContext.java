package norterex;

import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.Nullable;

// What the text views of one window share.
final class ViewContext {
	@Nullable
	final Font font;

	ViewContext(@Nullable Font font) {
		this.font = font;
	}
}
