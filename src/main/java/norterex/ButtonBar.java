/*
 * A composite that lays out buttons in one row or column. Wrapping is optional, and the top and
 * bottom margins are zero. addMenuButton adds a push button that, on each click, opens a newly
 * filled pop-up menu just below itself.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

final class ButtonBar extends Composite {
	ButtonBar(@NotNull Composite parent, boolean vertical, boolean flat, boolean wrap) {
		super(parent, SWT.NONE);
		final RowLayout layout = new RowLayout(vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
		layout.wrap = wrap;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		setLayout(layout);
	}

	@NotNull
	Button addMenuButton(@NotNull Image image, @NotNull String text, @NotNull Consumer<MenuBuilder> filler) {
		final Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> {
			// A new menu is built on every selection, so the filler runs each time and can add
			// items that reflect the state at the moment of the click.
			final Menu menu = new Menu(button);
			filler.accept(new MenuBuilder(menu));
			// toDisplay maps the button's bottom-left corner, (0, height), to screen coordinates,
			// and the menu opens there.
			final Point location = button.toDisplay(0, button.getSize().y);
			menu.setLocation(location);
			menu.setVisible(true);
		});
		return button;
	}
}
