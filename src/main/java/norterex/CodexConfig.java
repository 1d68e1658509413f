/*
 * Stores Codex settings as keys on one settings node and answers the AgentProviderConfig queries
 * from them. Absent string keys read as empty and absent booleans take per-key defaults. Model and
 * effort fall back first to the injected defaults and then to the provider. Efforts pass through
 * the provider's resolveEffort, and the choice lists come straight from the provider. Several
 * methods are alternate names that return the same stored value.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The stored Codex configuration: executable, argument template, defaults of a run and sandboxing. */
final class CodexConfig implements AgentProviderConfig {
	private static final String ENABLED = "enabled";
	private static final String EXECUTABLE = "executable";
	private static final String ARGUMENTS = "arguments";
	private static final String RUN_IN_WORKTREE = "runInWorktree";
	private static final String WORKING_DIRECTORY = "workingDirectory";
	private static final String CLEANUP_ARGUMENTS = "cleanupArguments";
	private static final String MODEL = "model";
	private static final String REASONING_EFFORT = "reasoningEffort";
	private static final String SERVICE_TIER = "serviceTier";
	private static final String CONTEXT_WINDOW = "contextWindow";
	private static final String SANDBOX_MODE = "sandboxMode";
	private static final String PENDING = "pending";
	/**
	 * Template variable names offered for the argument strings, in the order listed.
	 */
	private static final List<String> VARIABLES =
			List.of("repositoryRootPath", "model", "reasoningEffort", "sessionId", "environmentId", "agentConfigDir", "agentExecutionBranch");

	@NotNull
	private final AgentBackend agent;
	@NotNull
	private final CodexProvider provider;
	@NotNull
	private final SettingsNode node;
	@NotNull
	private final CodexSettingsValues defaults;

	CodexConfig(@NotNull AgentBackend agent, @NotNull CodexProvider provider, @NotNull SettingsNode node,
	            @NotNull Path instructionFile, @NotNull CodexSettingsValues defaults) {
		this.agent = agent;
		this.provider = provider;
		this.node = node;
		this.defaults = defaults;
	}

	boolean isEnabled() {
		return node.getBoolean(ENABLED, false);
	}

	void setEnabled(boolean enabled) {
		node.putBoolean(ENABLED, enabled);
	}

	@Nullable
	Path getExecutable() {
		String path = node.get(EXECUTABLE);
		// A missing or blank path reads as no executable, so null is returned instead of an empty
		// Path.
		return path == null || path.isBlank() ? null : Path.of(path);
	}

	@Nullable
	Path getPath() {
		return getExecutable();
	}

	void setPath(@Nullable Path path) {
		node.put(EXECUTABLE, path != null ? path.toString() : null);
	}

	@NotNull
	String getArguments() {
		return get(ARGUMENTS);
	}

	@NotNull
	String getCommandTemplate() {
		return getArguments();
	}

	void setArguments(@NotNull String arguments) {
		node.put(ARGUMENTS, arguments);
	}

	boolean isRunInWorktree() {
		// A run uses a worktree unless false was stored.
		return node.getBoolean(RUN_IN_WORKTREE, true);
	}

	boolean isDedicatedWorktree() {
		return isRunInWorktree();
	}

	void setRunInWorktree(boolean runInWorktree) {
		node.putBoolean(RUN_IN_WORKTREE, runInWorktree);
	}

	@NotNull
	String getWorkingDirectory() {
		return get(WORKING_DIRECTORY);
	}

	void setWorkingDirectory(@NotNull String workingDirectory) {
		node.put(WORKING_DIRECTORY, workingDirectory);
	}

	@NotNull
	String getCleanupArguments() {
		return get(CLEANUP_ARGUMENTS);
	}

	void setCleanupArguments(@NotNull String arguments) {
		node.put(CLEANUP_ARGUMENTS, arguments);
	}

	@NotNull
	List getModelChoices() {
		return getModels();
	}

	/** The model of a run that names none: the stored choice, else the default. */
	@NotNull
	String getModel() {
		String model = node.get(MODEL);
		// Falls back to getDefaultModel only when nothing is stored; a stored empty string is
		// returned as it is.
		return model != null ? model : getDefaultModel();
	}

	@NotNull
	String getEffectiveModel() {
		return getModel();
	}

	void setModel(@Nullable String model) {
		node.put(MODEL, model);
	}

	@NotNull
	List getEffortChoices() {
		return getReasoningEfforts();
	}

	@NotNull
	String getReasoningEffort() {
		String effort = node.get(REASONING_EFFORT);
		// A stored effort is resolved by the provider; with none stored, the defaults' effort is
		// resolved instead, so both paths go through resolveEffort.
		return effort != null ? provider.resolveEffort(agent, effort) : getDefaultEffort();
	}

