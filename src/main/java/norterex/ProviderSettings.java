package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The configuration facet of an agent provider; every call names the provider first. */
public interface ProviderSettings {
	/** Completes a configuration just created. */
	void initSession(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session);

	/**
	 * The default builds an AgentConfig and does not use instructionFile.
	 */
	@NotNull
	default AgentProviderConfig createSession(@NotNull AgentBackend agent, @NotNull SettingsNode node, @NotNull Path instructionFile,
	                                    @NotNull CodexSettingsValues defaults) {
		return new AgentConfig(agent, this, node, defaults);
	}

	@NotNull
	SettingsNode applyProviderHome(@NotNull AgentBackend agent, @NotNull SettingsNode base);

	@NotNull
	Path resolveCodexFile(@NotNull AgentBackend agent, @NotNull Path root);

	@NotNull
	CodexSettingsValues getDefaultConfig(@NotNull AgentBackend agent);

	@NotNull
	default List getProfiles(@NotNull AgentBackend agent) {
		return List.of();
	}

	@NotNull
	List getEffortLevels(@NotNull AgentBackend agent);

	@NotNull
	List getModels(@NotNull AgentBackend agent);

	@NotNull
	List getServiceTiers(@NotNull AgentBackend agent);

	@NotNull
	List getContextWindows(@NotNull AgentBackend agent);

	/** The reasoning effort to use for a configured one, which may be blank or unknown. */
	@NotNull
	String resolveEffort(@NotNull AgentBackend agent, @Nullable String effort);

	@Nullable
	default String normalizeServiceTier(@NotNull AgentBackend agent, @Nullable String serviceTier) {
		return null;
	}

	/** Adds the provider's own argument variables to the names the expander accepts. */
	void addIgnoredKeys(@NotNull AgentBackend agent, @NotNull Set<String> keys);

	@NotNull
	default CodexSettingsValues createDefaults(@NotNull AgentBackend agent) {
		return getDefaultConfig(agent);
	}
}
