/*
 * Helpers for the SWT UI thread. They queue runnables on a display, but only while it, or a given
 * control, is not disposed. They also check which thread the caller is on, put text on the
 * clipboard, and supply the system font plus a bold variant created on first use. The clipboard
 * and font helpers use Display.getCurrent(), so they must be called on the UI thread.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class EdtRunner {
	private static final EdtRunner INSTANCE = new EdtRunner();
	/**
	 * Created by the first getHeaderFont call, then reused by the singleton; nothing here disposes
	 * it.
	 */
	private @Nullable Font headerFont;

	private EdtRunner() {
	}

	@NotNull
	static EdtRunner getInstance() {
		return INSTANCE;
	}

	static void runOnUi(@NotNull Runnable runnable) {
		runOnUi(runnable, Display.getDefault());
	}

	static void runOnUi(@NotNull Runnable runnable, @NotNull Display display) {
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	static void runOnUi(@NotNull Runnable runnable, @NotNull Control control) {
		if (control.isDisposed()) {
			return;
		}
		// The control is checked again when the runnable runs, because it may be disposed between
		// queuing and running.
		control.getDisplay().asyncExec(() -> {
			if (!control.isDisposed()) {
				runnable.run();
			}
		});
	}

	static void assertEdt() {
		if (Display.getCurrent() == null) {
			throw new IllegalStateException("not on the UI thread");
		}
	}

	static void assertNotEdt() {
		if (Display.getCurrent() != null) {
			throw new IllegalStateException("on the UI thread");
		}
	}

	static void copyToClipboard(@NotNull String text) {
		// Uses the calling thread's display; the clipboard is disposed even if setting its
		// contents throws.
		final Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
		}
		finally {
			clipboard.dispose();
		}
	}

	@NotNull
	Font getDefaultFont() {
		return Display.getCurrent().getSystemFont();
	}

	@NotNull
	Font getHeaderFont() {
		if (headerFont == null) {
			final FontData[] data = getDefaultFont().getFontData();
			// getFontData returns copies, so making them bold changes only the new font, not the
			// system font.
			for (FontData fontData : data) {
				fontData.setStyle(SWT.BOLD);
			}
			headerFont = new Font(Display.getCurrent(), data);
		}
		return headerFont;
	}

	void register(@NotNull Control control) {
		control.setFont(getDefaultFont());
	}
}
