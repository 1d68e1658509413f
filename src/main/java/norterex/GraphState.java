/*
 * Wraps a set of commit ids, for membership tests and for finding the commits present now but
 * absent from an older state.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

// The commits reachable from a repository's refs at one time.
final class GraphState {
  static final GraphState EMPTY = new GraphState(Set.of());

  @NotNull
  private final Set<CommitId> commits;

  GraphState(@NotNull Set<CommitId> commits) {
    this.commits = commits;
  }

  boolean contains(@NotNull CommitId commit) {
    return commits.contains(commit);
  }

  @NotNull
  Set<CommitId> newCommitsSince(@NotNull GraphState older) {
    // Copies before removing, so neither state's set is changed. Example: {a, b, c} since {b, d}
    // gives {a, c}.
    final Set<CommitId> added = new HashSet<>(commits);
    added.removeAll(older.commits);
    return added;
  }
}
