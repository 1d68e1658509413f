package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class Git {
	private Git() {
	}

	@NotNull
	static String run(@NotNull Path directory, @NotNull String... args) throws IOException {
		final List<String> command = new ArrayList<>(List.of("git", "-c", "core.quotepath=off"));
		command.addAll(List.of(args));
		final Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(false).start();
		process.getOutputStream().close();
		final ByteArrayOutputStream error = new ByteArrayOutputStream();
		final Thread errorReader = Thread.ofVirtual().start(() -> copy(process.getErrorStream(), error));
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			final int exitCode = process.waitFor();
			errorReader.join();
			if (exitCode != 0) {
				throw new IOException("git " + String.join(" ", args) + ": " + error.toString(StandardCharsets.UTF_8).trim());
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return output;
	}

	@NotNull
	static List<String> lines(@NotNull Path directory, @NotNull String... args) throws IOException {
		return run(directory, args).lines().filter(line -> !line.isEmpty()).toList();
	}

	private static void copy(@NotNull InputStream in, @NotNull ByteArrayOutputStream out) {
		try {
			in.transferTo(out);
		}
		catch (IOException ignored) {
		}
	}
}
