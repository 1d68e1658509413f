/*
 * Caches diff results per repository content key, so they can be found by commit, by computed
 * DiffHash, or by the diff-hash attribute in a result's data. Lookups find nothing until update
 * has filled a bucket. For each repo, update moves the bucket's graph state forward through an
 * AccessFilter, drops byCommit entries no longer in the new state, and indexes results for commits
 * added since the old state. Every public method synchronizes on the cache, so lookups never see a
 * half-done update. Repos without a key are skipped by update and return null from lookups.
 */
package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffHashCache {
  private final Map<ContentKey, DiffCacheBucket> bucketsByRepo = new HashMap<>();

  @Nullable
  public synchronized DiffResult findByCommit(@NotNull final RepoRef repo, @NotNull final CommitId commitId) {
    final DiffCacheBucket bucket = getBucket(repo);
    if (bucket == null) {
      return null;
    }
    return bucket.byCommit.get(commitId);
  }

  @Nullable
  public synchronized DiffResult findByHash(@NotNull final RepoRef repo, @NotNull final DiffHash hash) {
    final DiffCacheBucket bucket = getBucket(repo);
    if (bucket == null) {
      return null;
    }
    return bucket.byHash.get(hash);
  }

  @Nullable
  public synchronized DiffResult findByDiffHash(@NotNull final RepoRef repo, @NotNull final String diffHash) {
    final DiffCacheBucket bucket = getBucket(repo);
    if (bucket == null) {
      return null;
    }
    return bucket.byDiffHash.get(diffHash);
  }

  public synchronized void update(@NotNull final List<RepoRef> repos, @NotNull final ContentStore contentStore) throws DiffException {
    for (final RepoRef repo : repos) {
      final ContentKey key = repo.getKey();
      if (key == null) {
        continue;
      }

      // Process updates
      final DiffCacheBucket bucket = bucketsByRepo.computeIfAbsent(key, k -> new DiffCacheBucket());
      // The filter starts from the old state, and its new state is stored before indexing, so the
      // next update only sees commits added after this one.
      final GraphState oldGraphState = bucket.graphState;
      final AccessFilter accessFilter = AccessFilter.create(contentStore, Set.of(key), oldGraphState);
      final GraphState newGraphState = accessFilter.getState();
      bucket.graphState = newGraphState;

      // Compute removed commits
      final Set<CommitId> validCommitIds = newGraphState.newCommitsSince(GraphState.EMPTY);
      // Iterates a copy of the keys, because removing from the map while iterating its own key set
      // would throw ConcurrentModificationException.
      for (final CommitId commit : new HashSet<>(bucket.byCommit.keySet())) {
        if (!validCommitIds.contains(commit)) {
          bucket.byCommit.remove(commit);
        }
      }

      // Compute added commits
      final Set<CommitId> commits = newGraphState.newCommitsSince(oldGraphState);
      if (commits.isEmpty()) {
        continue;
      }

      for (final CommitId commit : commits) {
        final List<DiffResult> diffResults = accessFilter.getResults(commit);
        // A commit with no result gets no cache entry at all.
        if (diffResults == null || diffResults.isEmpty()) {
          continue;
        }
        final DiffHash diffHash = computeHash(commit, contentStore, repo);
        // Requires exactly one result per new commit before it is indexed.
        Preconditions.assertTrue(diffResults.size() == 1);
        final DiffResult diffResult = diffResults.getFirst();

        bucket.byCommit.put(commit, diffResult);
        bucket.byHash.put(diffHash, diffResult);

        // Results whose data lacks the attribute remain reachable by commit and by DiffHash only.
        final String dataHashKey = NoteEntry.parse(diffResult.getData()).getAttribute("diff-hash");
        if (dataHashKey == null) {
          continue;
        }
        bucket.byDiffHash.put(dataHashKey, diffResult);
      }
    }
  }

  /**
   * With all buckets gone, the next update starts each repo from GraphState.EMPTY and indexes all
   * of its commits again.
   */
  public synchronized void clear() {
    bucketsByRepo.clear();
  }

  @Nullable
  private DiffCacheBucket getBucket(@NotNull final RepoRef repo) {
    final ContentKey key = repo.getKey();
    if (key == null) {
      return null;
    }
    return bucketsByRepo.get(key);
  }

  /**
   * The repo's parent and metadata flags feed the hash, so the same commit can get different keys
   * in repos with different settings.
   */
  @NotNull
  static DiffHash computeHash(@NotNull CommitId commitId,
                              @NotNull ContentStore contentStore,
                              @NotNull RepoRef repo) throws DiffException {
    return DiffHash.create(
        commitId,
        contentStore,
        repo.includesParent(),
        repo.includesMetadata()
    );
  }
}
