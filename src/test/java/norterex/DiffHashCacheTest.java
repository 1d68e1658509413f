/*
 * Tests DiffHashCache and DiffHash against a real git repository built with the git command line.
 * The first test stores a result as a git note under refs/notes/diff with a "diff-hash:" line.
 * After update, the cache must find it by commit id, by that attribute and by the hash computed
 * from the commit's patch; after an amend, only the last two still work. The second test checks
 * that ContentStore reads a diff-hash trailer and the parents of a commit, and how DiffHash.create
 * depends on them.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DiffHashCacheTest {
  @TempDir
  Path repo;

  private String git(String... args) throws Exception {
    // A fixed user name and email let commits succeed where git has no identity; -C makes every
    // command run in the temporary repository.
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t", "-C", repo.toString()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit fails the test, with the combined output as the message.
    assertEquals(0, process.waitFor(), out);
    return out.trim();
  }

  private CommitId commit(String content, String message) throws Exception {
    Files.writeString(repo.resolve("f.txt"), content);
    git("add", "f.txt");
    git("commit", "-q", "-m", message);
    return new CommitId(git("rev-parse", "HEAD"));
  }

  @Test
  void resultsFoundByCommitPatchHashAndDiffHashAttribute() throws Exception {
    git("init", "-q");
    CommitId first = commit("a\n", "first");
    CommitId second = commit("a\nb\n", "second");
    // The note holds a "diff-hash: H2" line and "result two", and is attached only to the second
    // commit.
    git("notes", "--ref=refs/notes/diff", "add", "-m", "diff-hash: H2", "-m", "result two", second.asString());
    ContentStore store = new ContentStore(repo);
    RepoRef ref = new RepoRef("repo", ContentKey.of("refs/notes/diff"), true, false);
    DiffHashCache cache = new DiffHashCache();
    cache.update(List.of(ref), store);

    DiffResult result = cache.findByCommit(ref, second);
    assertNotNull(result);
    assertTrue(result.getData().contains("result two"));
    assertNull(cache.findByCommit(ref, first));
    assertSame(result, cache.findByDiffHash(ref, "H2"));
    // computeHash works from the commit's patch and must lead to the very same result object.
    assertSame(result, cache.findByHash(ref, DiffHashCache.computeHash(second, store, ref)));

    // the commit is rewritten with the same patch: gone by id, still found by patch hash and attribute
    git("commit", "-q", "--amend", "-m", "second, reworded");
    CommitId amended = new CommitId(git("rev-parse", "HEAD"));
    cache.update(List.of(ref), store);
    assertNull(cache.findByCommit(ref, second));
    assertNull(cache.findByCommit(ref, amended));
    assertSame(result, cache.findByHash(ref, DiffHashCache.computeHash(amended, store, ref)));
    assertSame(result, cache.findByDiffHash(ref, "H2"));
    // The first commit has a different patch, so its hash must differ.
    assertNotEquals(DiffHashCache.computeHash(first, store, ref), DiffHashCache.computeHash(amended, store, ref));
  }

  @Test
  void metadataHashReadsTheDiffHashTrailer() throws Exception {
    git("init", "-q");
    CommitId plain = commit("a\n", "plain");
    // The message body ends in a "diff-hash: X1" trailer.
    CommitId tagged = commit("a\nb\n", "tagged\n\ndiff-hash: X1");
    ContentStore store = new ContentStore(repo);
    assertEquals("X1", store.getFile(tagged).getDiffHash());
    assertEquals(List.of(plain), store.getFile(tagged).getParents());
    assertNotEquals(DiffHash.create(tagged, store, false, true), DiffHash.create(plain, store, false, true));
    // plain has no trailer, so switching the last argument must not change its hash.
    assertEquals(DiffHash.create(plain, store, false, true), DiffHash.create(plain, store, false, false));
  }
}
