/*
 * Reads and writes one agent's settings in a SettingsNode under fixed keys. The argument getters
 * return an empty string for a missing key, and the executable getter returns null for a missing
 * or blank path. Default model and reasoning effort come first from the node and then from the
 * CodexSettingsValues given at construction. Model lists, effort levels, effort resolution and
 * service tier normalization are passed to the ProviderSettings for this backend. The
 * AgentProviderConfig methods only forward to the matching getters.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The stored configuration of a generic agent: an executable with argument templates. */
public final class AgentConfig implements AgentProviderConfig {
	/**
	 * Values are stored under these key names, so a renamed key no longer finds values written
	 * under the old name.
	 */
	private static final String EXECUTABLE = "executable";
	private static final String START_ARGUMENTS = "startArguments";
	private static final String RESUME_ARGUMENTS = "resumeArguments";
	private static final String CLEANUP_ARGUMENTS = "cleanupArguments";
	private static final String ENABLED = "enabled";
	private static final String MODEL = "model";
	private static final String REASONING_EFFORT = "reasoningEffort";
	private static final String PENDING = "pending";

	@NotNull
	private final AgentBackend agent;
	@NotNull
	private final ProviderSettings provider;
	@NotNull
	private final SettingsNode node;
	@NotNull
	private final CodexSettingsValues defaults;

	public AgentConfig(@NotNull AgentBackend agent, @NotNull ProviderSettings provider, @NotNull SettingsNode node,
	                   @NotNull CodexSettingsValues defaults) {
		this.agent = agent;
		this.provider = provider;
		this.node = node;
		this.defaults = defaults;
	}

	@Nullable
	public Path getExecutable() {
		// A path made only of spaces counts as unset, so "  " yields null rather than a Path.
		String path = node.get(EXECUTABLE);
		return path == null || path.isBlank() ? null : Path.of(path);
	}

	public void setExecutable(@Nullable Path executable) {
		node.put(EXECUTABLE, executable != null ? executable.toString() : null);
	}

	@NotNull
	public String getStartArguments() {
		return get(START_ARGUMENTS);
	}

	public void setStartArguments(@NotNull String arguments) {
		node.put(START_ARGUMENTS, arguments);
	}

	@NotNull
	public String getResumeArguments() {
		return get(RESUME_ARGUMENTS);
	}

	public void setResumeArguments(@NotNull String arguments) {
		node.put(RESUME_ARGUMENTS, arguments);
	}

	@NotNull
	public String getCleanupArguments() {
		return get(CLEANUP_ARGUMENTS);
	}

	public void setCleanupArguments(@NotNull String arguments) {
		node.put(CLEANUP_ARGUMENTS, arguments);
	}

	public boolean isEnabled() {
		return node.getBoolean(ENABLED, false);
	}

	public void setEnabled(boolean enabled) {
		node.putBoolean(ENABLED, enabled);
	}

	public void setPending(boolean pending) {
		node.putBoolean(PENDING, pending);
	}

	@NotNull
	@Override
	public AgentBackend getAgent() {
		return agent;
	}

	@NotNull
	@Override
	public String getAgentName() {
		return agent.getProviderId();
	}

	@Nullable
	@Override
	public Path getAgentExecutable() {
		return getExecutable();
	}

	@NotNull
	@Override
	public String getNewRunArgs() {
		return getStartArguments();
	}

	@NotNull
	@Override
	public String getResumeRunArgs() {
		return getResumeArguments();
	}

	@NotNull
	@Override
	public String getCleanupArgs() {
		return getCleanupArguments();
	}

	@NotNull
	@Override
	public CodexSettingsValues getDefaultSettings() {
		// Only model and reasoning effort are filled from this configuration; the other two values
		// stay null.
		return new CodexSettingsValues(getDefaultModel(), getDefaultReasoningEffort(), null, null);
	}

	@NotNull
	@Override
	public List getModels() {
		return provider.getModels(agent);
	}

	@NotNull
	@Override
	public String getDefaultModel() {
		String model = node.get(MODEL);
		// Stored model first, then the constructor defaults, then an empty string; with no stored
		// model and a null default model the result is "".
		return model != null ? model : defaults.getModel() != null ? defaults.getModel() : "";
	}

	@NotNull
	@Override
	public List getReasoningEfforts() {
		return provider.getEffortLevels(agent);
	}

	@NotNull
	@Override
	public String getDefaultReasoningEffort() {
		String effort = node.get(REASONING_EFFORT);
		// The stored effort wins over the default one, and whichever is chosen, even null, goes
		// through the provider's resolveEffort, so the result is the provider's mapping of it.
		return provider.resolveEffort(agent, effort != null ? effort : defaults.getReasoningEffort());
	}

	@NotNull
	@Override
	public String resolveReasoningEffort(@Nullable String effort) {
		// A null or blank request falls back to the resolved default effort instead of being
		// passed to the provider.
		return effort == null || effort.isBlank() ? getDefaultReasoningEffort() : provider.resolveEffort(agent, effort);
	}

	@Nullable
	@Override
	public String resolveServiceTier(@Nullable String serviceTier) {
		return provider.normalizeServiceTier(agent, serviceTier);
	}

	@Override
	public boolean isPending() {
		return node.getBoolean(PENDING, false);
	}

	@Override
	public void applyDefaults(@NotNull CodexSettingsValues values) {
		// All three writes happen inside one node update, and the pending flag makes isPending
		// report these defaults as unconfirmed until setPending(false) is called.
		node.update(() -> {
			node.put(MODEL, values.getModel());
			node.put(REASONING_EFFORT, values.getReasoningEffort());
			node.putBoolean(PENDING, true);
			return null;
		});
	}

	@NotNull
	private String get(@NotNull String key) {
		String value = node.get(key);
		return value != null ? value : "";
	}
}
