/*
 * Turns recorded WAV audio into text by running an external program named in a system property.
 * create checks that the property is set and that its path is executable, and returns a setup
 * holding either a transcriber or a message that says why there is none. transcribe writes the
 * audio to a temp file, runs the program with that file as its only argument, and returns its
 * standard output.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SpeechTranscriber {
	static final String COMMAND_KEY = "ai.agent.speech.command";
	private final @NotNull Path program;

	private SpeechTranscriber(@NotNull Path program) {
		this.program = program;
	}

	@NotNull
	static TranscriberSetup create(@Nullable RepoHandle repo, @NotNull ServiceHub hub, @NotNull Context context) {
		// An unset property falls back to the empty default, so a missing setting and a blank one
		// both lead to the message below.
		final String command = System.getProperty(COMMAND_KEY, "").strip();
		if (command.isEmpty()) {
			return new TranscriberSetup(null, "No speech-to-text program is configured (setting " + COMMAND_KEY + ").");
		}
		final Path program = Path.of(command);
		if (!Files.isExecutable(program)) {
			return new TranscriberSetup(null, "The speech-to-text program " + program + " cannot be run.");
		}
		return new TranscriberSetup(new SpeechTranscriber(program), null);
	}

	@NotNull
	String transcribe(byte @NotNull [] wav) throws IOException, CancelledException {
		final Path file = Files.createTempFile("norterex-speech", ".wav");
		try {
			Files.write(file, wav);
			final Process process = new ProcessBuilder(program.toString(), file.toString())
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			// Standard output is read to its end before waiting, so a large output cannot fill the
			// pipe and stall the program; stderr is discarded and needs no reading.
			final String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			final int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new IOException(program.getFileName() + " failed with exit code " + exitCode + ".");
			}
			return text;
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into a cancellation.
			Thread.currentThread().interrupt();
			throw new CancelledException(e);
		}
		finally {
			// The temp file is removed on success, on failure and on cancellation alike.
			Files.deleteIfExists(file);
		}
	}
}
