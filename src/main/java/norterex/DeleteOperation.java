/*
 * Deletes agent conversations one request at a time. Each request is handed to the cleaner for
 * scheduled deletion, and then its notes ref is removed with git update-ref -d. An IOException for
 * one request is recorded as an error and does not stop the loop. A DeleteException is thrown only
 * when nothing was deleted and at least one request failed; in every other case, including an
 * empty request list, the listener runs once.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DeleteOperation {
	private final boolean background;
	private final @NotNull AgentConversationCleanup storage;
	private final @NotNull ProgressScope progress;
	private final @NotNull AgentConversationCleanup cleaner;
	private final @NotNull Runnable listener;

	DeleteOperation(boolean background, @NotNull AgentConversationCleanup storage, @NotNull ProgressScope progress,
	                @NotNull AgentConversationCleanup cleaner, @NotNull Runnable listener) {
		this.background = background;
		this.storage = storage;
		this.progress = progress;
		this.cleaner = cleaner;
		this.listener = listener;
	}

	@NotNull
	static AgentConversationCleanup createCleaner(boolean background, @NotNull ProgressScope progress,
	                                              @NotNull AgentConversationCleanup factory) {
		// Returns the given cleanup object as is.
		return factory;
	}

	@NotNull
	DeleteResult delete(@NotNull RepoHandle repo, @NotNull List<DeleteRequest> requests) throws DeleteException {
		final List<DeletedItem> deleted = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		for (DeleteRequest request : requests) {
			try {
				cleaner.scheduleConversationDeletion(repo, request);
				// Runs only after the cleaner call has returned, so an IOException from the
				// cleaner also skips removing that request's notes ref.
				GitCommand.run(repo.getRoot(), "update-ref", "-d", "refs/notes/" + AgentSessionNotes.notesRefOf(request.getConversationId()).getPath());
				deleted.add(new DeletedItem(request.repository()));
			}
			catch (IOException e) {
				// Each error reads "display name: message", so a failing request can be told apart
				// in a mixed result.
				errors.add(request.name() + ": " + AgentLauncher.describeError(e));
			}
		}
		if (deleted.isEmpty() && !errors.isEmpty()) {
			throw new DeleteException(errors);
		}
		listener.run();
		// Warnings are always empty here; partial failures come back in errors next to the items
		// that were deleted.
		return new DeleteResult(deleted, List.of(), errors);
	}
}
