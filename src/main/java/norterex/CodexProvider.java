/*
 * A singleton that acts as the provider for one agent. It supplies fixed option lists, builds the
 * launch command for each run, and filters and parses the process output. Launching goes through
 * createSession(backend, request, client). It picks a thread id from the run mode, rewrites the
 * command template for the service tier and context window, and expands the template into
 * arguments. Outside test mode, it then rejects user-supplied sandbox or approval overrides and
 * inserts its own before the "app-server" argument. Each method that takes a backend first asserts
 * that the backend is INSTANCE. On output, notification lines are dropped and the remaining lines
 * go to CodexOutputParser.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Codex agent provider.
 */
public final class CodexProvider implements OutputInterpreterFactory, AgentSessionFactory, AgentOutputInterpreter, AgentBackend, ProviderSettings, AgentExtension {

  /** The singleton provider instance. */
  public static final CodexProvider INSTANCE = new CodexProvider();

  /**
   * When this property is true, validateConfig skips all checks and createSession uses the
   * expanded arguments unchanged, with no sandbox or approval overrides.
   */
  private static final BooleanProperty testModeProp = new CodexTestModeProperty();

  /** Supported Codex model identifiers. */
  private static final List<String> MODELS =
          List.of("gpt-5.6", "gpt-5.6-sol", "gpt-5.6-terra", "gpt-5.6-luna");

  /** Supported Codex reasoning efforts. */
  private static final List<String> REASONING_EFFORTS =
          List.of("minimal", "low", "medium", "high", "xhigh", "max", "ultra");

  /** Supported Codex service tiers. */
  private static final List<String> SERVICE_TIERS =
          List.of("auto", "default", "flex", "priority");

  /** Supported context window sizes. */
  private static final List<Integer> CONTEXT_WINDOWS =
          List.of(128_000, 1_050_000);

  /** Predefined model and reasoning-effort profiles. */
  private static final List<ProfileOption> PROFILES = List.of(
          new ProfileOption("balanced", "Balanced",
                  new CodexSettingsValues("gpt-5.6-luna", "xhigh", null, null)),
          new ProfileOption("deep-reasoning", "Deep Reasoning",
                  new CodexSettingsValues("gpt-5.6-sol", "max", null, null)));

  /** Informational stderr lines that Codex prints while reading its input. */
  private static final Set<String> STDERR_NOISE = Set.of(
          "Reading prompt from stdin...",
          "Reading additional input from stdin...");

  /** Streaming notifications that are dropped from the stdout output. */
  private static final List<String> NOTIFICATION_PREFIXES = List.of(
          "{\"method\":\"turn/diff/updated\",\"params\":",
          "{\"method\":\"item/commandExecution/outputDelta\",\"params\":",
          "{\"method\":\"item/agentMessage/delta\",\"params\":");

  /**
   * Held as a constant so getFilter hands out the same filter instance on every call.
   */
  private static final LineFilter OUTPUT_FILTER =
          CodexProvider::filterNotifications;

  /**
   * Reads the property on every call, so a change takes effect at the next validation or launch.
   */
  static boolean isTestMode() {
    return testModeProp.getValue();
  }

  /**
   * Throws ParseException when a -c or --config has no value after it, and IOException when an
   * argument sets a protected sandbox or approval key or flag.
   */
  static void validateConfig(@NotNull String customConfig)
          throws IOException, ParseException {
    if (isTestMode()) {
      return;
    }

    // Scanning starts at index 0 because a custom config string has no executable in front of it.
    // The launch check in checkNoConfigOverrides starts at 1 instead.
    checkConfigArgs(ArgumentExpander.splitArguments(customConfig,
            ArgumentExpander::placeholder, null),
            0);
  }

