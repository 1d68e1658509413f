/*
 * Builds and caches one AgentProviderConfig per backend, in insertion order. Each one is built by
 * asking the ProviderSettings for the settings node, instruction file, defaults and session, and
 * first-time defaults are applied when nothing was stored under the provider id. The pending
 * queries walk every backend from the registry, so they build and cache any configuration not yet
 * created. Also lists the placeholder names that argument templates may use.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class AgentConfigManager {
    /**
     * Names of the variables accepted in argument templates.
     */
    private static final Set<String> TEMPLATE_VARIABLES = Set.of(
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
    private final BackendRegistry backends;
    @NotNull
    private final ProviderSettings providers;
    private final SettingsNode baseLocation;
    @NotNull
    private final Path rootPath;
    @NotNull
    private final Map<AgentBackend, AgentProviderConfig> configs;

    /**
     * True when the value contains the placeholder form of either directory variable, as produced
     * by ArgumentExpander.placeholder.
     */
    public static boolean mentionsAgentDir(@NotNull String value) {
        return value.contains(ArgumentExpander.placeholder("agentConfigDir")) || value.contains(ArgumentExpander.placeholder("launcherAgentHomeDir"));
    }

    @NotNull
    static Set<String> getTemplateVariables() {
        return TEMPLATE_VARIABLES;
    }

    public AgentConfigManager(@NotNull BackendRegistry backends, @NotNull ProviderSettings providers, @NotNull SettingsNode baseLocation, @NotNull Path rootPath) {
        this.configs = new LinkedHashMap<AgentBackend, AgentProviderConfig>();
        this.backends = backends;
        this.providers = providers;
        this.baseLocation = baseLocation;
        this.rootPath = rootPath;
    }

    @NotNull
    public AgentProviderConfig getConfig(@NotNull AgentBackend agent) {
        // The cache is filled only after every provider call has returned, so a call that throws
        // leaves nothing cached and the next call starts over.
        AgentProviderConfig config = this.configs.get(agent);
        if (config == null) {
            // no stored settings for this provider yet, so the configuration gets its defaults
            boolean justCreated = this.baseLocation.lookup(agent.getProviderId()) == null;
            // The lookup above runs before this call, so justCreated reflects only what was stored
            // before this configuration was built.
            SettingsNode node = this.providers.applyProviderHome(agent, this.baseLocation);
            Path instructionFile = this.providers.resolveCodexFile(agent, this.rootPath);
            CodexSettingsValues defaults = this.providers.getDefaultConfig(agent);
            config = this.providers.createSession(agent, node, instructionFile, defaults);
            this.providers.initSession(agent, config);
            if (justCreated) {
                // Runs after initSession, so the provider's session setup sees the configuration
                // before the defaults are written.
                config.applyDefaults(this.providers.createDefaults(agent));
            }
            this.configs.put(agent, config);
        }
        return config;
    }

    public boolean hasPendingConfigs() {
        for (AgentBackend agent : this.backends.getBackends()) {
            // Stops at the first pending configuration, but every backend visited before it gets
            // its configuration built.
            if (!this.getConfig(agent).isPending()) continue;
            return true;
        }
        return false;
    }

    @NotNull
    public List<AgentBackend> getPendingAgents() {
        ArrayList<AgentBackend> result = new ArrayList<AgentBackend>();
        for (AgentBackend agent : this.backends.getBackends()) {
            if (!this.getConfig(agent).isPending()) continue;
            result.add(agent);
        }
        // Immutable copy, in the order the registry lists its backends.
        return List.copyOf(result);
    }

    @NotNull
    ProfileSource getProfileSource(@NotNull AgentBackend agent) {
        return new ProfileSource(this.providers, agent);
    }
}
