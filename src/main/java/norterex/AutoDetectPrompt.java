/*
 * Shows an application-modal dialog. It is parented to the context's shell when that shell exists
 * and is not disposed, and is top-level otherwise. It runs its own event loop until the dialog is
 * gone and then runs exactly one of the two callbacks. Only the Apply button leads to apply; the
 * other button, or closing the window any other way, leads to otherwise.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** Asks whether the Codex settings found by Auto-Detect replace the ones on the page. */
final class AutoDetectPrompt {
	private AutoDetectPrompt() {
	}

	static void confirm(@NotNull Context context, @NotNull Runnable apply, @NotNull Runnable otherwise) {
		Display display = Display.getDefault();
		Shell shell = context.shell != null && !context.shell.isDisposed()
				? new Shell(context.shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
				: new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Codex Auto-Detect");
		shell.setLayout(new GridLayout(2, true));
		Label message = new Label(shell, SWT.WRAP);
		message.setText("Codex was found. Apply the detected settings? This replaces the executable, the arguments, "
				+ "the defaults, the sandboxing and the containerized Codex settings on this page.");
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		data.widthHint = 420;
		message.setLayoutData(data);
		// A one-element array lets the button listener set a flag that is read after the loop,
		// since a lambda cannot assign a captured local.
		boolean[] applied = {false};
		Button yes = new Button(shell, SWT.PUSH);
		yes.setText("Apply");
		yes.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
		yes.addListener(SWT.Selection, event -> {
			applied[0] = true;
			shell.close();
		});
		Button no = new Button(shell, SWT.PUSH);
		no.setText("Keep Current Settings");
		no.addListener(SWT.Selection, event -> shell.close());
		// Pressing Enter triggers Apply.
		shell.setDefaultButton(yes);
		shell.pack();
		shell.open();
		// Blocks the caller while dispatching events until the shell is disposed. readAndDispatch
		// requires this to run on the display's thread.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		(applied[0] ? apply : otherwise).run();
	}
}