  @NotNull
  static String buildPermissionsConfig(@NotNull Path workingDirectory,
                                       boolean networkEnabled) {
    // Builds one -c value that defines a permissions profile. The profile extends the workspace
    // profile, grants write to '.' under the workspace roots and to the given directory, and sets
    // network access. For /repo with networkEnabled false, the path part becomes '/repo'='write'},
    // and the string ends with network={enabled=false}}.
    return "permissions.norterex-repository={"
                    + "extends=':workspace',"
                    + "filesystem={':workspace_roots'={'.'='write'},"
                    + quoteConfigValue(
                    workingDirectory.toAbsolutePath().normalize().toString())
                    + "='write'},"
                    + "network={enabled=" + networkEnabled + "}}";
  }

  @NotNull
  static String quoteConfigValue(@NotNull String value) {
    // Without an apostrophe the value goes inside single quotes with no escaping, so C:\x becomes
    // 'C:\x' with its backslash kept.
    if (value.indexOf('\'') < 0) {
      return "'" + value + "'";
    }

    /*
     * Values containing an apostrophe are written as double-quoted strings
     * with escapes.
     */
    return quoteString(value);
  }

  @NotNull
  static String quoteString(@NotNull String value) {
    // The capacity allows for the two quotes; the builder grows when escapes lengthen the text.
    final StringBuilder builder = new StringBuilder(value.length() + 2);
    builder.append('"');
    for (int i = 0; i < value.length(); i++) {
      final char ch = value.charAt(i);
      switch (ch) {
        case '\\' -> builder.append("\\\\");
        case '"' -> builder.append("\\\"");
        case '\b' -> builder.append("\\b");
        case '\f' -> builder.append("\\f");
        case '\n' -> builder.append("\\n");
        case '\r' -> builder.append("\\r");
        case '\t' -> builder.append("\\t");
        default -> {
          if (ch < 0x20 || ch == 0x7F) {
            builder.append(String.format(Locale.ROOT, "\\u%04X", (int) ch));
          } else {
            builder.append(ch);
          }
        }
      }
    }
    return builder.append('"').toString();
  }

  /**
   * Private, so INSTANCE is the only instance.
   */
  private CodexProvider() {
  }

  @Override
  @NotNull
  public String getProviderId() {
    return "codex";
  }

  @Override
  public void initSession(@NotNull AgentBackend backend,
                          @NotNull AgentProviderConfig config) {
    // Only validates its arguments; no session state is stored here.
    checkBackend(backend);
    Preconditions.checkNotNull(config);
  }

  @Override
  @NotNull
  public AgentProviderConfig createSession(
          @NotNull AgentBackend backend,
          @NotNull SettingsNode home,
          @NotNull Path instructionFile,
          @NotNull CodexSettingsValues values) {
    checkBackend(backend);
    // This config is what the launch path later casts request.getConfig() back to.
    return new CodexConfig(backend, this, home, instructionFile, values);
  }

  @Override
  @NotNull
  public SettingsNode applyProviderHome(@NotNull AgentBackend backend,
                                        @NotNull SettingsNode baseHome) {
    checkBackend(backend);
    // Each provider's settings live under a child node named by its provider id, here "codex".
    return baseHome.resolve(CodexProvider.INSTANCE.getProviderId());
  }

  @Override
  @NotNull
  public Path resolveCodexFile(@NotNull AgentBackend backend,
                               @NotNull Path projectRoot) {
    checkBackend(backend);
    // Returns codex.md in the project root without checking that the file exists.
    return resolveCodexMd(projectRoot);
  }

  @Override
  @NotNull
  public CodexSettingsValues getDefaultConfig(@NotNull AgentBackend backend) {
    checkBackend(backend);
    // Service tier and context window stay null, so a fresh config uses the default tier and no
    // explicit window.
    return new CodexSettingsValues(
            this.defaultModel(), this.defaultEffort(), null, null
    );
  }

  @Override
  @NotNull
  public List getProfiles(@NotNull AgentBackend backend) {
    checkBackend(backend);
    // Returns the shared List.of constant. It cannot be modified, so callers must copy it to
    // change it.
    return CodexProvider.PROFILES;
  }

