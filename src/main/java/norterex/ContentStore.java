/*
 * Runs git in a repository directory and returns its raw standard output, failing with a
 * DiffException on a non-zero exit. getFile parses a commit's hash, parents and diff-hash trailer
 * from git log. load feeds a blob from git cat-file to a reader supplied by the caller.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The objects (commits, file contents) of a git repository, read with git's command line.
final class ContentStore {
  @FunctionalInterface
  interface Reader<T> {
    T read(@NotNull InputStream in) throws IOException;
  }

  @NotNull
  private final Path root;

  ContentStore(@NotNull Path root) {
    this.root = root;
  }

  @NotNull
  CommitFile getFile(@NotNull CommitId commitId) throws DiffException {
    // Gives one line each for hash, parents and trailer value; splitting with -1 keeps trailing
    // empty lines, so "abc\nd1 d2\nxyz\n" gives [abc, d1 d2, xyz, ""], parents d1 and d2, and diff
    // hash xyz.
    final String[] lines = new String(git("log", "-1", "--format=%H%n%P%n%(trailers:key=diff-hash,valueonly,separator=)",
                                          commitId.asString(), "--"), StandardCharsets.UTF_8).split("\n", -1);
    final List<CommitId> parents = new ArrayList<>();
    // A commit with no parents has an empty second line, which yields an empty list.
    for (String parent : lines[1].split(" ")) {
      if (!parent.isEmpty()) {
        parents.add(new CommitId(parent));
      }
    }
    // A missing or blank trailer becomes null.
    final String diffHash = lines.length > 2 ? lines[2].trim() : "";
    return new CommitFile(new CommitId(lines[0]), parents, diffHash.isEmpty() ? null : diffHash);
  }

  /**
   * Reports binary when a zero byte appears within the first 8000 bytes; shorter data is scanned
   * whole.
   */
  static boolean isBinary(byte @NotNull [] data) {
    for (int i = 0; i < Math.min(data.length, 8000); i++) {
      if (data[i] == 0) {
        return true;
      }
    }
    return false;
  }

  static <T> T load(@NotNull ContentStore store, @NotNull CommitId objectId, @NotNull Reader<T> reader) throws DiffException {
    try {
      return reader.read(new ByteArrayInputStream(store.git("cat-file", "blob", objectId.asString())));
    }
    catch (IOException ex) {
      throw new DiffException(ex);
    }
  }

  byte @NotNull [] git(@NotNull String... args) throws DiffException {
    final List<String> command = new ArrayList<>(List.of("git", "-C", root.toString()));
    command.addAll(List.of(args));
    try {
      final Process process = new ProcessBuilder(command).start();
      // git gets no input, and closing stdin hands it end-of-file at once.
      process.getOutputStream().close();
      // Standard error is drained on another thread while standard output is read here, so git
      // cannot block on a full error pipe.
      final CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> readQuietly(process.getErrorStream()));
      final byte[] output = process.getInputStream().readAllBytes();
      if (process.waitFor() != 0) {
        throw new DiffException("git " + String.join(" ", args) + " failed", new String(errors.join(), StandardCharsets.UTF_8).trim());
      }
      return output;
    }
    catch (IOException ex) {
      throw new DiffException("git could not be run", ex);
    }
    catch (InterruptedException ex) {
      // Restores the interrupt flag before reporting the failure.
      Thread.currentThread().interrupt();
      throw new DiffException("git was interrupted", ex);
    }
  }

  @Nullable
  private static byte[] readQuietly(InputStream in) {
    try (in) {
      return in.readAllBytes();
    }
    catch (IOException ex) {
      return new byte[0];
    }
  }
}
