/*
 * Contract for asynchronous agent runs: submit and resume return futures, pause and close take
 * requests, and RunCallback listeners can be registered.
 */
package norterex;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public interface AgentService {
	@NotNull
	CompletableFuture submit(@NotNull AgentRunRequest request);

	void addListener(@NotNull RunCallback listener);

	@NotNull
	CompletableFuture resume(@NotNull ResumeRequest request);

	void pause(@NotNull PauseRequest request);

	void close(@NotNull CloseRequest request);
}