  @Override
  @NotNull
  public List getEffortLevels(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return this.getEffortList();
  }

  @Override
  @NotNull
  public List getModels(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return this.getModelList();
  }

  @Override
  @NotNull
  public List getServiceTiers(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return this.getServiceTierList();
  }

  @Override
  @NotNull
  public List getContextWindows(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return this.getContextWindowList();
  }

  @Override
  @NotNull
  public String resolveEffort(@NotNull AgentBackend backend,
                             @Nullable String configured) {
    checkBackend(backend);
    // A null or blank value yields "xhigh". Any other value is returned untrimmed and not checked
    // against the effort list.
    return configured == null || configured.isBlank()
            ? this.defaultEffort()
            : configured;
  }

  @Override
  @Nullable
  public String normalizeServiceTier(@NotNull AgentBackend backend,
                                     @Nullable String serviceTier) {
    checkBackend(backend);
    // Trims first, so " flex " yields "flex". Blank, null or exactly "default" yield null. The
    // check is case-sensitive, so "Default" is returned as is.
    final String normalized = StringUtil.trimToNull(serviceTier);
    return normalized == null || "default".equals(normalized)
            ? null
            : normalized;
  }

  @Override
  public void addIgnoredKeys(@NotNull AgentBackend backend,
                             @NotNull Set ignoredKeys) {
    checkBackend(backend);
    // The caller owns the set and it is changed in place; adding a key that is already present has
    // no effect.
    Preconditions.checkNotNull(ignoredKeys);
    ignoredKeys.add("serviceTier");
    ignoredKeys.add("contextWindow");
  }

  @Override
  public boolean isEnabled(@NotNull AgentBackend backend) {
    checkBackend(backend);
    // The provider reports itself as enabled for any backend that passes the check.
    return true;
  }

  @Override
  @NotNull
  public String pathToString(@NotNull Path path) {
    // Turns backslashes into slashes on any platform, so C:\repo\a becomes C:/repo/a.
    return path.toString().replace('\\', '/');
  }

  @Override
  @NotNull
  public Map loadEnvironment(@NotNull AgentBackend backend,
                          @NotNull EnvironmentRequest request) {
    checkBackend(backend);
    // Adds no environment variables for any request.
    return Map.of();
  }

