package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class AgentSessionManager {
    private static final Set<String> CONFIG_KEYS = Set.of(
            "repositoryRootPath",
            "model",
            "reasoningEffort",
            "sessionId",
            "environmentId",
            "agentConfigDir",
            "launcherAgentHomeDir",
            "agentExecutionBranch"
    );
    @NotNull
    private final BackendRegistry sessionProvider;
    @NotNull
    private final ProviderSettings sessionFactory;
    private final FileLocation baseLocation;
    @NotNull
    private final Path rootPath;
    @NotNull
    private final Map<AgentBackend, AgentProviderConfig> sessionCache;

    public static boolean mentionsAgentDir(@NotNull String value) {
        return value.contains(ArgumentExpander.placeholder("agentConfigDir")) || value.contains(ArgumentExpander.placeholder("launcherAgentHomeDir"));
    }

    @NotNull
    static Set<String> getConfigKeys() {
        return CONFIG_KEYS;
    }

    public AgentSessionManager(@NotNull BackendRegistry sessionProvider, @NotNull ProviderSettings sessionFactory, @NotNull FileLocation baseLocation, @NotNull Path rootPath) {
        this.sessionCache = new LinkedHashMap<AgentBackend, AgentProviderConfig>();
        this.sessionProvider = sessionProvider;
        this.sessionFactory = sessionFactory;
        this.baseLocation = baseLocation;
        this.rootPath = rootPath;
    }

    @NotNull
    public AgentProviderConfig getSession(@NotNull AgentBackend agent) {
        AgentProviderConfig agentSession = this.sessionCache.get(agent);
        if (agentSession == null) {
            // no stored settings for this provider yet, so the session gets its defaults
            boolean justCreated = this.baseLocation.lookup(agent.getProviderId()) == null;
            FileLocation layout = this.sessionFactory.applyProviderHome(agent, this.baseLocation);
            Path binary = this.sessionFactory.resolveCodexFile(agent, this.rootPath);
            CodexSettingsValues spec = this.sessionFactory.getDefaultConfig(agent);
            agentSession = this.sessionFactory.createSession(agent, layout, binary, spec);
            this.sessionFactory.initSession(agent, agentSession);
            if (justCreated) {
                agentSession.applyConfig(this.sessionFactory.createDefaults(agent));
            }
            this.sessionCache.put(agent, agentSession);
        }
        return agentSession;
    }

    public boolean hasPendingSessions() {
        for (AgentBackend agent : this.sessionProvider.getBackends()) {
            if (!this.getSession(agent).isPending()) continue;
            return true;
        }
        return false;
    }

    @NotNull
    public List<AgentBackend> getPendingSessions() {
        ArrayList<AgentBackend> result = new ArrayList<AgentBackend>();
        for (AgentBackend agent : this.sessionProvider.getBackends()) {
            if (!this.getSession(agent).isPending()) continue;
            result.add(agent);
        }
        return List.copyOf(result);
    }

    @NotNull
    FilterSource getFilterSource(@NotNull AgentBackend agent) {
        return new FilterSource(this.sessionFactory, agent);
    }
}
