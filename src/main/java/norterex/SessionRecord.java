/*
 * Adapts a stored conversation into a session list item. It adds the repository path and the live,
 * unread and blinking flags. Most getters read straight through to the conversation. The kind and
 * id are both the conversation id, and the title is a summary of the prompt.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record SessionRecord(@NotNull ConversationRecord conversation, @Nullable Path repository, boolean live, boolean isUnread,
                     boolean isBlinking) implements SessionItem {
	record Title(@NotNull String text) {
	}

	@NotNull
	String getId() {
		return conversation.getConversationId();
	}

	@Override
	@NotNull
	public String getKind() {
		return getId();
	}

	@Nullable
	CommitId getBaseCommit() {
		// The first target commit is the base; an empty list gives null.
		return conversation.getTargetCommits().isEmpty() ? null : conversation.getTargetCommits().getFirst();
	}

	@NotNull
	RunStatus getState() {
		// A conversation stored as running counts as running only while live is set; otherwise it
		// is reported as STALE.
		return switch (conversation.getState()) {
			case RUNNING -> live ? RunStatus.RUNNING : RunStatus.STALE;
			case COMPLETED -> RunStatus.COMPLETED;
			case FAILED -> RunStatus.FAILED;
			case CANCELLED -> RunStatus.CANCELLED;
		};
	}

	long getTimestamp() {
		return conversation.getTimestampMillis();
	}

	/**
	 * The start time and the timestamp are the same stored value.
	 */
	long getStartTime() {
		return conversation.getTimestampMillis();
	}

	@NotNull
	String getPrompt() {
		return conversation.getPrompt();
	}

	@NotNull
	Title getTitle() {
		// A new title is built on each call; name() returns its text.
		return new Title(PromptText.summarize(conversation.getPrompt()));
	}

	@NotNull
	AgentBackend getBackend() {
		return conversation.getBackend();
	}

	@NotNull
	AgentBackend getProfileSourceKey() {
		return conversation.getBackend();
	}

	@NotNull
	ProfileSettings getProfileSettings() {
		return ProfileSettings.of(conversation.getSettings());
	}

	@NotNull
	RefName getBranch() {
		return conversation.getExecutionBranch();
	}

	@Nullable
	String getModel() {
		return conversation.getSettings().getModel();
	}

	@Nullable
	String getSessionId() {
		return conversation.getSessionId();
	}

	@NotNull
	String id() {
		return getId();
	}

	@NotNull
	String name() {
		return getTitle().text();
	}

	boolean worktree() {
		return conversation.isManagedWorktree();
	}

	@NotNull
	String branch() {
		return conversation.getExecutionBranch().getName();
	}

	@NotNull
	String provider() {
		return conversation.getBackend().getProviderId();
	}
}
