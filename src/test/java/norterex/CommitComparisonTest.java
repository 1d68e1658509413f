package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommitComparisonTest {
	@TempDir
	Path repo;

	private CommitRef commit(String text, String message) throws Exception {
		Files.writeString(repo.resolve("f.txt"), text);
		TestRepos.git(repo, "add", "f.txt");
		TestRepos.git(repo, "commit", "-q", "-m", message);
		return new CommitRef(new CommitId(TestRepos.git(repo, "rev-parse", "HEAD")));
	}

	@Test
	void backgroundDiffOfACommitIsFoundInTheCache() throws Exception {
		TestRepos.git(repo, "init", "-q");
		TestRepos.git(repo, "config", "user.name", "t");
		TestRepos.git(repo, "config", "user.email", "t@t");
		commit("a\n", "first");
		CommitRef second = commit("a\nb\n", "second\n\ndiff-hash: H7");
		RepoRef ref = new RepoRef("repo", ContentKey.of("refs/notes/diff"), true, false);
		Commit context = new Commit(second.getId(), "second", 0, null, "t@t", new CommitInfo(new RefTarget(null)));
		new CachedDiffTask(RepoHandle.open(repo), context, DiffHash.create(second.getId(), new ContentStore(repo), true, false),
		                   "refs/notes/diff", "2nd", "second", null, ref, new RepoSettings(),
		                   new DiffOptions(DiffModes.LINES), "test: ").run();

		DiffHashCache cache = new DiffHashCache();
		cache.update(List.of(ref), new ContentStore(repo));
		DiffResult result = cache.findByCommit(ref, second.getId());
		assertNotNull(result);
		assertTrue(result.getData().contains("+b"), result.getData());
		assertSame(result, cache.findByDiffHash(ref, "H7"));
	}

	@Test
	void contentOfAFixedCommitFromALineOnWithCutLines() throws Exception {
		TestRepos.git(repo, "init", "-q");
		CommitRef first = commit("a\n", "first line of the message\n\nsecond paragraph");
		commit("b\n", "later");
		RepositoryContentProvider provider = new RepositoryContentProvider(RepoHandle.open(repo), first.getId());
		try (ClientEnvironment env = new ClientFactory().createClientEnvironment(provider.getRepository())) {
			String all = new String(provider.readBlob(env, 0, null), StandardCharsets.UTF_8);
			assertTrue(all.startsWith("tree "), all);
			assertTrue(all.endsWith("second paragraph\n"), all);
			String[] lines = all.split("\n");
			String tail = new String(provider.readBlob(env, lines.length - 3, 5), StandardCharsets.UTF_8);
			assertEquals("first\n\nsecon\n", tail);
		}
		boolean[] ran = {false};
		provider.runSync("read", LockMode.READ, () -> ran[0] = true, new Context(null));
		assertTrue(ran[0]);
	}

	@Test
	void comparisonModelsForOneTwoOrMoreCommits() throws Exception {
		TestRepos.git(repo, "init", "-q");
		CommitRef first = commit("a\n", "first");
		CommitRef second = commit("a\nb\n", "second");
		CommitRef third = commit("a\nb\nc\n", "third");
		CommitRef foreign = new CommitRef(new CommitId("1234567890123456789012345678901234567890"));

		ComparisonPanel one = launch(List.of(second), null);
		assertEquals(second, one.single.commit());
		assertNull(one.pair);
		assertEquals(Set.of(new CommitId(TestRepos.git(repo, "rev-parse", "HEAD~1:f.txt"))), one.selectedLines);
		assertEquals(Set.of(second.getId()), one.commits);
		assertSame(one, one.initializer.panel);

		ComparisonPanel two = launch(List.of(first, third), List.of("x"));
		assertNull(two.single);
		assertTrue(two.pair.patch().contains("+b\n+c\n"), two.pair.patch());
		assertEquals(List.of(first, third), two.multi.commits());
		assertEquals(Set.of("x"), two.selectedLines);

		ComparisonPanel more = launch(List.of(first, second, foreign), null);
		assertNull(more.pair);
		assertEquals(3, more.multi.commits().size());
		assertEquals(Set.of(), more.selectedLines);
		assertEquals(Set.of(first.getId(), second.getId()), more.commits, "the access filter keeps the repository's commits");
	}

	private ComparisonPanel launch(List<CommitRef> commits, List<String> selection) throws Exception {
		ComparisonPanel[] shown = {null};
		SessionConfig config = new SessionConfig(RepoHandle.open(repo), selection, commits, Scope.DEFAULT, null,
		                                         panel -> shown[0] = panel, new RepoSettings(), ProjectContext.DEFAULT,
		                                         new Theme("compare"));
		Continuation continuation = new SessionLauncher(config).run(new ClientFactory(), ProjectContext.DEFAULT,
		                                                            CancelToken.NONE, new Context(null));
		assertNull(shown[0]);
		continuation.run(new Context(null));
		return shown[0];
	}
}
