/*
 * Deletes the selected agent sessions after the user confirms. The UI thread gathers the selection
 * and repository, asks for confirmation and builds the delete operation. The deletion itself runs
 * on the hub's executor. Results or failures are then shown back on the UI thread, unless the
 * cancelled check reports true by that time. allPathsAllowed separately checks that every deleted
 * item's path passes a filter.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

class DeleteSessionAction extends Action {
	private final SessionSelection sessionStore;
	private final Supplier<RepoHandle> repoSupplier;
	final ServiceHub hub;
	final Context context;
	final BooleanSupplier cancelled;
	private final AgentSessionsPanel sessionsPanel;
	final PathFilter pathFilter;
	final Runnable onDeleted;
	final Runnable onFinished;

	public DeleteSessionAction(SessionSelection sessionStore, Supplier<RepoHandle> repoSupplier,
			ServiceHub hub, BooleanSupplier cancelled, AgentSessionsPanel sessionsPanel,
			PathFilter pathFilter, Runnable onDeleted, Runnable onFinished,
			Context context) {
		super("Delete Agent Session");
		this.sessionStore = sessionStore;
		this.repoSupplier = repoSupplier;
		this.hub = hub;
		this.context = context;
		this.cancelled = cancelled;
		this.sessionsPanel = sessionsPanel;
		this.pathFilter = pathFilter;
		this.onDeleted = onDeleted;
		this.onFinished = onFinished;
	}

	@Override
	protected boolean computeEnabled() {
		// Enablement follows the current selection's own canDelete check.
		return this.sessionStore.getSelection().canDelete();
	}

	@Override
	protected void run() {
		// Must run on the UI thread, because it reads the selection and opens a dialog.
		EdtRunner.assertEdt();
		List<SessionRecord> items = this.sessionStore.getSelectedSessions();
		RepoHandle repo = this.repoSupplier.get();
		// With nothing selected or no repository, it returns without asking the user.
		if (items.isEmpty() || repo == null) {
			return;
		}
		// A single session is named in quotes, while several are counted; for example, 3 items
		// give "Delete 3 conversations?".
		final String what = items.size() == 1 ? "the conversation \"" + items.getFirst().name() + "\"" : items.size() + " conversations";
		if (!Dialogs.ask("sgAgentDeleteConversations", "Agent", "Delete " + what + "?", "Delete", this.context)) {
			return;
		}
		ProgressScope progress = new ProgressScope(this.hub.getProgressService(), false, this.context);
		DeleteServices deleteServices = this.hub.getDeleteServices();
		// The same progress scope drives both the operation and its cleaner.
		DeleteOperation operation = new DeleteOperation(true, deleteServices.getStorage(), progress,
				DeleteOperation.createCleaner(true, progress, deleteServices.getCleanerFactory()),
				deleteServices.getListener());
		// Requests are built here on the UI thread from the selected records, before the work is
		// handed to the executor.
		List<DeleteRequest> requests = items.stream().map(DeleteSessionAction::toRequest).toList();
		this.hub.getExecutor().execute(() -> {
			DeleteResult result;
			try {
				result = operation.delete(repo, requests);
			} catch (DeleteException e) {
				// Failures are reported on the UI thread, anchored to the panel root. Nothing is
				// shown if cancellation is reported by then.
				EdtRunner.runOnUi(() -> {
					if (this.cancelled.getAsBoolean()) {
						return;
					}
					DeleteDialogs.showError(repo, e.getFailures(), this.context);
				}, this.sessionsPanel.getRoot());
				return;
			}
			EdtRunner.runOnUi(() -> {
				if (this.cancelled.getAsBoolean()) {
					return;
				}
				DeleteConfirmation onResult = DeleteDialogs.showResult(
						this.context, result.deletedItems().size(), result.warnings(), result.errors());
				// The handler receives the action, the result and the confirmation it is attached
				// to.
				onResult.setHandler(new ResultHandler(this, result, onResult));
			}, this.sessionsPanel.getRoot());
		});
	}

	/**
	 * Returns false at the first deleted item whose path the filter rejects. Items with a null
	 * path are skipped, so an empty result gives true.
	 */
	static boolean allPathsAllowed(PathFilter pathFilter, @NotNull DeleteResult result) {
		for (DeletedItem item : result.deletedItems()) {
			Path itemPath = item.path();
			if (itemPath != null && !pathFilter.accepts(itemPath)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the session's id, name, repository, worktree, branch and provider into a request.
	 */
	private static @NotNull DeleteRequest toRequest(@NotNull SessionRecord session) {
		return new DeleteRequest(session.id(), session.name(), session.repository(),
				session.worktree(), session.branch(), session.provider());
	}
}