	@NotNull
	String getEffectiveEffort() {
		return getReasoningEffort();
	}

	@NotNull
	String getDefaultEffort() {
		return provider.resolveEffort(agent, defaults.getReasoningEffort());
	}

	void setEffort(@Nullable String effort) {
		node.put(REASONING_EFFORT, effort);
	}

	@Nullable
	String getServiceTier() {
		return node.get(SERVICE_TIER);
	}

	void setServiceTier(@Nullable String serviceTier) {
		node.put(SERVICE_TIER, serviceTier);
	}

	@NotNull
	List getServiceTierChoices() {
		return provider.getServiceTiers(agent);
	}

	@NotNull
	List<Integer> getContextWindowChoices() {
		return provider.getContextWindows(agent);
	}

	@Nullable
	Integer getContextWindow() {
		int window = node.getInt(CONTEXT_WINDOW, 0);
		// Zero, negative or absent values read as null; nothing stored gives the default 0 and so
		// null.
		return window > 0 ? window : null;
	}

	void setContextWindow(@Nullable Integer contextWindow) {
		// The window is stored as its decimal text, or null when unset.
		node.put(CONTEXT_WINDOW, contextWindow != null ? contextWindow.toString() : null);
	}

	@NotNull
	SandboxMode getSandboxMode() {
		String mode = node.get(SANDBOX_MODE);
		try {
			// Absent or unrecognised names fall back to WRITE_RESTRICTED_NO_NETWORK; valueOf
			// throws IllegalArgumentException for a name that matches no constant.
			return mode != null ? SandboxMode.valueOf(mode) : SandboxMode.WRITE_RESTRICTED_NO_NETWORK;
		} catch (IllegalArgumentException e) {
			return SandboxMode.WRITE_RESTRICTED_NO_NETWORK;
		}
	}

	void setSandboxMode(@NotNull SandboxMode mode) {
		node.put(SANDBOX_MODE, mode.name());
	}

	/** The variable names the arguments may hold. */
	@NotNull
	Collection<String> getSupportedVariables() {
		// The LinkedHashSet keeps the listed order and drops duplicates, so a key the provider
		// adds appears once, at the end if it is new.
		Set<String> names = new LinkedHashSet<>(VARIABLES);
		provider.addIgnoredKeys(agent, names);
		return names;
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

	/**
	 * New and resumed runs use the same stored argument template.
	 */
	@NotNull
	@Override
	public String getNewRunArgs() {
		return getArguments();
	}

	@NotNull
	@Override
	public String getResumeRunArgs() {
		return getArguments();
	}

	@NotNull
	@Override
	public String getCleanupArgs() {
		return getCleanupArguments();
	}

	@NotNull
	@Override
	public CodexSettingsValues getDefaultSettings() {
		// Built from the effective values, so model and effort already have their fallbacks
		// applied; service tier and context window may still be null.
		return new CodexSettingsValues(getModel(), getReasoningEffort(), getServiceTier(), getContextWindow());
	}

	@NotNull
	@Override
	public List getModels() {
		return provider.getModels(agent);
	}

	/** The model the provider suggests; a model equal to it is not stored. */
	@NotNull
	@Override
	public String getDefaultModel() {
		// The defaults' model wins when set; otherwise the provider's default model is used.
		return defaults.getModel() != null ? defaults.getModel() : provider.defaultModel();
	}

	@NotNull
	@Override
	public List getReasoningEfforts() {
		return provider.getEffortLevels(agent);
	}

	@NotNull
	@Override
	public String getDefaultReasoningEffort() {
		// Returns the effective effort, stored or default, rather than only the default.
		return getReasoningEffort();
	}

	@NotNull
	@Override
	public String resolveReasoningEffort(@Nullable String effort) {
		// Null or blank requests get the configured effort; others are resolved by the provider.
		return effort == null || effort.isBlank() ? getReasoningEffort() : provider.resolveEffort(agent, effort);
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
		// Model, effort and the pending flag are written in one update call, so isPending turns
		// true along with the new defaults; a null model or effort in the values is stored as
		// given.
		node.update(() -> {
			node.put(MODEL, values.getModel());
			node.put(REASONING_EFFORT, values.getReasoningEffort());
			node.putBoolean(PENDING, true);
			return null;
		});
	}

	@NotNull
	private String get(@NotNull String key) {
		// Absent keys read as the empty string, which keeps the NotNull string getters non-null.
		String value = node.get(key);
		return value != null ? value : "";
	}
}
