/*
 * Lays out a staged-file count and a Commit button on one row, with a message box spanning both
 * columns below. Commit runs git commit -q -m with the box's text through the command context at
 * the current repository location, then clears the box and notifies the commit listener. The
 * location comes from setSelection or setInput; until one provides it, committing does nothing.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.norterex.AppContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WorkingTreeCommitPanel {
	private final CommandContext commandContext;
	private final Composite view;
	private final Label staged;
	private final Text message;
	private final Button commit;
	private final List<ViewContribution> contributions = new ArrayList<>();
	/**
	 * Optional; the commit callback runs it after clearing the message.
	 */
	private @Nullable Runnable commitListener;
	private @Nullable RepoLocation location;

	WorkingTreeCommitPanel(@NotNull AppContext appContext, @NotNull ModeController modeController, @NotNull ActionHub actionHub,
	                       @NotNull FocusRequester focusRequester, @NotNull CommandContext commandContext, @NotNull UiContext uiContext, @NotNull Composite area) {
		this.commandContext = commandContext;
		view = new Composite(area, SWT.NONE);
		view.setLayout(new GridLayout(2, false));
		staged = new Label(view, SWT.NONE);
		staged.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		commit = new Button(view, SWT.PUSH);
		commit.setText("Commit");
		message = new Text(view, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		message.setMessage("Commit message");
		// Spans both grid columns and takes the extra height.
		message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		commit.addListener(SWT.Selection, e -> commit());
	}

	void commit() {
		if (location == null) {
			return;
		}
		// The message is read when the command is built; the callback clears the box first, then
		// notifies.
		commandContext.run(location, output -> {
			message.setText("");
			if (commitListener != null) {
				commitListener.run();
			}
		}, "commit", "-q", "-m", message.getText());
	}

	void setMessage(@NotNull String text) {
		message.setText(text);
	}

	void setCommitListener(@NotNull Runnable commitListener) {
		this.commitListener = commitListener;
	}

	void addContribution(@NotNull ViewContribution contribution) {
		contributions.add(contribution);
	}

	void setSelection(@NotNull WorkingTreeSelection selection) {
		// A selection without a location keeps the earlier one, but the count still updates, e.g.
		// to "3 staged file(s)".
		if (selection.location() != null) {
			location = selection.location();
		}
		staged.setText(selection.stagedCount() + " staged file(s)");
	}

	void setInput(@Nullable VcsInfo input, @Nullable VcsSetup setup) {
		// A null input leaves the location as it was.
		if (input != null) {
			location = input.getRepository();
		}
	}

	void show() {
		message.setFocus();
	}

	@NotNull
	Control getView() {
		return view;
	}

	void dispose() {
		view.dispose();
	}
}
