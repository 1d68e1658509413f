package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The stored configuration of one agent provider. */
public interface AgentProviderConfig {
	@NotNull
	AgentBackend getAgent();

	@NotNull
	String getAgentName();

	@Nullable
	Path getAgentExecutable();

	@NotNull
	String getNewRunArgs();

	@NotNull
	String getResumeRunArgs();

	/** Arguments of the cleanup command for a deleted conversation; blank for none. */
	@NotNull
	String getCleanupArgs();

	@NotNull
	CodexSettingsValues getDefaultSettings();

	@NotNull
	List getModels();

	@NotNull
	String getDefaultModel();

	@NotNull
	List getReasoningEfforts();

	@NotNull
	String getDefaultReasoningEffort();

	/**
	 * Maps any requested effort, null included, to one this provider uses; the result is never
	 * null.
	 */
	@NotNull
	String resolveReasoningEffort(@Nullable String effort);

	/**
	 * Unlike resolveReasoningEffort, this may return null.
	 */
	@Nullable
	String resolveServiceTier(@Nullable String serviceTier);

	/** Whether the configuration holds first-time defaults the user has not confirmed yet. */
	boolean isPending();

	/** Applies first-time defaults to a configuration nothing was stored for. */
	void applyDefaults(@NotNull CodexSettingsValues defaults);
}
