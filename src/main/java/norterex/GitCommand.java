/*
 * Starts git as a child process in a directory, optionally writes text to its stdin, and returns
 * stdout decoded as UTF-8. stderr is drained on a separate task while stdout is read on the
 * calling thread, so neither pipe fills up and stalls git. The stderr text is used only in the
 * failure message, and the call blocks until git exits.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs git's command line in a directory. */
final class GitCommand {

    private GitCommand() {
    }

    static @NotNull String run(@NotNull Path directory, @NotNull String... arguments) throws IOException {
        return runWithInput(directory, null, arguments);
    }

    /** Runs git with the input on stdin; a non-zero exit becomes an IOException with git's message. */
    static @NotNull String runWithInput(@NotNull Path directory, @Nullable String input, @NotNull String... arguments) throws IOException {
        final List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(List.of(arguments));
        final Process process = new ProcessBuilder(command).directory(directory.toFile()).start();
        final CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
        // stdin is always closed, even with no input, so git sees end of input instead of waiting
        // for more.
        try (var stdin = process.getOutputStream()) {
            if (input != null) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        // stdout is read to the end before waitFor, since waiting first could hang on a full
        // output pipe.
        final String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                // Example: arguments show x exiting with 128 give "git show x failed (exit code
                // 128): " followed by the trimmed stderr.
                throw new IOException("git " + String.join(" ", arguments) + " failed (exit code " + exitCode + "): "
                        + new String(errors.join(), StandardCharsets.UTF_8).strip());
            }
        } catch (InterruptedException e) {
            // The process is destroyed and the thread's interrupt flag restored before the
            // IOException is thrown.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running git", e);
        }
        return output;
    }

    private static byte @NotNull [] readAll(@NotNull InputStream stream) {
        try (stream) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toByteArray();
        } catch (IOException e) {
            // A read failure gives empty bytes, so the output or error text can come back empty
            // without any exception.
            return new byte[0];
        }
    }
}
