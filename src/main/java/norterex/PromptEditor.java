/*
 * Builds and manages the multi-line, wrapping prompt input box. Every modification runs the
 * onChanged callback. Colors come from the color registry and fall back to the widget default when
 * none is registered.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PromptEditor {
	@NotNull
	private final StyledText textWidget;

	PromptEditor(@NotNull Composite parent, @NotNull Runnable onChanged) {
		textWidget = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		Layouts.configure(textWidget, false);
		textWidget.addModifyListener(event -> onChanged.run());
		ControlBinder.bind("prompt", textWidget);
		new TextInputAdapter(textWidget);

		// The margin scales with the display unit; for example, a unit of 2 gives 8 pixels on each
		// side.
		int margin = 4 * GraphicsState.getUnit(textWidget);
		textWidget.setLeftMargin(margin);
		textWidget.setTopMargin(margin);
		textWidget.setRightMargin(margin);
		textWidget.setBottomMargin(margin);

		WidgetUtils.setPreferredSize(textWidget, new Point(300, 100));
		applyColors();
	}

	@NotNull
	final Control getControl() {
		return textWidget;
	}

	@NotNull
	final StyledText getTextWidget() {
		return textWidget;
	}

	@Nullable
	final String getTrimmedText() {
		// Trims spaces, tabs and line breaks, then maps an empty result to null, so a prompt made
		// only of such whitespace reads as null.
		return StringUtil.emptyToNull(StringUtil.trim(textWidget.getText(), " \t\r\n", true, true));
	}

	@NotNull
	final String getText() {
		return textWidget.getText();
	}

	/**
	 * Null counts as empty. Setting the text only on a real change avoids firing the modify
	 * listener, and so onChanged, for identical text.
	 */
	private void setTextIfChanged(@Nullable String text) {
		text = StringUtil.nullToEmpty(text);
		if (!textWidget.getText().equals(text)) {
			textWidget.setText(text);
		}
	}

	private void setEnabledIfChanged(boolean enabled) {
		if (textWidget.getEnabled() != enabled) {
			textWidget.setEnabled(enabled);
		}
	}

	/**
	 * Editability changes only when it differs, but the colors are reapplied on every call.
	 */
	final void setEditableAndRefresh(boolean editable) {
		if (textWidget.getEditable() != editable) {
			textWidget.setEditable(editable);
		}
		applyColors();
	}

	private void applyColors() {
		// A missing registry color resets the widget to its platform default.
		Color bg = ColorRegistry.getColor("styledText.background", textWidget);
		if (bg != null) {
			ColorRegistry.setBackground(bg, textWidget);
		} else {
			textWidget.setBackground(null);
		}
		Color fg = ColorRegistry.getColor("styledText.foreground", textWidget);
		if (fg != null) {
			ColorRegistry.setForeground(fg, textWidget);
		} else {
			textWidget.setForeground(null);
		}
	}
}
