/*
 * Shows a fresh context menu on each menu-detect event of a styled text, lets a subclass fill it
 * for the clicked point, and disposes it after it hides.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

abstract class TextMenuBase {
	TextMenuBase(@NotNull StyledText text, @NotNull Context context) {
		text.addListener(SWT.MenuDetect, event -> {
			// A listener earlier in the chain may have vetoed the menu by clearing doit.
			if (!event.doit) {
				return;
			}
			final Menu menu = new Menu(text);
			// The event's display coordinates are converted to coordinates relative to the text
			// control before the subclass sees them.
			fillMenu(text.toControl(event.x, event.y), new MenuBuilder(menu));
			menu.setLocation(event.x, event.y);
			menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
			menu.setVisible(true);
		});
	}

	protected abstract void fillMenu(@NotNull Point mouseClickPoint, @NotNull MenuBuilder builder);
}
