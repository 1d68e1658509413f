package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** The user-interface facet of an agent provider; every call names the provider first. */
public interface AgentExtension {
	/**
	 * The provider's name as shown to the user.
	 */
	@NotNull
	String getDisplayName(@NotNull AgentBackend agent);

	/**
	 * The label shown for the provider's reasoning effort setting.
	 */
	@NotNull
	String getEffortLabel(@NotNull AgentBackend agent);

	/** The preferences page for the provider's configuration. */
	@NotNull
	AgentSettingsPage createSettingsPage(@NotNull AgentBackend agent, @NotNull AgentProviderConfig config, @NotNull Executor executor, @NotNull Context context);

	/** The options section of a run. */
	@NotNull
	AgentRunOptions createRunOptions(@NotNull AgentBackend agent, @NotNull AgentProviderConfig config, @NotNull Runnable onChange);
}