  @Override
  @NotNull
  public AgentSession createSession(@NotNull AgentBackend backend,
                                    @NotNull LaunchRequest request,
                                    @NotNull AgentProcessConnector client)
          throws IOException, ParseException {
    checkBackend(backend);
    // The cast assumes the config came from this provider's createSession; any other config type
    // throws ClassCastException.
    final CodexConfig config = (CodexConfig) request.getConfig();
    if (config.getExecutable() == null) {
      throw new IOException("Codex executable is not configured.");
    }

    // A NEW run starts without a thread id. A RESUME run needs a non-blank session id and throws
    // IOException without one.
    final String threadId = switch (request.getRunMode()) {
      case NEW -> null;
      case RESUME -> requireThreadId(request.getSessionId());
    };

    final String prompt = request.getPrompt();
    final Integer contextWindow = request.getSettings().getContextWindow();
    final String serviceTier = request.getSettings().getServiceTier();
    // The tier is stripped before the context window is applied, and both edit the raw template
    // text before it is expanded into arguments.
    final String baseTemplate =
            stripServiceTier(config.getCommandTemplate(), serviceTier);
    final String template = applyContextWindow(baseTemplate, contextWindow);
    // For a null, blank or "default" tier, the request is rebuilt with the tier set to "default",
    // so expansion sees that literal value and not null or blank text.
    final List baseArgs = isDefaultTier(serviceTier)
            ? AgentRunFactory.buildCommandLine(
            withServiceTier(request, "default"), template, this)
            : AgentRunFactory.buildCommandLine(request, template, this);
    final List args;
    final String workingDirectory;
    final Path permissionRoot;

    // Test mode uses the arguments as expanded, adds no overrides and sets no permission root.
    if (isTestMode()) {
      args = baseArgs;
      workingDirectory = resolveWorkingDirectory(request, config);
      permissionRoot = null;
    } else {
      // Starts the scan at index 1 to skip the executable, and rejects any user argument that sets
      // sandbox or approval behaviour.
      checkNoConfigOverrides(baseArgs);
      final SandboxMode sandboxLevel = config.getSandboxMode();
      // Both sandboxed modes need a dedicated worktree and a non-null common root, and each throws
      // IOException before any argument is changed.
      if (sandboxLevel.isSandboxed() && !config.isDedicatedWorktree()) {
        throw new IOException(
                "Codex sandboxing requires a dedicated NorteRex worktree.");
      }

      final Path gitDirectory = request.getCommonRoot();
      if (sandboxLevel.isSandboxed() && gitDirectory == null) {
        throw new IOException(
                "Codex sandboxing requires a repository Git directory.");
      }

      // The common root is passed as the permission directory, so the sandbox grants write to the
      // Git directory as well as the workspace roots.
      args = applySandbox(baseArgs, sandboxLevel, gitDirectory);
      permissionRoot = sandboxLevel.isSandboxed()
              ? Preconditions.checkNotNull(gitDirectory)
              : null;
      // A sandboxed run always works in the repository path, ignoring a configured working
      // directory.
      workingDirectory = sandboxLevel.isSandboxed()
              ? request.getRepositoryPath().toString()
              : resolveWorkingDirectory(request, config);
    }

    final AgentRunConfig runConfig = new AgentRunConfig(
            args,
            request.getRepositoryPath(),
            "",
            prompt,
            Map.of());

    // Model and effort from the request settings win; when either is null, the config's value is
    // used.
    return new CodexTurnRunner(
            runConfig,
            client,
            new CodexLaunchSpec(
                    workingDirectory,
                    prompt,
                    request.getSettings().getModel() != null
                            ? request.getSettings().getModel()
                            : config.getModel(),
                    request.getSettings().getReasoningEffort() != null
                            ? request.getSettings().getReasoningEffort()
                            : config.getReasoningEffort(),
                    threadId),
            permissionRoot);
  }

  @Override
  @NotNull
  public String getDisplayName(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return getProviderName();
  }

  @Override
  @NotNull
  public String getEffortLabel(@NotNull AgentBackend backend) {
    checkBackend(backend);
    return effortLabelText();
  }

  @Override
  @NotNull
  public AgentSettingsPage createSettingsPage(
          @NotNull AgentBackend backend,
          @NotNull AgentProviderConfig config,
          @NotNull Executor executor,
          @NotNull Context context) {
    checkBackend(backend);
    return new CodexSettingsPage((CodexConfig) config, executor, context);
  }

  @Override
  @NotNull
  public AgentRunOptions createRunOptions(
          @NotNull AgentBackend backend,
          @NotNull AgentProviderConfig config,
          @NotNull Runnable onChange) {
    checkBackend(backend);
    return new CodexOptionsPanel(
            (CodexConfig) config, onChange);
  }

  @Override
  @NotNull
  public LineFilter getFilter() {
    // Drops stdout notification lines before they are parsed.
    return OUTPUT_FILTER;
  }

  @Override
  @NotNull
  public AgentResponse interpret(
          @NotNull List lines) {
    return CodexOutputParser.parseResponse(lines);
  }

  @Override
  @NotNull
  public LineHandler getHandler() {
    return CodexOutputParser.createLineHandler();
  }

  @Override
  @Nullable
  public String describe(@NotNull OutputLine line) {
    return CodexOutputParser.describeLine(line);
  }

  @Override
  @NotNull
  public AgentResponse finishRunningItems(@NotNull AgentResponse response,
                                   @NotNull RunState state) {
    return AgentSnapshots.finishRunningItems(response, state);
  }

