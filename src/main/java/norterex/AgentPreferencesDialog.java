/*
 * Builds a modal, resizable dialog with one tab per catalog backend, each holding the settings
 * page the catalog creates for that backend's configuration. OK validates the pages in tab order.
 * The first ValidationException selects that tab, focuses the field when it is a TextField, shows
 * an error and keeps the dialog open. If no page fails, the dialog closes, and Cancel closes it
 * without validating.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jetbrains.annotations.NotNull;

/** The preferences dialog with one page per agent provider; OK stores the pages that validate. */
final class AgentPreferencesDialog {
	private AgentPreferencesDialog() {
	}

	@NotNull
	static Shell open(@NotNull Shell parent, @NotNull AgentRuntime runtime, @NotNull Executor executor) {
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText("Preferences");
		shell.setLayout(new GridLayout(2, false));
		TabFolder folder = new TabFolder(shell, SWT.TOP);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// One context for the shell, shared by every page and by the error dialogs.
		Context context = new Context(shell);
		AgentCatalog agents = runtime.getAgents();
		List<AgentSettingsPage> pages = new ArrayList<>();
		List<TabItem> items = new ArrayList<>();
		ButtonStyle style = ButtonStyle.create();
		// Each page is created, laid out and bound in that order before its composite becomes the
		// tab control. Pages and tabs are kept at the same index, so a failing page can be mapped
		// back to its tab.
		for (AgentBackend agent : agents.getBackends()) {
			AgentSettingsPage page = agents.createSettingsPage(agent, runtime.getConfigManager().getConfig(agent), executor, context);
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(agents.getDisplayName(agent));
			Composite composite = new Composite(folder, SWT.NONE);
			page.createControls(composite);
			page.layoutControls(ColumnBinder.forComposite(composite), composite);
			page.bindControls(style);
			item.setControl(composite);
			pages.add(page);
			items.add(item);
		}
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		style.apply(ok);
		style.apply(cancel);
		// Called only after every page and both buttons have been given the style.
		style.finish();
		ok.addListener(SWT.Selection, event -> {
			for (int i = 0; i < pages.size(); i++) {
				try {
					pages.get(i).validate();
				} catch (ValidationException e) {
					folder.setSelection(items.get(i));
					if (e.getField() instanceof TextField field) {
						field.getInput().setFocus();
					}
					Dialogs.showError(e.getId(), "Preferences", e.getMessage(), e.getDetails(), false, context);
					return;
				}
			}
			shell.close();
		});
		cancel.addListener(SWT.Selection, event -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		// Returned right after opening, without running an event loop here.
		return shell;
	}
}
