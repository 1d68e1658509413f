/*
 * A reflog panel over refs/stash whose context menu applies the selected stash entry. update
 * records the repository location of the latest snapshot before handing it to the base class, and
 * the menu action needs that location, so it does nothing until update has run and an entry is
 * selected.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import com.syntevo.norterex.AppContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StashPanel extends ReflogPanel {
	private final AppContext appContext;
	private final List<ViewContribution> contributions = new ArrayList<>();
	private @Nullable RepoLocation location;

	StashPanel(@NotNull Composite area, @NotNull AppContext appContext) {
		super(area, "refs/stash");
		this.appContext = appContext;
	}

	@Override
	void update(@NotNull RepoSnapshot snapshot, boolean changed) {
		location = snapshot.getLocation();
		super.update(snapshot, changed);
	}

	void restore(@NotNull ViewStateSnapshot state) {
		// Selects the entry recorded as the stash state in the saved view state.
		selection.setSelected(state.getStashState());
	}

	void addContribution(@NotNull ViewContribution contribution) {
		contributions.add(contribution);
	}

	void setPopup(@NotNull Popup popup) {
		final Menu menu = new Menu(table);
		table.setMenu(menu);
		popup.attach(menu, () -> {
			final ReflogSelection.Entry entry = selection.getSelected();
			if (location != null && entry != null) {
				// Runs the command with the arguments stash, apply and the entry's selector
				// against the stored location; output and the repository callback are dropped, and
				// table::isDisposed is handed over so the command context can see the table being
				// disposed.
				new CommandContext(new TaskContext(), appContext, repo -> {}, table::isDisposed, new UiContext(table.getShell())).run(location, output -> {}, "stash", "apply", entry.selector());
			}
		});
	}
}
