/*
 * Takes a snapshot of a repository through git. rev-list --all supplies the reachable commit set,
 * and notes list is run once per notes ref to map each annotated commit to its note blob ids.
 * Membership questions are answered from that snapshot state. Note contents are read lazily, with
 * one git cat-file call per blob, only when results are requested. All git output is decoded as
 * UTF-8 and split into trimmed, non-blank lines.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The commits of a repository as they are now, and the notes (under the given notes refs) attached to them.
final class AccessFilter {
  @NotNull
  private final ContentStore store;
  @NotNull
  private final GraphState state;
  private final Map<CommitId, List<String>> notes = new HashMap<>();

  private AccessFilter(@NotNull ContentStore store, @NotNull GraphState state) {
    this.store = store;
    this.state = state;
  }

  @NotNull
  static AccessFilter create(@NotNull ContentStore store, @NotNull Set<ContentKey> notesRefs, @NotNull GraphState previous)
    throws DiffException {
    // Each line of rev-list --all is one commit id reachable from some ref.
    final Set<CommitId> commits = new HashSet<>();
    for (String line : lines(store.git("rev-list", "--all"))) {
      commits.add(new CommitId(line));
    }
    final AccessFilter filter = new AccessFilter(store, new GraphState(commits));
    for (ContentKey ref : notesRefs) {
      for (String line : lines(store.git("notes", "--ref=" + ref.getPath(), "list"))) {
        // Each notes list line reads "<note blob> <annotated commit>", so index 0 is the blob and
        // index 1 the commit. A commit that has notes under several refs collects all of its
        // blobs, in the order the refs are iterated.
        final String[] noteAndCommit = line.split(" ");
        filter.notes.computeIfAbsent(new CommitId(noteAndCommit[1]), k -> new ArrayList<>()).add(noteAndCommit[0]);
      }
    }
    return filter;
  }

  // The commits of the repository, without notes.
  @NotNull
  static AccessFilter of(@NotNull ContentStore store, @NotNull Set<Scope> scopes) throws DiffException {
    return create(store, Set.of(), GraphState.EMPTY);
  }

  /**
   * Answers true exactly when the commit was listed by rev-list when this filter was created.
   */
  boolean allows(@NotNull Scope scope, @NotNull CommitId commit) {
    return state.contains(commit);
  }

  @NotNull
  GraphState getState() {
    return state;
  }

  @Nullable
  List<DiffResult> getResults(@NotNull CommitId commit) throws DiffException {
    final List<String> blobs = notes.get(commit);
    if (blobs == null) {
      return null;
    }
    final List<DiffResult> results = new ArrayList<>();
    for (String blob : blobs) {
      results.add(new DiffResult(new String(store.git("cat-file", "blob", blob), StandardCharsets.UTF_8)));
    }
    return results;
  }

  /**
   * Trimming also strips a trailing carriage return, and blank lines are dropped. For example,
   * "a\r\n\nb\n" gives [a, b].
   */
  private static List<String> lines(byte[] output) {
    final List<String> lines = new ArrayList<>();
    for (String line : new String(output, StandardCharsets.UTF_8).split("\n")) {
      if (!line.isBlank()) {
        lines.add(line.trim());
      }
    }
    return lines;
  }
}
