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

    private static final AgentKey CODEX_KEY = AgentKey.of("ai.agentRunCodex");
    private static final AgentKey CLAUDE_KEY = AgentKey.of("ai.agentRunClaude");
    private static final AgentKey DUMMY_KEY = AgentKey.of("ai.agentRunDummy");
    private static final String CODEX_LABEL = Messages.translate("Run Codex");
    private static final String CLAUDE_LABEL = Messages.translate("Run Claude");
    private static final String DUMMY_LABEL = Messages.translate("Run Dummy");

    private final @NotNull List agents;
    private final @NotNull Map agentsByKey;

    public static @NotNull AgentRegistry defaults() {
        List entries = new ArrayList<>();
        entries.add(AgentEntry.of(CodexProvider.INSTANCE));
        entries.add(AgentEntry.of(ClaudeProvider.INSTANCE));
        if (DummyAiAgent.dummyEnabled) {
            entries.add(AgentEntry.of(DummyAiAgent.INSTANCE));
        }
        return new AgentRegistry(entries);
    }

    public static void registerLabels(@NotNull LabelRegistry registry) {
        if (registry == null) {
            nullCheckFailed(0);
        }
        registry.put(CODEX_KEY, CODEX_LABEL);
        registry.put(CLAUDE_KEY, CLAUDE_LABEL);
        if (DummyAiAgent.dummyEnabled) {
            registry.put(DUMMY_KEY, DUMMY_LABEL);
        }
    }

    public static void registerLabels(@NotNull LabelCollector collector) {
        if (collector == null) {
            nullCheckFailed(1);
        }
        collector.put(CODEX_KEY, CODEX_LABEL);
        collector.put(CLAUDE_KEY, CLAUDE_LABEL);
        if (DummyAiAgent.dummyEnabled) {
            collector.put(DUMMY_KEY, DUMMY_LABEL);
        }
    }

    public static @NotNull AgentKey keyFor(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(2);
        }
        AgentKey key = switch (agent) {
            case CodexProvider codex -> CODEX_KEY;
            case ClaudeProvider claude -> CLAUDE_KEY;
            case DummyAiAgent dummy -> DUMMY_KEY;
            default -> throw new UncheckedException();
        };
        if (key == null) {
            nullCheckFailed(3);
        }
        return key;
    }

    private AgentRegistry(@NotNull List entries) {
        if (entries == null) {
            nullCheckFailed(4);
        }
        ArrayList agents = new ArrayList<>(entries.size());
        LinkedHashMap map = new LinkedHashMap<>();
        for (AgentEntry entry : (List<AgentEntry>) entries) {
            AgentBackend agent = entry.agent();
            String key = normalizeKey(agent.getProviderId());
            Preconditions.check(!key.isBlank());
            Preconditions.check(!map.containsKey(key));
            agents.add(agent);
            map.put(key, entry);
        }
        this.agents = List.copyOf(agents);
        this.agentsByKey = Map.copyOf(map);
    }

    @Override
    public @NotNull List getBackends() {
        List agents = this.agents;
        if (agents == null) {
            nullCheckFailed(5);
        }
        return agents;
    }

    @Override
    public @Nullable AgentBackend findBackend(@Nullable String agentKey) {
        if ((agentKey == null) || agentKey.isBlank()) {
            return null;
        }
        AgentEntry entry = (AgentEntry) this.agentsByKey.get(normalizeKey(agentKey));
        return (entry != null) ? entry.agent() : null;
    }

    @Override
    public @NotNull String getDisplayName(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(6);
        }
        String name = requireEntry(agent).runner().getDisplayName(agent);
        if (name == null) {
            nullCheckFailed(7);
        }
        return name;
    }

    @Override
    public @NotNull String getEffortLabel(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(8);
        }
        String summary = requireEntry(agent).runner().getEffortLabel(agent);
        if (summary == null) {
            nullCheckFailed(9);
        }
        return summary;
    }

    @Override
    public void initSession(@NotNull AgentBackend agent, @NotNull AgentProviderConfig data) {
        if (agent == null) {
            nullCheckFailed(10);
        }
        if (data == null) {
            nullCheckFailed(11);
        }
        requireEntry(agent).handler().initSession(agent, data);
    }

    @Override
    public @NotNull AgentProviderConfig createSession(@NotNull AgentBackend agent, @NotNull FileLocation requestContext, @NotNull Path persistentDir, @NotNull CodexSettingsValues settings) {
        if (agent == null) {
            nullCheckFailed(12);
        }
        if (requestContext == null) {
            nullCheckFailed(13);
        }
        if (persistentDir == null) {
            nullCheckFailed(14);
        }
        if (settings == null) {
            nullCheckFailed(15);
        }
        AgentProviderConfig session = requireEntry(agent).handler().createSession(agent, requestContext, persistentDir, settings);
        if (session == null) {
            nullCheckFailed(16);
        }
        return session;
    }

    @Override
    public @NotNull FileLocation applyProviderHome(@NotNull AgentBackend agent, @NotNull FileLocation file) {
        if (agent == null) {
            nullCheckFailed(17);
        }
        if (file == null) {
            nullCheckFailed(18);
        }
        FileLocation converted = requireEntry(agent).handler().applyProviderHome(agent, file);
        if (converted == null) {
            nullCheckFailed(19);
        }
        return converted;
    }

    @Override
    public @NotNull Path resolveCodexFile(@NotNull AgentBackend agent, @NotNull Path persistentDir) {
        if (agent == null) {
            nullCheckFailed(20);
        }
        if (persistentDir == null) {
            nullCheckFailed(21);
        }
        Path path = requireEntry(agent).handler().resolveCodexFile(agent, persistentDir);
        if (path == null) {
            nullCheckFailed(22);
        }
        return path;
    }

    @Override
    public @NotNull CodexSettingsValues getDefaultConfig(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(23);
        }
        CodexSettingsValues config = requireEntry(agent).handler().getDefaultConfig(agent);
        if (config == null) {
            nullCheckFailed(24);
        }
        return config;
    }

    @Override
    public @NotNull List getProfiles(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(25);
        }
        List commands = requireEntry(agent).handler().getProfiles(agent);
        if (commands == null) {
            nullCheckFailed(26);
        }
        return commands;
    }

    @Override
    public @NotNull List getEffortLevels(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(36);
        }
        List artifacts = requireEntry(agent).handler().getEffortLevels(agent);
        if (artifacts == null) {
            nullCheckFailed(37);
        }
        return artifacts;
    }

    @Override
    public @NotNull List getModels(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(38);
        }
        List attachments = requireEntry(agent).handler().getModels(agent);
        if (attachments == null) {
            nullCheckFailed(39);
        }
        return attachments;
    }

    @Override
    public @NotNull List getServiceTiers(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(40);
        }
        List history = requireEntry(agent).handler().getServiceTiers(agent);
        if (history == null) {
            nullCheckFailed(41);
        }
        return history;
    }

    @Override
    public @NotNull List getContextWindows(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(42);
        }
        List warnings = requireEntry(agent).handler().getContextWindows(agent);
        if (warnings == null) {
            nullCheckFailed(43);
        }
        return warnings;
    }

    @Override
    public @NotNull String resolveModel(@NotNull AgentBackend agent, @Nullable String key) {
        if (agent == null) {
            nullCheckFailed(44);
        }
        String setting = requireEntry(agent).handler().resolveModel(agent, key);
        if (setting == null) {
            nullCheckFailed(45);
        }
        return setting;
    }

    @Override
    public @Nullable String normalizeServiceTier(@NotNull AgentBackend agent, @Nullable String key) {
        if (agent == null) {
            nullCheckFailed(46);
        }
        return requireEntry(agent).handler().normalizeServiceTier(agent, key);
    }

    @Override
    public void addIgnoredKeys(@NotNull AgentBackend agent, @NotNull Set<String> values) {
        if (agent == null) {
            nullCheckFailed(47);
        }
        if (values == null) {
            nullCheckFailed(48);
        }
        requireEntry(agent).handler().addIgnoredKeys(agent, values);
    }

    @Override
    public boolean isEnabled(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(49);
        }
        return requireEntry(agent).storage().isEnabled(agent);
    }

    @Override
    public @NotNull Map loadMetadata(@NotNull AgentBackend agent, @NotNull EnvironmentRequest command) throws IOException {
        if (agent == null) {
            nullCheckFailed(50);
        }
        if (command == null) {
            nullCheckFailed(51);
        }
        Map metadata = requireEntry(agent).storage().loadMetadata(agent, command);
        if (metadata == null) {
            nullCheckFailed(52);
        }
        return metadata;
    }

    @Override
    public @NotNull AgentOutputInterpreter create(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(53);
        }
        AgentOutputInterpreter session = requireEntry(agent).session();
        if (session == null) {
            nullCheckFailed(54);
        }
        return session;
    }

    @Override
    public @NotNull AgentSession createSession(@NotNull AgentBackend agent, @NotNull LaunchRequest request, @NotNull AgentProcessConnector launcher) throws IOException, ParseException {
        if (agent == null) {
            nullCheckFailed(55);
        }
        if (request == null) {
            nullCheckFailed(56);
        }
        if (launcher == null) {
            nullCheckFailed(57);
        }
        AgentSession session = requireEntry(agent).storage().createSession(agent, request, launcher);
        if (session == null) {
            nullCheckFailed(58);
        }
        return session;
    }

    @Override
    public @NotNull AgentSettingsPage create(@NotNull AgentBackend agent, @NotNull AgentProviderConfig data, @NotNull Executor executor, @NotNull Context progress) {
        if (agent == null) {
            nullCheckFailed(27);
        }
        if (data == null) {
            nullCheckFailed(28);
        }
        if (executor == null) {
            nullCheckFailed(29);
        }
        if (progress == null) {
            nullCheckFailed(30);
        }
        AgentSettingsPage streamer = requireEntry(agent).runner().create(agent, data, executor, progress);
        if (streamer == null) {
            nullCheckFailed(31);
        }
        return streamer;
    }

    @Override
    public @NotNull AgentWatcher createInterruptHandle(@NotNull AgentBackend agent, @NotNull AgentProviderConfig data, @NotNull Runnable onComplete) {
        if (agent == null) {
            nullCheckFailed(32);
        }
        if (data == null) {
            nullCheckFailed(33);
        }
        if (onComplete == null) {
            nullCheckFailed(34);
        }
        AgentWatcher interruptHandle = requireEntry(agent).runner().createInterruptHandle(agent, data, onComplete);
        if (interruptHandle == null) {
            nullCheckFailed(35);
        }
        return interruptHandle;
    }

    private @NotNull AgentEntry requireEntry(@NotNull AgentBackend agent) {
        if (agent == null) {
            nullCheckFailed(59);
        }
        AgentEntry entry = (AgentEntry)this.agentsByKey.get(normalizeKey(agent.getProviderId()));
        Preconditions.check(entry != null);
        Preconditions.check(entry.agent() == agent);
        if (entry == null) {
            nullCheckFailed(60);
        }
        return entry;
    }

    private static @NotNull String normalizeKey(@NotNull String agentKey) {
        if (agentKey == null) {
            nullCheckFailed(61);
        }
        String lowerCase = agentKey.trim().toLowerCase(Locale.ROOT);
        if (lowerCase == null) {
            nullCheckFailed(62);
        }
        return lowerCase;
    }

    private static void nullCheckFailed(int argIndex) {
        Object[] array;
        int i;
        Object[] args;
        String message;
        switch (argIndex) {
            default: {
                message = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9:
            case 16:
            case 19:
            case 22:
            case 24:
            case 26:
            case 31:
            case 35:
            case 37:
            case 39:
            case 41:
            case 43:
            case 45:
            case 52:
            case 54:
            case 58:
            case 60:
            case 62: {
                message = "@NotNull method must not return null";
                break;
            }
        }
        switch (argIndex) {
            default: {
                i = 1;
                array = args = new Object[i];
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9:
            case 16:
            case 19:
            case 22:
            case 24:
            case 26:
            case 31:
            case 35:
            case 37:
            case 39:
            case 41:
            case 43:
            case 45:
            case 52:
            case 54:
            case 58:
            case 60:
            case 62: {
                i = 0;
                array = args = new Object[i];
                break;
            }
        }
        switch (argIndex) {
            default: {
                array[0] = "0";
                break;
            }
            case 3:
            case 5:
            case 7:
            case 9:
            case 16:
            case 19:
            case 22:
            case 24:
            case 26:
            case 31:
            case 35:
            case 37:
            case 39:
            case 41:
            case 43:
            case 45:
            case 52:
            case 54:
            case 58:
            case 60:
            case 62: {
                break;
            }
            case 11:
            case 13:
            case 18:
            case 21: {
                array[0] = "1";
                break;
            }
            case 14:
            case 29:
            case 34:
            case 57: {
                array[0] = "2";
                break;
            }
            case 15:
            case 30: {
                array[0] = "3";
                break;
            }
            case 28:
            case 33:
            case 48:
            case 51:
            case 56: {
                array[0] = "1";
                break;
            }
        }
        String msg = String.format(message, args);
        switch (argIndex) {
            default: {
                throw new IllegalArgumentException(msg);
            }
            case 3:
            case 5:
            case 7:
            case 9:
            case 16:
            case 19:
            case 22:
            case 24:
            case 26:
            case 31:
            case 35:
            case 37:
            case 39:
            case 41:
            case 43:
            case 45:
            case 52:
            case 54:
            case 58:
            case 60:
            case 62: {
                throw new IllegalStateException(msg);
            }
        }
    }
}
