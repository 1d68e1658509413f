/*
 * Turns an agent provider configuration into launch material. An argument template is expanded
 * against a placeholder map built from paths, settings and identifiers, prefixed with the
 * configured executable, and paired with an environment loaded by the session factory.
 * buildSession only wraps its inputs in a LaunchRequest for the factory, and prepareRunFromRequest
 * expands that request's new-run or resume template. prepareRun builds a cleanup command from the
 * cleanup template without any request. Paths inside arguments are rendered by a supplied
 * function, normally the factory's pathToString, and missing configuration surfaces as
 * IOException.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentRunFactory {

  @NotNull
  public static AgentSession buildSession(
      @NotNull AgentProviderConfig config,
      @NotNull AgentSessionFactory factory,
      @NotNull AgentProcessConnector connector,
      @NotNull Path workingDir,
      @Nullable Path commonDir,
      @NotNull String prompt,
      @NotNull CodexSettingsValues settings,
      @NotNull ExecutionScope scope,
      @NotNull RunMode runMode,
      @Nullable String resumeSessionId,
      @Nullable String environmentId
  ) throws java.io.IOException, java.text.ParseException {
    // Only packs the arguments; no template is expanded or checked here.
    LaunchRequest request = createLaunchRequest(
        config, workingDir, commonDir, prompt, settings, scope,
        runMode, resumeSessionId, environmentId);
    return factory.createSession(config.getAgent(), request, connector);
  }

  /** The cleanup command for a deleted conversation, or null when no cleanup arguments are configured. */
  @Nullable
  public static AgentRunConfig prepareRun(
      @NotNull AgentProviderConfig config,
      @NotNull AgentSessionFactory factory,
      @NotNull Path workingDir,
      @Nullable Path commonDir,
      @NotNull Path agentConfigDir,
      @Nullable String resumeSessionId,
      @NotNull String environmentId,
      @NotNull String executionBranch
  ) throws java.io.IOException, java.text.ParseException {
    // A blank cleanup template means there is nothing to run, and this is signalled by null rather
    // than by an exception.
    String template = config.getCleanupArgs();
    if (template.isBlank()) {
      return null;
    }
    // If neither the working directory nor the common root's parent exists, the arguments and
    // environment still use workingDir, but the returned config carries a null directory.
    Path cwd = resolveWorkingDir(workingDir, commonDir);
    Path effectiveDir = cwd != null ? cwd : workingDir;
    // All-null settings make the model, effort and tier placeholders fall back to provider
    // defaults. The caller's agentConfigDir overrides the one derived from the common root.
    List command = buildArguments(
        config,
        effectiveDir,
        commonDir,
        template,
        new CodexSettingsValues(null, null, null, null),
        resumeSessionId,
        environmentId,
        executionBranch,
        factory::pathToString,
        agentConfigDir
    );
    // The resolver ignores both of its arguments and returns agentConfigDir, so the environment
    // names the same directory as the arguments.
    Map env = factory.loadEnvironment(config.getAgent(), new EnvironmentRequest(
        config.getAgentExecutable(),
        System.getenv(),
        effectiveDir,
        template,
        commonDir,
        environmentId,
        (path, ignored) -> agentConfigDir
    ));
    // The two string fields that prepareRunFromRequest fills with the prompt are left empty here.
    return new AgentRunConfig(command, cwd, "", "", env);
  }

  /**
   * Renders paths with the factory; it is meant for callers that already hold a LaunchRequest and
   * a chosen template.
   */
  @NotNull
  public static List buildCommandLine(@NotNull LaunchRequest request, @NotNull String template,
                                      @NotNull AgentSessionFactory factory)
      throws java.io.IOException, java.text.ParseException {
    return buildCommandLineWith(request, template, factory::pathToString);
  }

  @NotNull
  static AgentRunConfig prepareRunFromRequest(@NotNull AgentSessionFactory factory, @NotNull LaunchRequest request)
      throws java.io.IOException, java.text.ParseException {
    AgentProviderConfig config = request.getConfig();
    // New runs and resumes use separate templates, and the switch is exhaustive over RunMode, so a
    // new mode needs a case both here and in the message below.
    String template = switch (request.getRunMode()) {
      case NEW -> config.getNewRunArgs();
      case RESUME -> config.getResumeRunArgs();
    };
    // A blank template is an error here, whereas prepareRun returns null for it.
    if (template.isBlank()) {
      throw new java.io.IOException(switch (request.getRunMode()) {
        case NEW -> "Agent arguments for new runs are not configured.";
        case RESUME -> "Agent resume arguments are not configured.";
      });
    }
    String prompt = request.getPrompt();
    List command = buildCommandLine(request, template, factory);
    // The prompt fills two fields, and the environment is built from the current process
    // environment and the repository path.
    return new AgentRunConfig(
        command,
        request.getRepositoryPath(),
        prompt,
        prompt,
        buildEnvironment(
            config,
            factory,
            System.getenv(),
            request.getRepositoryPath(),
            template,
            request.getCommonRoot(),
            request.getEnvironmentId()));
  }

  @NotNull
  private static List buildCommandLineWith(@NotNull LaunchRequest request, @NotNull String template,
                                           @NotNull java.util.function.Function<Path, String> pathRenderer)
      throws java.io.IOException, java.text.ParseException {
    // A null override makes agentConfigDir derive from the request's common root and environment
    // id; the request's session id is used as the resume id.
    return buildArguments(
        request.getConfig(),
        request.getRepositoryPath(),
        request.getCommonRoot(),
        template,
        request.getSettings(),
        request.getSessionId(),
        request.getEnvironmentId(),
        request.getScope().getExecutionBranch(),
        pathRenderer,
        null);
  }

  @NotNull
  private static LaunchRequest createLaunchRequest(
      @NotNull AgentProviderConfig config,
      @NotNull Path workingDir,
      @Nullable Path commonDir,
      @NotNull String prompt,
      @NotNull CodexSettingsValues settings,
      @NotNull ExecutionScope scope,
      @NotNull RunMode runMode,
      @Nullable String resumeSessionId,
      @Nullable String environmentId) {
    // The agent name is taken from the config, not from the caller.
    return new LaunchRequest(
        config,
        workingDir,
        commonDir,
        config.getAgentName(),
        prompt,
        settings,
        scope,
        runMode,
        resumeSessionId,
        environmentId);
  }

  @NotNull
  private static Map buildEnvironment(@NotNull AgentProviderConfig config, @NotNull AgentSessionFactory factory,
                                      @NotNull Map baseEnvironment,
                                      @NotNull Path workingDir, @NotNull String template, @Nullable Path commonDir,
                                      @Nullable String environmentId)
      throws java.io.IOException {
    // AgentPaths.getWorkspacePath is the same mapping buildArgumentMap uses when no override is
    // given, so the arguments and the environment agree on the config directory.
    return factory.loadEnvironment(config.getAgent(), new EnvironmentRequest(
        config.getAgentExecutable(),
        baseEnvironment,
        workingDir,
        template,
        commonDir,
        environmentId,
        AgentPaths::getWorkspacePath
    ));
  }

  @NotNull
  private static List buildArguments(
      @NotNull AgentProviderConfig config,
      @NotNull Path workingDir,
      @Nullable Path commonDir,
      @NotNull String template,
      @NotNull CodexSettingsValues settings,
      @Nullable String resumeSessionId,
      @Nullable String environmentId,
      @Nullable String executionBranch,
      @NotNull java.util.function.Function<Path, String> pathRenderer,
      @Nullable Path agentConfigDirOverride
  ) throws java.io.IOException, java.text.ParseException {
    // This is checked before the map is built, so a missing executable fails even when the
    // template needs no placeholders.
    Path executable = config.getAgentExecutable();
    if (executable == null) {
      throw new java.io.IOException("Agent executable is not configured.");
    }
    java.util.Map placeholders = buildArgumentMap(
        config,
        workingDir,
        commonDir,
        template,
        settings,
        resumeSessionId,
        environmentId,
        executionBranch,
        pathRenderer,
        agentConfigDirOverride
    );
    // The executable is always element zero, followed by the template's words with placeholders
    // looked up in the map; keys never put in the map look up as null.
    List parts = new java.util.ArrayList();
    parts.add(executable.toString());
    parts.addAll(ArgumentExpander.splitArguments(template, placeholders::get, null));
    return parts;
  }

  @NotNull
  private static java.util.Map buildArgumentMap(
      @NotNull AgentProviderConfig config,
      @NotNull Path workingDir,
      @Nullable Path commonDir,
      @NotNull String template,
      @NotNull CodexSettingsValues settings,
      @Nullable String resumeSessionId,
      @Nullable String environmentId,
      @Nullable String executionBranch,
      @NotNull java.util.function.Function<Path, String> pathRenderer,
      @Nullable Path agentConfigDirOverride
  ) throws java.io.IOException {
    CodexSettingsValues defaults = config.getDefaultSettings();
    // Each setting prefers the per-run value and falls back to the provider default; for example,
    // a run model of null with a default of m yields m, while a run model of n yields n.
    String model = settings.getModel() != null ? settings.getModel() : defaults.getModel();
    String effort = settings.getReasoningEffort() != null ? settings.getReasoningEffort() : defaults.getReasoningEffort();
    String tier = settings.getServiceTier() != null ? settings.getServiceTier() : defaults.getServiceTier();
    java.util.Map placeholders = new java.util.HashMap();
    placeholders.put("repositoryRootPath", pathRenderer.apply(workingDir));
    // Model and effort are stored even when null, while the tier, session, environment and branch
    // keys are left out when absent.
    placeholders.put("model", model);
    placeholders.put("reasoningEffort", effort);
    if (tier != null) {
      placeholders.put("serviceTier", tier);
    }
    if (resumeSessionId != null) {
      placeholders.put("sessionId", resumeSessionId);
    }
    if (environmentId != null) {
      placeholders.put("environmentId", environmentId);
    }
    // The config directory is resolved only when the template refers to it, and then both
    // environmentId and commonDir are required even when an override is supplied.
    if (AgentConfigManager.mentionsAgentDir(template)) {
      if (environmentId == null) {
        throw new java.io.IOException("Agent config directory is missing for this run.");
      }
      if (commonDir == null) {
        throw new java.io.IOException("Agent config directory requires a repository common root.");
      }
      Path agentConfigDir = agentConfigDirOverride != null
          ? agentConfigDirOverride
          : AgentPaths.getWorkspacePath(commonDir, environmentId);
      // Both keys receive the same rendered path.
      String configDirText = pathRenderer.apply(agentConfigDir);
      placeholders.put("agentConfigDir", configDirText);
      placeholders.put("launcherAgentHomeDir", configDirText);
    }
    if (executionBranch != null) {
      placeholders.put("agentExecutionBranch", executionBranch);
    }
    return placeholders;
  }

  /** The working directory if it exists, else the parent of the common root if that exists, else null. */
  @Nullable
  private static Path resolveWorkingDir(@NotNull Path workingDir, @Nullable Path commonDir) {
    // Otherwise the parent of the common root, the directory that contains it, is tried.
    if (Files.isDirectory(workingDir)) {
      return workingDir;
    }
    if (commonDir != null) {
      Path parent = commonDir.getParent();
      if (parent != null && Files.isDirectory(parent)) {
        return parent;
      }
    }
    return null;
  }

}
