/*
 * A single shared instance serves Claude as backend, settings provider, session factory and output
 * interpreter at once. Each method that receives a backend first checks that the backend is this
 * same instance, then answers with fixed values: empty choice lists, no environment, and a
 * settings home under the provider id. Output handling does nothing: no line is accepted, the
 * handler skips every line, lines get no description and interpreting events is refused.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Claude, run as a generic agent: the executable and argument templates the user configures, the prompt on
 * stdin; its output is kept as lines, not interpreted.
 */
public final class ClaudeProvider implements OutputInterpreterFactory, AgentSessionFactory, AgentOutputInterpreter, AgentBackend, ProviderSettings, AgentExtension {
	/**
	 * The private constructor means this is the only instance, which checkAgent relies on.
	 */
	public static final ClaudeProvider INSTANCE = new ClaudeProvider();

	private ClaudeProvider() {
	}

	@NotNull
	@Override
	public String getProviderId() {
		return "claude";
	}

	@Override
	public void initSession(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session) {
		checkAgent(agent);
	}

	@NotNull
	@Override
	public SettingsNode applyProviderHome(@NotNull AgentBackend agent, @NotNull SettingsNode base) {
		checkAgent(agent);
		// The settings home is the base node's child named by the provider id, so "claude".
		return base.resolve(getProviderId());
	}

	@NotNull
	@Override
	public Path resolveCodexFile(@NotNull AgentBackend agent, @NotNull Path root) {
		checkAgent(agent);
		return root.resolve("codex.md");
	}

	@NotNull
	@Override
	public CodexSettingsValues getDefaultConfig(@NotNull AgentBackend agent) {
		checkAgent(agent);
		// No model, effort, service tier or context window is suggested.
		return new CodexSettingsValues(null, null, null, null);
	}

	@NotNull
	@Override
	public List getEffortLevels(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return List.of();
	}

	@NotNull
	@Override
	public List getModels(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return List.of();
	}

	@NotNull
	@Override
	public List getServiceTiers(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return List.of();
	}

	@NotNull
	@Override
	public List getContextWindows(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return List.of();
	}

	@NotNull
	@Override
	public String resolveEffort(@NotNull AgentBackend agent, @Nullable String effort) {
		checkAgent(agent);
		// A missing effort becomes the empty string, so the result is never null; any given effort
		// passes through unchanged.
		return effort != null ? effort : "";
	}

	@Override
	public void addIgnoredKeys(@NotNull AgentBackend agent, @NotNull Set<String> keys) {
		checkAgent(agent);
	}

	@NotNull
	@Override
	public Map loadEnvironment(@NotNull AgentBackend agent, @NotNull EnvironmentRequest request) {
		checkAgent(agent);
		return Map.of();
	}

	@NotNull
	@Override
	public String getDisplayName(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return "Claude";
	}

	@NotNull
	@Override
	public String getEffortLabel(@NotNull AgentBackend agent) {
		checkAgent(agent);
		return "Reasoning Effort";
	}

	@NotNull
	@Override
	public AgentSettingsPage createSettingsPage(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session, @NotNull Executor executor, @NotNull Context context) {
		checkAgent(agent);
		return new DummyAiSettingsPage(session);
	}

	@NotNull
	@Override
	public AgentRunOptions createRunOptions(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session, @NotNull Runnable onChange) {
		checkAgent(agent);
		return new AgentOptionsPanel(session, onChange);
	}

	@NotNull
	@Override
	public AgentOutputInterpreter create(@NotNull AgentBackend agent) {
		checkAgent(agent);
		// Returns itself, since the class is its own output interpreter.
		return this;
	}

	@NotNull
	@Override
	public LineFilter getFilter() {
		return LineFilter.IDENTITY;
	}

	@NotNull
	@Override
	public AgentResponse interpret(@NotNull List events) {
		// Every call throws, whatever events are given.
		throw new UnsupportedOperationException("Claude output is not interpreted.");
	}

	@Nullable
	@Override
	public String describe(@NotNull OutputLine line) {
		return null;
	}

	@NotNull
	@Override
	public AgentResponse finishRunningItems(@NotNull AgentResponse response, @NotNull RunState state) {
		// Closing items that are still running is handed to AgentSnapshots, together with the
		// given state.
		return AgentSnapshots.finishRunningItems(response, state);
	}

	@Override
	public boolean accepts(@NotNull OutputLine line) {
		return false;
	}

	@NotNull
	@Override
	public LineHandler getHandler() {
		return line -> LineResult.SKIPPED;
	}

	/**
	 * Fails the precondition unless the backend is INSTANCE, so the shared singleton is never used
	 * on behalf of another backend.
	 */
	private static void checkAgent(@NotNull AgentBackend agent) {
		Preconditions.checkState(agent == INSTANCE);
	}
}
