/*
 * Runs git with core.quotepath=off so that paths with non-ASCII characters come back unquoted. It
 * can also split the output into its non-empty lines. Failures reach the caller as IOException
 * from GitCommand.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class Git {
	private Git() {
	}

	@NotNull
	static String run(@NotNull Path directory, @NotNull String... args) throws IOException {
		final List<String> command = new ArrayList<>(List.of("-c", "core.quotepath=off"));
		command.addAll(List.of(args));
		return GitCommand.run(directory, command.toArray(String[]::new));
	}

	@NotNull
	static List<String> lines(@NotNull Path directory, @NotNull String... args) throws IOException {
		return run(directory, args).lines().filter(line -> !line.isEmpty()).toList();
	}
}
