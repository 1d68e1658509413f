/*
 * Finds a codex binary that answers "app-server --help" and turns it into default settings, or
 * explains why none was found. detect gathers the real environment, OS, home directory and
 * process-based validator, then hands them to detectCodex. The search collects candidates in a
 * fixed order: first the PATH hit, then the per-platform standard locations that exist as regular
 * files. It validates them one by one and only then tries versioned standalone release
 * directories, newest first. The first path the validator accepts wins, and each DetectionOutcome
 * carries either settings or a status message, never both.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexDetector {
  /**
   * user.home is only a fallback for when HOME or USERPROFILE is absent, blank or unparsable; an
   * unusable property leaves it null.
   */
  @NotNull
  static DetectionOutcome detect() throws IOException {
    Map<String, String> env = System.getenv();
    Platform platform = detectPlatform();
    Path home = getSystemPropertyPath("user.home");
    PathValidator validator = CodexDetector::isWorkingCodex;

    return detectCodex(env, platform, home, validator);
  }

  /**
   * Takes every input as a parameter, so the OS, environment and validator are supplied rather
   * than read here. Each of the three returns fills exactly one side of DetectionOutcome: a status
   * for an unsupported OS or a failed search, and settings when a binary is accepted. An
   * IOException from the validator or from opening the releases directory propagates.
   */
  @NotNull
  static DetectionOutcome detectCodex(
    @NotNull Map<String, String> env,
    @NotNull Platform platform,
    @Nullable Path home,
    @NotNull PathValidator validator
  ) throws IOException {
    // Returning here before any search also keeps notFoundStatus from ever reaching its
    // UNSUPPORTED branch.
    if (platform == Platform.UNSUPPORTED) {
      return new DetectionOutcome(
        null,
        new StatusMessage(
          "sgAiCodexAutoDetectUnsupportedOs",
          "Codex auto-detect is not available on this operating system.",
          "NorteRex did not change the Codex configuration."
        )
      );
    } else {
      CodexBinary binary = findFirstValid(env, platform, home, validator);
      return binary == null
             ? new DetectionOutcome(null, notFoundStatus(platform))
             : new DetectionOutcome(toDetectedSettings(binary), null);
    }
  }

  /**
   * Returns null only when no fixed candidate and no standalone release passes the validator.
   */
  @Nullable
  private static CodexBinary findFirstValid(
    @NotNull Map<String, String> env,
    @NotNull Platform platform,
    @Nullable Path home,
    @NotNull PathValidator validator
  ) throws IOException {
    // LinkedHashSet keeps discovery order and drops a path already added, so a PATH hit equal to a
    // standard location is validated once.
    Set<Path> candidates = new LinkedHashSet<>();
    // Added first, so the PATH hit is validated before any standard location.
    addIfNotNull(candidates, findOnPath(env, platform));

    for(Path candidate : candidatePaths(env, platform, home)) {
      addIfNotNull(candidates, candidate);
    }

    for(Path candidate : candidates) {
      if (validator.isValid(candidate)) {
        return new CodexBinary(candidate);
      }
    }

    // Fall back to the installed standalone releases, newest first
    for(StandaloneRelease release : listStandaloneReleases(env, platform, home)) {
      // Releases are listed only after every fixed candidate failed, so the directory scan is
      // skipped whenever one of those works.
      if (validator.isValid(release.path())) {
        return new CodexBinary(release.path());
      }
    }

    return null;
  }

  /**
   * The argument template keeps its ${model}, ${reasoningEffort}, ${serviceTier} and
   * ${contextWindow} variables unexpanded; the model comes from
   * CodexProvider.INSTANCE.defaultModel().
   */
  @NotNull
  private static DetectedCodexSettings toDetectedSettings(@NotNull CodexBinary binary) {
    return new DetectedCodexSettings(
      binary.path(),
      "-c model=${model} -c model_reasoning_effort=${reasoningEffort} -c service_tier=${serviceTier} -c model_context_window=${contextWindow} app-server --stdio",
      "",
      CodexProvider.INSTANCE.defaultModel(),
      null
    );
  }

  @NotNull
  private static StatusMessage notFoundStatus(@NotNull Platform platform) {
    // Each detail text lists the same locations that candidatePaths and findOnPath search for that
    // platform.
    String detail = switch (platform) {
      case WINDOWS -> "NorteRex looked for codex in PATH and in the standard standalone installer locations under %LOCALAPPDATA%\\Programs\\OpenAI\\Codex and %USERPROFILE%\\.codex\\packages\\standalone, validated candidates with 'codex app-server --help', and did not change the Codex configuration.";
      case MAC -> "NorteRex looked for codex in PATH, in the standard Homebrew locations /opt/homebrew/bin/codex and /usr/local/bin/codex, and in the standard standalone installer locations under $HOME/.local/bin and $HOME/.codex/packages/standalone, validated candidates with 'codex app-server --help', and did not change the Codex configuration.";
      case LINUX -> "NorteRex looked for codex in PATH and in the standard standalone installer locations under $HOME/.local/bin and $HOME/.codex/packages/standalone, validated candidates with 'codex app-server --help', and did not change the Codex configuration.";
      // Unreachable through detectCodex, which returns for UNSUPPORTED before searching.
      case UNSUPPORTED -> throw new IllegalStateException("Unsupported OS should already have been handled");
    };

    return new StatusMessage("sgAiCodexAutoDetectNotFound", "Codex was not detected.", detail);
  }

  @NotNull
  private static Platform detectPlatform() {
    // Checked in order Windows, Mac, Linux; the first OsDetector match decides.
    if (OsDetector.isWindows()) {
      return Platform.WINDOWS;
    } else if (OsDetector.isMac()) {
      return Platform.MAC;
    } else if (OsDetector.isLinux()) {
      return Platform.LINUX;
    } else {
      return Platform.UNSUPPORTED;
    }
  }

  // Runs "codex app-server --help" and accepts the binary if it exits with 0 within 5 seconds
  private static boolean isWorkingCodex(@NotNull Path path) throws IOException {
    // Stderr is merged into stdout so one stream carries all output. If start() fails, its
    // IOException is thrown outside the try block and propagates instead of yielding false.
    Process process = new ProcessBuilder(path.toString(), "app-server", "--help").redirectErrorStream(true).start();

    boolean completed;
    try (InputStream input = process.getInputStream()) {
      completed = process.waitFor(5L, TimeUnit.SECONDS);

      // A process still running after 5 seconds is killed and the candidate rejected.
      if (!completed) {
        process.destroyForcibly();
        return false;
      }

      // The output is drained and discarded; only the exit status decides.
      input.readAllBytes();
      return process.exitValue() == 0;
    } catch (InterruptedException e) {
      // Restores the interrupt flag and kills the child before rethrowing, so an interrupt aborts
      // the whole detection instead of moving on to the next candidate.
      Thread.currentThread().interrupt();
      process.destroyForcibly();
      throw new IOException("Interrupted while checking Codex for " + path, e);
    } catch (IOException e) {
      // A read failure rejects only this candidate, letting the search continue.
      return false;
    }
  }

  @Nullable
  private static Path findOnPath(@NotNull Map<String, String> env, @NotNull Platform platform) {
    String path = getPathVariable(env, platform);
    if (path == null) {
      return null;
    } else {
      // On Windows the bare name is tried before codex.exe within each entry.
      List<String> binaryNames = platform == Platform.WINDOWS ? List.of("codex", "codex.exe") : List.of("codex");

      for(String entry : splitPathList(path, platform)) {
        for(String binaryName : binaryNames) {
          Path candidate = resolveIn(entry, binaryName);
          if (candidate != null && Files.isRegularFile(candidate)) {
            return candidate;
          }
        }
      }

      return null;
    }
  }

  @NotNull
  private static List<Path> candidatePaths(@NotNull Map<String, String> env, @NotNull Platform platform, @Nullable Path home) {
    List<Path> result = new ArrayList<>();
    switch (platform) {
      case WINDOWS -> {
        addIfNotNull(result, findWindowsInstall(env, home));
        addIfNotNull(result, findStandaloneCodex(env, platform, home));
      }
      case MAC -> {
        for(Path candidate : homebrewPaths) {
          addIfNotNull(result, regularFileOrNull(candidate));
        }

        addIfNotNull(result, findLocalBinCodex(env, platform, home));
        addIfNotNull(result, findStandaloneCodex(env, platform, home));
      }
      case LINUX -> {
        addIfNotNull(result, findLocalBinCodex(env, platform, home));
        addIfNotNull(result, findStandaloneCodex(env, platform, home));
      }
      case UNSUPPORTED -> {
      }
    }

    return result;
  }

  @Nullable
  private static Path findWindowsInstall(@NotNull Map<String, String> env, @Nullable Path home) {
    // The true flag makes the LOCALAPPDATA lookup case-insensitive.
    Path localAppData = envPath(env, "LOCALAPPDATA", true);
    if (localAppData == null) {
      Path userProfile = userHomeOrFallback(env, Platform.WINDOWS, home);
      if (userProfile != null) {
        localAppData = userProfile.resolve("AppData").resolve("Local");
      }
    }

    if (localAppData == null) {
      return null;
    } else {
      Path candidate = localAppData.resolve("Programs").resolve("OpenAI").resolve("Codex").resolve("bin").resolve("codex.exe");
      return regularFileOrNull(candidate);
    }
  }

  @Nullable
  private static Path findLocalBinCodex(@NotNull Map<String, String> env, @NotNull Platform platform, @Nullable Path home) {
    Path userHome = userHomeOrFallback(env, platform, home);
    if (userHome == null) {
      return null;
    } else {
      return regularFileOrNull(userHome.resolve(".local").resolve("bin").resolve("codex"));
    }
  }

  @Nullable
  private static Path findStandaloneCodex(@NotNull Map<String, String> env, @NotNull Platform platform, @Nullable Path home) {
    Path userHome = userHomeOrFallback(env, platform, home);
    if (userHome == null) {
      return null;
    } else {
      return regularFileOrNull(
        userHome.resolve(".codex").resolve("packages").resolve("standalone").resolve("current").resolve("bin").resolve(codexBinaryName(platform))
      );
    }
  }

  @NotNull
  private static List<StandaloneRelease> listStandaloneReleases(
    @NotNull Map<String, String> env, @NotNull Platform platform, @Nullable Path home
  ) throws IOException {
    Path userHome = userHomeOrFallback(env, platform, home);
    if (userHome == null) {
      return List.of();
    } else {
      Path releasesDir = userHome.resolve(".codex").resolve("packages").resolve("standalone").resolve("releases");
      if (!Files.isDirectory(releasesDir)) {
        return List.of();
      } else {
        List<StandaloneRelease> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(releasesDir)) {
          for(Path dir : stream) {
            if (Files.isDirectory(dir)) {
              StandaloneRelease release = parseRelease(dir, platform);
              if (release != null) {
                result.add(release);
              }
            }
          }
        }

        // Newest version first, ties broken by directory name
        result.sort((left, right) -> {
          // Arguments are swapped, so higher versions under VersionUtils.compare sort first, and
          // equal versions fall back to reverse directory-name order.
          int versionCompare = VersionUtils.compare(right.version(), left.version());
          return versionCompare != 0 ? versionCompare : right.directoryName().compareTo(left.directoryName());
        });
        return result;
      }
    }
  }

  @Nullable
  private static StandaloneRelease parseRelease(@NotNull Path dir, @NotNull Platform platform) {
    String directoryName = dir.getFileName().toString();

    for(String suffix : releaseSuffixes(platform)) {
      String fullSuffix = "-" + suffix;
      if (directoryName.endsWith(fullSuffix)) {
        String version = directoryName.substring(0, directoryName.length() - fullSuffix.length());
        if (version.isBlank()) {
          return null;
        }

        Path codex = dir.resolve("bin").resolve(codexBinaryName(platform));
        return Files.isRegularFile(codex) ? new StandaloneRelease(codex, version, directoryName) : null;
      }
    }

    return null;
  }

  @NotNull
  private static List<String> releaseSuffixes(@NotNull Platform platform) {
    return switch (platform) {
      case WINDOWS -> windowsTargets;
      case MAC -> macTargets;
      case LINUX -> linuxTargets;
      case UNSUPPORTED -> List.of();
    };
  }

  @NotNull
  private static String codexBinaryName(@NotNull Platform platform) {
    return platform == Platform.WINDOWS ? "codex.exe" : "codex";
  }

  @Nullable
  private static Path userHomeOrFallback(@NotNull Map<String, String> env, @NotNull Platform platform, @Nullable Path home) {
    Path envHome = envPath(env, platform == Platform.WINDOWS ? "USERPROFILE" : "HOME", platform == Platform.WINDOWS);
    return envHome != null ? envHome : home;
  }

  @Nullable
  private static String getPathVariable(@NotNull Map<String, String> env, @NotNull Platform platform) {
    return getEnvValue(env, "PATH", platform == Platform.WINDOWS);
  }

  @NotNull
  private static List<String> splitPathList(@NotNull String path, @NotNull Platform platform) {
    String separator = platform == Platform.WINDOWS ? ";" : ":";
    List<String> result = new ArrayList<>();

    for(String part : StringUtil.split(path, separator)) {
      String trimmed = part.trim();
      String unquoted = stripQuotes(trimmed);
      if (!unquoted.isEmpty()) {
        result.add(unquoted);
      }
    }

    return result;
  }

  @NotNull
  private static String stripQuotes(@NotNull String value) {
    // The length check stops a lone quote character from counting as both the opening and the
    // closing quote.
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      return value.substring(1, value.length() - 1);
    }

    return value;
  }

  @Nullable
  private static Path resolveIn(@NotNull String directory, @NotNull String binaryName) {
    // An entry that can't be parsed as a path is skipped rather than failing the whole PATH scan.
    try {
      return Path.of(directory).resolve(binaryName);
    } catch (InvalidPathException e) {
      return null;
    }
  }

  @Nullable
  private static Path envPath(@NotNull Map<String, String> env, @NotNull String name, boolean windows) {
    String value = getEnvValue(env, name, windows);
    if (value == null) {
      return null;
    } else {
      try {
        return Path.of(value);
      } catch (InvalidPathException e) {
        return null;
      }
    }
  }

  // On Windows, environment variable names are matched case-insensitively
  @Nullable
  private static String getEnvValue(@NotNull Map<String, String> env, @NotNull String name, boolean windows) {
    // The exact-case key is tried first on every platform. Only on Windows does a miss or blank
    // value trigger a scan for a differently cased key, returning the first match in map iteration
    // order.
    String value = StringUtil.nullIfBlank(env.get(name));
    if (value == null && windows) {
      for(Map.Entry<String, String> entry : env.entrySet()) {
        if (name.equalsIgnoreCase(entry.getKey())) {
          return StringUtil.nullIfBlank(entry.getValue());
        }
      }

      return null;
    } else {
      return value;
    }
  }

  @Nullable
  private static Path getSystemPropertyPath(@NotNull String name) {
    // Blank or unparsable values become null, so callers treat the home as unknown.
    String value = StringUtil.nullIfBlank(System.getProperty(name));
    if (value == null) {
      return null;
    } else {
      try {
        return Path.of(value);
      } catch (InvalidPathException e) {
        return null;
      }
    }
  }

  @Nullable
  private static Path regularFileOrNull(@NotNull Path path) {
    return Files.isRegularFile(path) ? path : null;
  }

  private static void addIfNotNull(@NotNull Collection<Path> result, @Nullable Path path) {
    if (path != null) {
      result.add(path);
    }
  }

  /**
   * Release directory suffixes per platform; parseRelease tries them in list order.
   */
  private static final List<String> windowsTargets = List.of("x86_64-pc-windows-msvc", "aarch64-pc-windows-msvc");
  private static final List<String> macTargets = List.of("x86_64-apple-darwin", "aarch64-apple-darwin");
  private static final List<String> linuxTargets = List.of("x86_64-unknown-linux-musl", "aarch64-unknown-linux-musl");
  /**
   * Absolute paths checked in this order on MAC, before the .local/bin and standalone locations.
   */
  private static final List<Path> homebrewPaths = List.of(Path.of("/opt/homebrew/bin/codex"), Path.of("/usr/local/bin/codex"));
}