  @Override
  public boolean accepts(@NotNull OutputLine line) {
    // True only for a stderr line whose text exactly equals one of the STDERR_NOISE strings; there
    // is no trimming or case folding.
    return line.getStream() == StreamKind.STDERR
            && STDERR_NOISE.contains(line.getText());
  }

  @Override
  @NotNull
  public AgentOutputInterpreter create(
          @NotNull AgentBackend backend) {
    checkBackend(backend);
    // The provider is its own output interpreter, so the same instance is returned for every
    // backend.
    return this;
  }

  /** Returns the Codex provider display name. */
  @NotNull
  String getProviderName() {
    return "Codex";
  }

  /** Returns the Codex effort label. */
  @NotNull
  String effortLabelText() {
    return "Reasoning Effort";
  }

  /** Returns the default Codex model. */
  @NotNull
  String defaultModel() {
    return "gpt-5.6-luna";
  }

  /** Returns supported Codex models. */
  @NotNull
  private List getModelList() {
    return MODELS;
  }

  /** Returns supported Codex service tiers. */
  @NotNull
  private List getServiceTierList() {
    return SERVICE_TIERS;
  }

  /** Returns supported Codex context windows. */
  @NotNull
  private List getContextWindowList() {
    return CONTEXT_WINDOWS;
  }

  /** Returns the provider-specific project instruction file path. */
  @NotNull
  private Path resolveCodexMd(@NotNull Path projectRoot) {
    return projectRoot.resolve("codex.md");
  }

  /** The default reasoning effort for Codex. */
  @NotNull
  private String defaultEffort() {
    return "xhigh";
  }

  /** Returns the reasoning effort values supported by the Codex provider. */
  @NotNull
  private List getEffortList() {
    return REASONING_EFFORTS;
  }

  @NotNull
  private static String resolveWorkingDirectory(
          @NotNull LaunchRequest request,
          CodexConfig config) {
    // A non-blank configured directory is used; otherwise the repository path is.
    return !config.getWorkingDirectory().isBlank()
            ? config.getWorkingDirectory()
            : request.getRepositoryPath().toString();
  }

  @NotNull
  private static String applyContextWindow(
          @NotNull String command,
          @Nullable Integer contextWindow)
          throws IOException {
    // The key is the placeholder text for contextWindow, matched as literal text in the template.
    final String key =
            ArgumentExpander.placeholder("contextWindow");
    if (contextWindow == null) {
      // With no window, only the exact text "-c model_context_window=" plus the key is removed. If
      // the key still appears anywhere else, for example with different spacing, an IOException is
      // thrown.
      final String result = command.replace(
              "-c model_context_window="
                      + key,
              "");
      if (result.contains(key)) {
        throw new IOException(
                "Codex context window is not configured.");
      }
      return result;
    }

    // Replaces every occurrence of the key, so a window of 128000 gives "-c
    // model_context_window=128000".
    return command.replace(
            key,
            Integer.toString(contextWindow));
  }

  @NotNull
  private static String stripServiceTier(
          @NotNull String command,
          @Nullable String serviceTier) {
    // A non-default tier leaves the template as is, so its placeholder is filled during expansion.
    if (!isDefaultTier(serviceTier)) {
      return command;
    }

    // Removes only the exact text "-c service_tier=" plus the placeholder; other occurrences stay
    // for expansion.
    return command.replace(
            "-c service_tier="
                    + ArgumentExpander.placeholder(
                    "serviceTier"),
            "");
  }

  private static boolean isDefaultTier(@Nullable String serviceTier) {
    // Null, blank, or "default" after trimming all count as the default tier; the comparison is
    // case-sensitive.
    return serviceTier == null
            || serviceTier.isBlank()
            || "default".equals(serviceTier.trim());
  }

