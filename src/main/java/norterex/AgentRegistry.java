/*
 * Holds a fixed set of agent backends and forwards each per-backend call to the matching
 * AgentEntry's extension, settings, session factory or interpreter. defaults() registers Codex,
 * Claude and, when its flag is set, the dummy agent. The constructor indexes the entries by
 * normalised provider id. requireEntry finds an entry by the backend's provider id and also
 * requires that entry to hold that very instance, so delegating methods accept only backend
 * objects this registry holds. The static label keys and registerLabels follow the same dummy flag
 * as defaults().
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRegistry implements AgentCatalog {

    /**
     * Label keys, one per known backend type. keyFor maps a backend to its key by class.
     */
    private static final AgentKey CODEX_KEY = AgentKey.of("ai.agentRunCodex");
    private static final AgentKey CLAUDE_KEY = AgentKey.of("ai.agentRunClaude");
    private static final AgentKey DUMMY_KEY = AgentKey.of("ai.agentRunDummy");
    private static final String CODEX_LABEL = Messages.translate("Run Codex");
    private static final String CLAUDE_LABEL = Messages.translate("Run Claude");
    private static final String DUMMY_LABEL = Messages.translate("Run Dummy");

    /**
     * Registration order is kept in this list. The map copy used for lookup does not keep the
     * insertion order of the LinkedHashMap.
     */
    private final @NotNull List agents;
    private final @NotNull Map agentsByKey;

    public static @NotNull AgentRegistry defaults() {
        List entries = new ArrayList<>();
        entries.add(AgentEntry.of(CodexProvider.INSTANCE));
        entries.add(AgentEntry.of(ClaudeProvider.INSTANCE));
        // The flag is read on each call. registerLabels reads the same flag, so labels and entries
        // agree only if the flag does not change between calls.
        if (DummyAiAgent.dummyEnabled) {
            entries.add(AgentEntry.of(DummyAiAgent.INSTANCE));
        }
        return new AgentRegistry(entries);
    }

    public static void registerLabels(@NotNull LabelRegistry registry) {
        registry.put(CODEX_KEY, CODEX_LABEL);
        registry.put(CLAUDE_KEY, CLAUDE_LABEL);
        if (DummyAiAgent.dummyEnabled) {
            registry.put(DUMMY_KEY, DUMMY_LABEL);
        }
    }

    /**
     * Same keys and labels as the LabelRegistry overload, for a LabelCollector.
     */
    public static void registerLabels(@NotNull LabelCollector collector) {
        collector.put(CODEX_KEY, CODEX_LABEL);
        collector.put(CLAUDE_KEY, CLAUDE_LABEL);
        if (DummyAiAgent.dummyEnabled) {
            collector.put(DUMMY_KEY, DUMMY_LABEL);
        }
    }

    public static @NotNull AgentKey keyFor(@NotNull AgentBackend agent) {
        // Chooses by runtime class. Any backend other than the three listed throws
        // UncheckedException, even if it is registered.
        return switch (agent) {
            case CodexProvider codex -> CODEX_KEY;
            case ClaudeProvider claude -> CLAUDE_KEY;
            case DummyAiAgent dummy -> DUMMY_KEY;
            default -> throw new UncheckedException();
        };
    }

    private AgentRegistry(@NotNull List entries) {
        ArrayList agents = new ArrayList<>(entries.size());
        LinkedHashMap map = new LinkedHashMap<>();
        for (AgentEntry entry : (List<AgentEntry>) entries) {
            AgentBackend agent = entry.agent();
            // The provider id is trimmed and lower-cased, so " Codex" and "codex" map to the same
            // key.
            String key = normalizeKey(agent.getProviderId());
            Preconditions.check(!key.isBlank());
            // Blank ids and ids that clash after normalisation fail the precondition, so each key
            // maps to exactly one entry.
            Preconditions.check(!map.containsKey(key));
            agents.add(agent);
            map.put(key, entry);
        }
        // Immutable copies, so getBackends can hand out the list directly.
        this.agents = List.copyOf(agents);
        this.agentsByKey = Map.copyOf(map);
    }

    @Override
    public @NotNull List getBackends() {
        return this.agents;
    }

    @Override
    public @Nullable AgentBackend findBackend(@Nullable String providerId) {
        // Null or blank input gives null instead of failing. Unknown ids also give null.
        if ((providerId == null) || providerId.isBlank()) {
            return null;
        }
        AgentEntry entry = (AgentEntry) this.agentsByKey.get(normalizeKey(providerId));
        return (entry != null) ? entry.agent() : null;
    }

    @Override
    public @NotNull String getDisplayName(@NotNull AgentBackend agent) {
        return requireEntry(agent).extension().getDisplayName(agent);
    }

    @Override
    public @NotNull String getEffortLabel(@NotNull AgentBackend agent) {
        return requireEntry(agent).extension().getEffortLabel(agent);
    }

    @Override
    public void initSession(@NotNull AgentBackend agent, @NotNull AgentProviderConfig config) {
        requireEntry(agent).settings().initSession(agent, config);
    }

    @Override
    public @NotNull AgentProviderConfig createSession(@NotNull AgentBackend agent, @NotNull SettingsNode node, @NotNull Path instructionFile, @NotNull CodexSettingsValues settings) {
        return requireEntry(agent).settings().createSession(agent, node, instructionFile, settings);
    }

    @Override
    public @NotNull SettingsNode applyProviderHome(@NotNull AgentBackend agent, @NotNull SettingsNode file) {
        return requireEntry(agent).settings().applyProviderHome(agent, file);
    }

    @Override
    public @NotNull Path resolveCodexFile(@NotNull AgentBackend agent, @NotNull Path persistentDir) {
        return requireEntry(agent).settings().resolveCodexFile(agent, persistentDir);
    }

    @Override
    public @NotNull CodexSettingsValues getDefaultConfig(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getDefaultConfig(agent);
    }

    @Override
    public @NotNull List getProfiles(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getProfiles(agent);
    }

    @Override
    public @NotNull List getEffortLevels(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getEffortLevels(agent);
    }

    @Override
    public @NotNull List getModels(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getModels(agent);
    }

    @Override
    public @NotNull List getServiceTiers(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getServiceTiers(agent);
    }

    @Override
    public @NotNull List getContextWindows(@NotNull AgentBackend agent) {
        return requireEntry(agent).settings().getContextWindows(agent);
    }

    @Override
    public @NotNull String resolveEffort(@NotNull AgentBackend agent, @Nullable String key) {
        return requireEntry(agent).settings().resolveEffort(agent, key);
    }

    @Override
    public @Nullable String normalizeServiceTier(@NotNull AgentBackend agent, @Nullable String key) {
        return requireEntry(agent).settings().normalizeServiceTier(agent, key);
    }

    @Override
    public void addIgnoredKeys(@NotNull AgentBackend agent, @NotNull Set<String> values) {
        requireEntry(agent).settings().addIgnoredKeys(agent, values);
    }

    @Override
    public boolean isEnabled(@NotNull AgentBackend agent) {
        return requireEntry(agent).sessionFactory().isEnabled(agent);
    }

    @Override
    public @NotNull Map loadEnvironment(@NotNull AgentBackend agent, @NotNull EnvironmentRequest request) throws IOException {
        return requireEntry(agent).sessionFactory().loadEnvironment(agent, request);
    }

    @Override
    public @NotNull AgentOutputInterpreter create(@NotNull AgentBackend agent) {
        // Returns whatever the entry's interpreter() accessor gives; nothing is built here.
        return requireEntry(agent).interpreter();
    }

    @Override
    public @NotNull AgentSession createSession(@NotNull AgentBackend agent, @NotNull LaunchRequest request, @NotNull AgentProcessConnector launcher) throws IOException, ParseException {
        return requireEntry(agent).sessionFactory().createSession(agent, request, launcher);
    }

    @Override
    public @NotNull AgentSettingsPage createSettingsPage(@NotNull AgentBackend agent, @NotNull AgentProviderConfig config, @NotNull Executor executor, @NotNull Context context) {
        return requireEntry(agent).extension().createSettingsPage(agent, config, executor, context);
    }

    @Override
    public @NotNull AgentRunOptions createRunOptions(@NotNull AgentBackend agent, @NotNull AgentProviderConfig config, @NotNull Runnable onChange) {
        return requireEntry(agent).extension().createRunOptions(agent, config, onChange);
    }

    private @NotNull AgentEntry requireEntry(@NotNull AgentBackend agent) {
        // Looks up by the same normalised key the constructor used.
        AgentEntry entry = (AgentEntry)this.agentsByKey.get(normalizeKey(agent.getProviderId()));
        Preconditions.check(entry != null);
        // Identity check: another instance with the same provider id fails even though the key
        // lookup succeeds.
        Preconditions.check(entry.agent() == agent);
        return entry;
    }

    private static @NotNull String normalizeKey(@NotNull String providerId) {
        // Locale.ROOT keeps lower-casing the same in every default locale, for example avoiding
        // Turkish dotless-i mappings.
        return providerId.trim().toLowerCase(Locale.ROOT);
    }
}
