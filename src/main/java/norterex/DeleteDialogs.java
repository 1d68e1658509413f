/*
 * Shows dialogs after deleting agent sessions: an error that lists failures, or a warning with the
 * deleted count when there were warnings or errors.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DeleteDialogs {
	private DeleteDialogs() {
	}

	static void showError(@NotNull RepoHandle repo, @NotNull List<String> failures, @NotNull Context context) {
		Dialogs.showError("sgAgentDeleteFailed", "Delete Agent Session", "The Agent session could not be deleted from " + repo.name() + ".",
				String.join("\n", failures), false, context);
	}

	@NotNull
	static DeleteConfirmation showResult(@NotNull Context context, int deletedCount, @NotNull List<String> warnings,
	                                     @NotNull List<String> errors) {
		// With no warnings and no errors no dialog appears; otherwise the details list warnings
		// first, then errors, one per line.
		if (!warnings.isEmpty() || !errors.isEmpty()) {
			final List<String> details = new java.util.ArrayList<>(warnings);
			details.addAll(errors);
			Dialogs.showWarning("sgAgentDeleteResult", "Delete Agent Session", deletedCount + " Agent session(s) deleted.",
					String.join("\n", details), false, context);
		}
		// The dialog blocks until it is closed, so a handler set on this confirmation runs after
		// the user dismisses it.
		return new DeleteConfirmation();
	}
}
