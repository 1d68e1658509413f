/*
 * Builds and runs modal SWT message dialogs, with error, warning, information and question
 * variants all going through show. show lays out an icon, the message, optional details and
 * buttons, then spins the event loop until the dialog closes. It returns whether the main button
 * was pressed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Dialogs {
	private Dialogs() {
	}

	static void showError(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
	                      boolean remember, @Nullable Context context, DialogOption... options) {
		show(id, SWT.ICON_ERROR, title, message, details, context, null);
	}

	static void showWarning(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
	                        boolean remember, @Nullable Context context, DialogOption... options) {
		show(id, SWT.ICON_WARNING, title, message, details, context, null);
	}

	/**
	 * The header becomes the main message, and the message becomes the details text.
	 */
	static void showMessage(@NotNull String id, @NotNull String title, @NotNull String header, @NotNull String message,
	                        boolean remember, @Nullable Context context) {
		show(id, SWT.ICON_INFORMATION, title, header, message, context, null);
	}

	/**
	 * Returns true only when the action button was pressed; Cancel or closing the window gives
	 * false.
	 */
	static boolean ask(@NotNull String id, @NotNull String title, @NotNull String message, @NotNull String action,
	                   @Nullable Context context) {
		return show(id, SWT.ICON_QUESTION, title, message, null, context, action);
	}

	private static boolean show(@NotNull String id, int icon, @NotNull String title, @NotNull String message,
	                            @Nullable String details, @Nullable Context context, @Nullable String action) {
		final Display display = Display.getDefault();
		// Prefers the context's shell while it is alive, then the active shell, then a top-level
		// shell on the display.
		final Shell parent = context != null && context.shell != null && !context.shell.isDisposed()
				? context.shell : display.getActiveShell();
		final Shell shell = parent != null
				? new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
				: new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setData(id);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));
		final Image image = display.getSystemImage(icon);
		final Label iconLabel = new Label(shell, SWT.NONE);
		iconLabel.setImage(image);
		// With details present the icon spans two rows, so the message and details stack to its
		// right.
		iconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, details == null ? 1 : 2));
		final Label messageLabel = new Label(shell, SWT.WRAP);
		messageLabel.setText(message);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (details != null) {
			final Label detailsLabel = new Label(shell, SWT.WRAP);
			detailsLabel.setText(details);
			final GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
			// A fixed width hint makes long details wrap instead of widening the dialog.
			data.widthHint = 420;
			detailsLabel.setLayoutData(data);
		}
		// A one-element array lets the button listener set the result from inside the lambda.
		final boolean[] confirmed = {false};
		final Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
		final Button ok = new Button(buttons, SWT.PUSH);
		ok.setText(action != null ? action : "OK");
		ok.addListener(SWT.Selection, e -> {
			confirmed[0] = true;
			shell.close();
		});
		if (action != null) {
			final Button cancel = new Button(buttons, SWT.PUSH);
			cancel.setText("Cancel");
			cancel.addListener(SWT.Selection, e -> shell.close());
		}
		// Pressing Enter triggers the main button.
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		// Blocks the caller until the shell is disposed, so this must run on the display's UI
		// thread.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return confirmed[0];
	}
}
