/*
 * Splits a menu label at its first tab so that the text can be replaced while the accelerator part
 * is kept.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LabelText {
	private @NotNull String text = "";
	private @NotNull String accelerator = "";

	void parse(@NotNull String label) {
		final int tab = label.indexOf('\t');
		text = tab < 0 ? label : label.substring(0, tab);
		// The tab stays with the accelerator: "Open\tCtrl+O" gives the text "Open" and the
		// accelerator "\tCtrl+O", and build rejoins the two exactly.
		accelerator = tab < 0 ? "" : label.substring(tab);
	}

	void setText(@NotNull String text) {
		this.text = text;
	}

	@NotNull
	String build() {
		return text + accelerator;
	}
}