  /*
   * Adds the approval and sandbox overrides for the selected sandbox mode.
   */
  @NotNull
  private static List applySandbox(
          @NotNull List command,
          @NotNull SandboxMode sandboxMode,
          @Nullable Path permissionRoot)
          throws IOException {
    // NO_SANDBOX adds only approval settings. Both restricted modes add the full permissions
    // profile, taking the network flag from the mode.
    return switch (sandboxMode) {
      case NO_SANDBOX -> addApprovalOverrides(command);
      case WRITE_RESTRICTED_NO_NETWORK,
           WRITE_RESTRICTED -> addSandboxOverrides(
              command,
              Preconditions.checkNotNull(permissionRoot),
              sandboxMode.isNetworkEnabled());
    };
  }

  @NotNull
  private static List addApprovalOverrides(
          @NotNull List command) {
    final int appServerIndex = command.indexOf("app-server");
    // An index below 1 means "app-server" is absent or is the executable itself. In that case the
    // command is returned unchanged.
    if (appServerIndex < 1) {
      return command;
    }

    final List result = new ArrayList<>(command);
    // Four arguments are inserted before "app-server", so [exe, app-server] becomes [exe, -c,
    // approval_policy='on-request', -c, approvals_reviewer='auto_review', app-server].
    result.add(appServerIndex, "-c");
    result.add(appServerIndex + 1,
            "approval_policy='on-request'");
    result.add(appServerIndex + 2, "-c");
    result.add(appServerIndex + 3,
            "approvals_reviewer='auto_review'");
    // The result is an unmodifiable copy; List.copyOf throws on any null element.
    return List.copyOf(result);
  }

  @NotNull
  private static List addSandboxOverrides(
          @NotNull List command,
          @NotNull Path workingDirectory,
          boolean networkEnabled)
          throws IOException {
    final List result = new ArrayList<>(command);
    final int appServerIndex = result.indexOf("app-server");
    // Unlike the approval path, a missing "app-server" here fails the launch, so a custom launcher
    // cannot run sandboxed.
    if (appServerIndex < 1) {
      throw new IOException(
              "Codex sandboxing requires a native app-server command. "
                      + "Disable sandboxing for a custom launcher.");
    }

    // Ten arguments are inserted at increasing indexes before "app-server", which keeps their
    // order. Each -c is followed by its value.
    result.add(appServerIndex, "-c");
    result.add(appServerIndex + 1,
            "features.request_permissions_tool=true");
    result.add(appServerIndex + 2, "-c");
    result.add(appServerIndex + 3,
            "approval_policy='on-request'");
    result.add(appServerIndex + 4, "-c");
    result.add(appServerIndex + 5,
            "approvals_reviewer='user'");
    result.add(appServerIndex + 6, "-c");
    result.add(appServerIndex + 7,
            "default_permissions='norterex-repository'");
    result.add(appServerIndex + 8, "-c");
    result.add(appServerIndex + 9,
            buildPermissionsConfig(workingDirectory, networkEnabled));

    return List.copyOf(result);
  }

  private static void checkNoConfigOverrides(@NotNull List command)
          throws IOException, ParseException {
    // Index 0 is the executable, so the scan starts at 1.
    checkConfigArgs(command, 1);
  }

  private static void checkConfigArgs(@NotNull List command,
                                      int start)
          throws IOException, ParseException {
    // A -c or --config uses up the next argument as its value through the extra i++. That value is
    // then checked only as a config key, not as a flag. A trailing -c throws ParseException with
    // its index as the offset.
    for (int i = start; i < command.size(); i++) {
      final String argument = (String) command.get(i);
      if ("-c".equals(argument) || "--config".equals(argument)) {
        if (i + 1 >= command.size()) {
          throw new ParseException(
                  "Codex configuration option is missing its value.", i);
        }
        i++;

        // For example, "-c sandbox_mode=x" is rejected because the key starts with "sandbox_".
        if (isProtectedConfigKey((String) command.get(i))) {
          throw new IOException(
                  "Codex sandboxing and approval settings must be configured "
                          + "using the Sandboxing selection.");
        }
      } else if (argument.startsWith("--config=")
              && isProtectedConfigKey(
              argument.substring("--config=".length()))) {
        throw new IOException(
                "Codex sandboxing and approval settings must be configured "
                        + "using the Sandboxing selection.");
      } else if (isProtectedFlag(argument)) {
        throw new IOException(
                "Codex sandboxing and approval settings must be configured "
                        + "using the Sandboxing selection.");
      }
    }
  }

