/*
 * Bundles what a provider reads to add environment variables: the executable, the working
 * directory, a template, an optional common directory and environment id, a path preparer, and the
 * environment map. getEnvironment returns that same map object.
 */
package norterex;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a provider may read to add environment variables for an agent process. */
public record EnvironmentRequest(@Nullable Path executable,
                                 @NotNull Map<String, String> environment,
                                 @NotNull Path workingDirectory,
                                 @NotNull String template,
                                 @Nullable Path commonDir,
                                 @Nullable String environmentId,
                                 @NotNull PathPreparer pathPreparer) {
	@NotNull
	public Map<String, String> getEnvironment() {
		return environment;
	}
}
