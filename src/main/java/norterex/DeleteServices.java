/*
 * Holds a conversation cleanup and a listener for delete operations; getStorage and
 * getCleanerFactory both return the same cleanup object.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DeleteServices {
	private final @NotNull AgentConversationCleanup cleanup;
	private final @NotNull Runnable listener;

	DeleteServices(@NotNull AgentConversationCleanup cleanup, @NotNull Runnable listener) {
		this.cleanup = cleanup;
		this.listener = listener;
	}

	@NotNull
	AgentConversationCleanup getStorage() {
		return cleanup;
	}

	@NotNull
	AgentConversationCleanup getCleanerFactory() {
		return cleanup;
	}

	@NotNull
	Runnable getListener() {
		return listener;
	}
}