  private static boolean isProtectedConfigKey(@NotNull String argument) {
    // The key is the text before the first '=', trimmed, or the whole argument if there is no '='.
    // So " permissions.x = {}" yields "permissions.x", which is protected.
    final int separator = argument.indexOf('=');
    final String key =
            (separator >= 0 ? argument.substring(0, separator) : argument).trim();
    return "approval_policy".equals(key)
            || "approvals_reviewer".equals(key)
            || "default_permissions".equals(key)
            || "sandbox".equals(key)
            || key.startsWith("sandbox_")
            || "permissions".equals(key)
            || key.startsWith("permissions.");
  }

  private static boolean isProtectedFlag(@NotNull String argument) {
    // Matches each flag exactly or in its "--flag=" form. Any argument containing
    // "danger-full-access" anywhere also matches.
    return "-s".equals(argument)
            || "--sandbox".equals(argument)
            || argument.startsWith("--sandbox=")
            || "-a".equals(argument)
            || "--ask-for-approval".equals(argument)
            || argument.startsWith("--ask-for-approval=")
            || "--full-auto".equals(argument)
            || argument.startsWith("--full-auto=")
            || "--dangerously-bypass-approvals-and-sandbox".equals(argument)
            || argument.startsWith(
            "--dangerously-bypass-approvals-and-sandbox=")
            || "--yolo".equals(argument)
            || argument.startsWith("--yolo=")
            || argument.contains("danger-full-access");
  }

  @NotNull
  private static LaunchRequest withServiceTier(
          @NotNull LaunchRequest request,
          @NotNull String serviceTier) {
    // Copies every request field and replaces only the service tier in the settings.
    final CodexSettingsValues config = request.getSettings();
    return new LaunchRequest(
            request.getConfig(),
            request.getRepositoryPath(),
            request.getCommonRoot(),
            request.getAgentName(),
            request.getPrompt(),
            new CodexSettingsValues(
                    config.getModel(),
                    config.getReasoningEffort(),
                    serviceTier,
                    config.getContextWindow()),
            request.getScope(),
            request.getRunMode(), request.getSessionId(), request.getEnvironmentId());
  }

  /** Drops streaming notification lines from stdout; other lines pass unchanged. */
  @Nullable
  private static OutputLine filterNotifications(
          @NotNull OutputLine line) {
    // Only stdout lines are filtered; stderr lines are returned unchanged.
    if (line.getStream() != StreamKind.STDOUT) {
      return line;
    }

    final String text = line.getText();
    // Leading whitespace is skipped, so an indented notification still matches. A different key
    // order or inner spacing does not match, and the line passes through.
    int index = 0;
    while (index < text.length()
            && Character.isWhitespace(text.charAt(index))) {
      index++;
    }
    for (final String prefix : NOTIFICATION_PREFIXES) {
      if (text.startsWith(prefix, index)) {
        // Returning null drops the line from the output.
        return null;
      }
    }

    return line;
  }

  @NotNull
  private static String requireThreadId(@Nullable String threadId)
          throws IOException {
    // A null or blank id fails; any other id is returned untrimmed.
    if (threadId == null || threadId.isBlank()) {
      throw new IOException(
              "Codex thread ID is missing for this resumed Agent session.");
    }
    return threadId;
  }

  /** Verifies that the given backend is this provider. */
  private static void checkBackend(
          @NotNull AgentBackend backend) {
    // Compares identity, so only the INSTANCE singleton passes the assertion.
    Preconditions.assertTrue(backend == INSTANCE);
  }
}
