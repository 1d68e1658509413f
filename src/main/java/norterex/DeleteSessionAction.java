package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

class DeleteSessionAction extends Action {
	private final SessionSelection session;
	private final Supplier<RepoHandle> conversationSupplier;
	final ServiceHub context;
	final Context parentShell;
	final BooleanSupplier cancelled;
	private final AgentSessionsPanel taskRunner;
	final PathFilter pathFilter;
	final Runnable onDeleted;
	final Runnable onFinished;

	public DeleteSessionAction(SessionSelection session, Supplier<RepoHandle> conversationSupplier,
			ServiceHub context, BooleanSupplier cancelled, AgentSessionsPanel taskRunner,
			PathFilter pathFilter, Runnable onDeleted, Runnable onFinished,
			Context parentShell) {
		super("Delete Agent Session");
		this.session = session;
		this.conversationSupplier = conversationSupplier;
		this.context = context;
		this.parentShell = parentShell;
		this.cancelled = cancelled;
		this.taskRunner = taskRunner;
		this.pathFilter = pathFilter;
		this.onDeleted = onDeleted;
		this.onFinished = onFinished;
	}

	@Override
	protected boolean computeEnabled() {
		return this.session.getSelection().canDelete();
	}

	@Override
	protected void run() {
		EdtRunner.assertEdt();
		List<SessionRecord> items = this.session.getSelectedSessions();
		RepoHandle repo = this.conversationSupplier.get();
		if (items.isEmpty() || repo == null) {
			return;
		}
		final String what = items.size() == 1 ? "the conversation \"" + items.getFirst().name() + "\"" : items.size() + " conversations";
		if (!Dialogs.ask("sgAgentDeleteConversations", "Agent", "Delete " + what + "?", "Delete", this.parentShell)) {
			return;
		}
		ProgressScope progress = new ProgressScope(this.context.getProgressService(), false, this.parentShell);
		DeleteServices deleteServices = this.context.getDeleteServices();
		DeleteOperation operation = new DeleteOperation(true, deleteServices.getStorage(), progress,
				DeleteOperation.createCleaner(true, progress, deleteServices.getCleanerFactory()),
				deleteServices.getListener());
		List<DeleteRequest> requests = items.stream().map(DeleteSessionAction::toRequest).toList();
		this.context.getExecutor().execute(() -> {
			DeleteResult result;
			try {
				result = operation.delete(repo, requests);
			} catch (DeleteException _e) {
				EdtRunner.runOnUi(() -> {
					if (this.cancelled.getAsBoolean()) {
						return;
					}
					DeleteDialogs.showError(repo, _e.getFailures(), this.parentShell);
				}, this.taskRunner.getRoot());
				return;
			}
			EdtRunner.runOnUi(() -> {
				if (this.cancelled.getAsBoolean()) {
					return;
				}
				DeleteConfirmation onResult = DeleteDialogs.showResult(
						this.parentShell, result.deletedItems().size(), result.warnings(), result.errors());
				onResult.setHandler(new ResultHandler(this, result, onResult));
			}, this.taskRunner.getRoot());
		});
	}

	static boolean allPathsAllowed(PathFilter pathFilter, @NotNull DeleteResult result) {
		for (DeletedItem item : result.deletedItems()) {
			Path itemPath = item.path();
			if (itemPath != null && !pathFilter.accepts(itemPath)) {
				return false;
			}
		}
		return true;
	}

	private static @NotNull DeleteRequest toRequest(@NotNull SessionRecord session) {
		return new DeleteRequest(session.id(), session.name(), session.repository(),
				session.worktree(), session.branch(), session.provider());
	}
}
