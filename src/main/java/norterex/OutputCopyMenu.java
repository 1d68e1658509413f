/*
 * Context menu for the output text widget that offers a single Copy item; the item reaches the
 * output view through this menu's owner.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

class OutputCopyMenu extends TextMenuBase {
	final OutputView owner;

	OutputCopyMenu(OutputView owner, StyledText textWidget, Context context) {
		super(textWidget, context);
		this.owner = owner;
	}

	@Override
	protected void fillMenu(@NotNull Point mouseClickPoint, @NotNull MenuBuilder builder) {
		builder.add(new CopySelectionMenuItem(this, "Copy"));
	}
}
