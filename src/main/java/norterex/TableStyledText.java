package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

// The text widget of a view, on whose rows a table renderer paints cells.
class TableStyledText extends StyledText {
	/**
	 * Style bits go to StyledText unchanged.
	 */
	TableStyledText(Composite parent, int style) {
		super(parent, style);
	}
}
