/*
 * One shared instance fills every agent-provider role at once (provider, session factory, backend,
 * settings, output interpreter and interpreter factory), and each method that receives a backend
 * first checks that it is this same instance before returning fixed values. Session setup fills
 * blank launch settings with a command that runs the ConversationIds class on the current JVM with
 * a 3000 ms delay. The environment step puts that class's location at the front of CLASSPATH.
 * Output parsing is handed to DummyAgentOutput, and finishing running items is handed to
 * AgentSnapshots.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DummyAiAgent
implements OutputInterpreterFactory,
AgentSessionFactory,
AgentOutputInterpreter,
AgentBackend,
ProviderSettings,
AgentExtension {
    /**
     * Read once at class load from the "debug.dummyAiAgent" property, and false when the property
     * is absent.
     */
    public static final boolean dummyEnabled = PropertyFlags.getBoolean("debug.dummyAiAgent", false);
    /**
     * The only instance, because the constructor is private; checkAgent compares against it by
     * identity, so every backend-taking method rejects any other backend.
     */
    public static final DummyAiAgent INSTANCE = new DummyAiAgent();
    /**
     * Ordered from lowest to highest; serves both as the list shown to the user and as the
     * allow-list in resolveEffort.
     */
    private static final List<String> REASONING_EFFORTS = List.of("low", "medium", "high", "xhigh");

    private DummyAiAgent() {
    }

    @Override
    @NotNull
    public String getProviderId() {
        return "dummy";
    }

    @Override
    public void initSession(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session) {
        DummyAiAgent.checkAgent(agent);
        // castConfig assumes the session is an AgentConfig; any other implementation fails with a
        // ClassCastException before any defaults are written.
        this.fillDefaults(DummyAiAgent.castConfig(session));
    }

    @Override
    @NotNull
    public SettingsNode applyProviderHome(@NotNull AgentBackend agent, @NotNull SettingsNode profile) {
        DummyAiAgent.checkAgent(agent);
        // The provider home is the profile node resolved by the provider id, so with the id
        // "dummy" it resolves "dummy" under the profile.
        return profile.resolve(INSTANCE.getProviderId());
    }

    @Override
    @NotNull
    public Path resolveCodexFile(@NotNull AgentBackend agent, @NotNull Path path) {
        DummyAiAgent.checkAgent(agent);
        return this.resolveCodexFile(path);
    }

    @Override
    @NotNull
    public CodexSettingsValues getDefaultConfig(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        // Model "dummy-model" and effort "medium", with the remaining two settings left null.
        return new CodexSettingsValues(this.getDefaultModel(), this.getDefaultEffort(), null, null);
    }

    @Override
    @NotNull
    public List<String> getEffortLevels(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return this.listEffortLevels();
    }

    @Override
    @NotNull
    public List<String> getModels(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return List.of(this.getDefaultModel());
    }

    @Override
    @NotNull
    public List<String> getServiceTiers(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return List.of();
    }

    @Override
    @NotNull
    public List<Integer> getContextWindows(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return List.of();
    }

    @Override
    @NotNull
    public String resolveEffort(@NotNull AgentBackend agent, @Nullable String effort) {
        DummyAiAgent.checkAgent(agent);
        if (effort == null || effort.isBlank()) {
            return this.getDefaultEffort();
        }
        // The match is case-sensitive: null or "  " gives "medium", "high" stays "high", and
        // "HIGH" or "max" falls back to "medium".
        return REASONING_EFFORTS.contains(effort) ? effort : this.getDefaultEffort();
    }

    @Override
    public void addIgnoredKeys(@NotNull AgentBackend agent, @NotNull Set<String> keys) {
        DummyAiAgent.checkAgent(agent);
        // Only checks that the set is not null; no keys are added to it.
        Preconditions.checkNotNull(keys);
    }

    @Override
    @NotNull
    public Map<String, String> loadEnvironment(@NotNull AgentBackend agent, @NotNull EnvironmentRequest request) {
        DummyAiAgent.checkAgent(agent);
        return this.buildEnvVars(request);
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return this.getProductName();
    }

    @Override
    @NotNull
    public String getEffortLabel(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        return this.getEffortTitle();
    }

    @Override
    @NotNull
    public AgentSettingsPage createSettingsPage(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session, @NotNull Executor executor, @NotNull Context context) {
        DummyAiAgent.checkAgent(agent);
        // The executor and context are not used; the page is built from the session alone.
        return new DummyAiSettingsPage(session);
    }

    @Override
    @NotNull
    public AgentRunOptions createRunOptions(@NotNull AgentBackend agent, @NotNull AgentProviderConfig session, @NotNull Runnable onChange) {
        DummyAiAgent.checkAgent(agent);
        return new AgentOptionsPanel(session, onChange);
    }

    @Override
    @NotNull
    public LineFilter getFilter() {
        return LineFilter.IDENTITY;
    }

    @Override
    @NotNull
    public AgentResponse interpret(@NotNull List rawItems) throws IOException {
        return DummyAgentOutput.interpret(rawItems);
    }

    @Override
    @NotNull
    public LineHandler getHandler() {
        return DummyAgentOutput.getHandler();
    }

    @Override
    @Nullable
    public String describe(@NotNull OutputLine item) {
        return DummyAgentOutput.describe(item);
    }

    @Override
    @NotNull
    public AgentResponse finishRunningItems(@NotNull AgentResponse value, @NotNull RunState runState) {
        return AgentSnapshots.finishRunningItems(value, runState);
    }

    @Override
    public boolean accepts(@NotNull OutputLine line) {
        // Returns false for every line, so this interpreter never claims a line through this
        // check.
        return false;
    }

    @Override
    @NotNull
    public AgentOutputInterpreter create(@NotNull AgentBackend agent) {
        DummyAiAgent.checkAgent(agent);
        // Returns this instance itself, so the factory and the interpreter share one object.
        return this;
    }

    @NotNull
    private String getProductName() {
        return "Dummy AI";
    }

    @NotNull
    private String getEffortTitle() {
        return "Reasoning Effort";
    }

    @NotNull
    private Path resolveCodexFile(@NotNull Path agentDir) {
        return agentDir.resolve("codex.md");
    }

    private void fillDefaults(@NotNull AgentConfig config) {
        // Only a null executable is replaced, and each argument string is replaced only when
        // blank, so user-set values survive; enabled is forced to true in every case.
        if (config.getExecutable() == null) {
            config.setExecutable(DummyAiAgent.getJavaExecutable());
        }
        if (config.getStartArguments().isBlank()) {
            // Start, resume and cleanup all get the same command: "-Xms1m -Xmx64m
            // norterex.ConversationIds --delay-millis 3000".
            config.setStartArguments(DummyAiAgent.buildLaunchCommand(3000L));
        }
        if (config.getResumeArguments().isBlank()) {
            config.setResumeArguments(DummyAiAgent.buildLaunchCommand(3000L));
        }
        if (config.getCleanupArguments().isBlank()) {
            config.setCleanupArguments(DummyAiAgent.buildLaunchCommand(3000L));
        }
        config.setEnabled(true);
    }

    @NotNull
    private String getDefaultModel() {
        return "dummy-model";
    }

    @NotNull
    private String getDefaultEffort() {
        return "medium";
    }

    @NotNull
    private List<String> listEffortLevels() {
        return REASONING_EFFORTS;
    }

    @NotNull
    private Map<String, String> buildEnvVars(@NotNull EnvironmentRequest request) {
        // Locates where the ConversationIds class is loaded from; if that location cannot be
        // found, checkNotNull fails instead of producing a bad path.
        String dummyCp = PathUtils.normalize(Preconditions.checkNotNull(Resources.locate(ConversationIds.class)));
        String key = DummyAiAgent.findKeyIgnoreCase("CLASSPATH", request.getEnvironment());
        String existingCp = request.getEnvironment().get(key);
        // Returns a map with one entry. If the request already has "a.jar", the value becomes
        // dummyCp + ":" + "a.jar" on Unix (";" on Windows); if it is absent or blank, dummyCp is
        // used alone.
        return Map.of(key, existingCp == null || existingCp.isBlank() ? dummyCp : dummyCp + File.pathSeparator + existingCp);
    }

    @NotNull
    private static String buildLaunchCommand(long delayMillis) {
        StringBuilder command = new StringBuilder();
        DummyAiAgent.appendJvmFlags(command);
        command.append(ConversationIds.class.getName());
        command.append(" --delay-millis ").append(delayMillis);
        return command.toString();
    }

    @NotNull
    private static AgentConfig castConfig(@NotNull AgentProviderConfig config) {
        return (AgentConfig)config;
    }

    @NotNull
    private static Path getJavaExecutable() {
        // Builds java.home/bin/java, or java.exe on Windows, so the child process runs on the same
        // Java installation as this one.
        return Path.of(PropertyFlags.getProperty("java.home"), "bin", OsDetector.isWindows() ? "java.exe" : "java");
    }

    private static void appendJvmFlags(@NotNull StringBuilder command) {
        // The trailing space separates the heap flags from the class name that is appended next.
        command.append("-Xms1m -Xmx64m ");
    }

    // environment variable names are case-insensitive on Windows
    @NotNull
    private static String findKeyIgnoreCase(@NotNull String requestedKey, @NotNull Map<String, String> values) {
        // On Windows, returns the map's own spelling, such as "ClassPath", so the returned entry
        // replaces the existing variable rather than adding a second one; on other systems,
        // "CLASSPATH" is matched exactly.
        if (OsDetector.isWindows()) {
            for (String key : values.keySet()) {
                if (!key.equalsIgnoreCase(requestedKey)) continue;
                return key;
            }
        }
        return requestedKey;
    }

    private static void checkAgent(@NotNull AgentBackend agent) {
        // Fails for any backend other than INSTANCE, even one of the same class.
        Preconditions.checkState(agent == INSTANCE);
    }
}
