/*
 * Binds MOD1+A (Ctrl on most platforms, Command on macOS) on a styled text so that it selects all
 * of its text.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

final class TextInputAdapter {
	TextInputAdapter(@NotNull StyledText text) {
		text.setKeyBinding(SWT.MOD1 | 'a', ST.SELECT_ALL);
	}
}
