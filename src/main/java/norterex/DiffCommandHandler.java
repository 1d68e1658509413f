/*
 * Opens read-only text windows with diffs for the selected commits or files of a repository.
 * showDiff runs a commit comparison whose callback writes, for each allowed commit, text read from
 * the repository plus a patch cached as a git note under a fixed notes ref, creating the note when
 * it is missing. showFileDiff shows git show output for the given paths, followed by a per-line
 * history along the first-parent line when the target has a file mode. Failures along the way are
 * turned into text shown in the window instead of being thrown.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class DiffCommandHandler {
	/**
	 * Notes ref under which cachedDiff looks for per-commit patches and asks for new ones to be
	 * stored.
	 */
	private static final String NOTES_REF = "refs/notes/norterex-diff";

	private final DiffHashCache cache = new DiffHashCache();
	private final DiffStyle style;
	private final UiContext uiContext;

	private DiffCommandHandler(@NotNull DiffStyle style, @NotNull UiContext uiContext) {
		this.style = style;
		this.uiContext = uiContext;
	}

	/**
	 * Sets the number of context lines that show() later passes to git as -U.
	 */
	static void applyStyle(@NotNull DiffStyle style, @NotNull Integer contextLines, @NotNull UiContext uiContext) {
		style.setContextLines(contextLines);
	}

	@NotNull
	static DiffCommandHandler create(@NotNull RepoCommandProvider provider, @NotNull CommandContext context, @NotNull ActionHub actionHub) {
		return new DiffCommandHandler(provider.getDiffStyle(), context.getUiContext());
	}

	void showDiff(@NotNull List items, @NotNull DialogContext context, @NotNull DiffTarget target) {
		final List<CommitRef> commits = new ArrayList<>();
		for (Object item : items) {
			// addFirst reverses the selection order, so the last selected item becomes the first
			// ref; every item must be a RevisionItem, or the cast fails.
			commits.addFirst(new CommitRef(new CommitId(((RevisionItem)item).commitId())));
		}
		// The title is the one commit's summary, or a count such as "3 commits".
		final String title = items.size() == 1 ? ((RevisionItem)items.getFirst()).summary() : items.size() + " commits";
		final Context shown = new Context(uiContext.getShell());
		try {
			final RepoHandle repo = RepoHandle.open(context.getInfo().getRepository().root());
			// The notifier lambda opens a window with the text describe() builds from the finished
			// panel.
			final ComparisonConfig config = new ComparisonConfig(repo, null, commits, Scope.DEFAULT, null, panel -> open(title, describe(repo, panel)),
			                                               new RepoSettings(), ProjectContext.DEFAULT, new Theme("diff"));
			// The background part and then its continuation are both called here in sequence on
			// the calling thread, with CancelToken.NONE.
			new CommitComparisonTask(config).run(new ClientFactory(), ProjectContext.DEFAULT, CancelToken.NONE, shown).run(shown);
		}
		catch (IOException | DiffException ex) {
			// A failure to open the repository or to compare still opens a window, holding the
			// exception message, or "null" when there is none.
			open(title, String.valueOf(ex.getMessage()));
		}
	}

	void showFileDiff(@NotNull RevisionItem commit, @NotNull List paths, @NotNull DialogContext context, @NotNull DiffTarget target) {
		final Path root = context.getInfo().getRepository().root();
		String history;
		try {
			// Line history is built only when the target has a file mode; a null mode adds
			// nothing.
			history = target.fileMode != null ? lineHistory(new ContentStore(root), target) : "";
		}
		catch (DiffException ex) {
			// On failure, the error message takes the place of the history.
			history = String.valueOf(ex.getMessage());
		}
		open(commit.summary(), show(context, commit.commitId(), paths) + history);
	}

	@NotNull
	private String describe(@NotNull RepoHandle repo, @NotNull ComparisonPanel panel) {
		// A two-commit comparison shows its patch as is; otherwise the single commit or the multi
		// list is walked.
		if (panel.pair != null) {
			return panel.pair.patch();
		}
		final StringBuilder text = new StringBuilder();
		try (ClientEnvironment env = new ClientFactory().createClientEnvironment(repo)) {
			// When neither pair nor single is set, multi must be, or requireNonNull throws.
			for (CommitRef commit : panel.single != null ? List.of(panel.single.commit()) : Objects.requireNonNull(panel.multi).commits()) {
				// Commits outside the panel's allowed set are skipped without notice.
				if (panel.commits.contains(commit.getId())) {
					// Each entry is the text from readBlob, decoded as UTF-8, then the cached diff
					// and a blank line.
					text.append(new String(new RepositoryContentProvider(repo, commit.getId()).readBlob(env, 1, null), StandardCharsets.UTF_8))
						.append('\n').append(cachedDiff(repo, commit.getId())).append("\n\n");
				}
			}
		}
		catch (DiffException ex) {
			// A DiffException ends the loop and appends its message after the text built so far;
			// try-with-resources still closes the environment.
			text.append(ex.getMessage());
		}
		return text.toString();
	}

	@NotNull
	private String cachedDiff(@NotNull RepoHandle repo, @NotNull CommitId id) throws DiffException {
		final ContentStore store = new ContentStore(repo.getRoot());
		final RepoRef ref = new RepoRef(repo.name(), ContentKey.of(NOTES_REF), true, false);
		final CommitFile file = store.getFile(id);
		final DiffHash hash = DiffHashCache.computeHash(id, store, ref);
		// The cache is updated from the store for this ref before the lookups below.
		cache.update(List.of(ref), store);
		// Lookup order is by commit id, then by the computed diff hash, then by the commit's
		// diff-hash trailer if it has one; the first hit is used.
		DiffResult result = cache.findByCommit(ref, id);
		result = result != null ? result : cache.findByHash(ref, hash);
		result = result != null || file.getDiffHash() == null ? result : cache.findByDiffHash(ref, file.getDiffHash());
		if (result == null) {
			// On a miss, the cached-diff task runs against the first parent (null for a commit
			// without parents). The cache is then cleared and reloaded, so the new note can be
			// found by commit id.
			new CachedDiffTask(repo, new Commit(id, null, 0, null, "", new CommitInfo(new RefTarget(null))), hash, NOTES_REF, id.asString(), id.asString(),
			                   file.getParents().isEmpty() ? null : file.getParents().getFirst(), ref, new RepoSettings(), new DiffOptions(DiffModes.LINES), "").run();
			cache.clear();
			cache.update(List.of(ref), store);
			result = cache.findByCommit(ref, id);
		}
		// If no result turns up even after the task ran, plain git show output with the header
		// left out is returned.
		return result != null ? NoteEntry.parse(result.getData()).getText() : new String(store.git("show", "--format=", id.asString()), StandardCharsets.UTF_8);
	}

	// Each line of the file version with the commit that brought it in, over the versions of the file on the first-parent line.
	@NotNull
	static String lineHistory(@NotNull ContentStore store, @NotNull DiffTarget target) throws DiffException {
		final SnapshotStore snapshots = new SnapshotStore(StandardCharsets.UTF_8);
		final DiffEngine engine = new DiffEngine(snapshots, store, new LineSplitter());
		final String path = target.repository.contentKey().getPath();
		DiffTarget older = null;
		// rev-list --reverse lists the versions from oldest to newest, so each computeDiff gets
		// the previous version as older, and the first one gets null.
		for (String id : new String(store.git("rev-list", "--first-parent", "--reverse", target.repository.getId().asString(), "--", path), StandardCharsets.UTF_8).split("\n")) {
			final String[] entry = new String(store.git("ls-tree", id, "--", path), StandardCharsets.UTF_8).trim().split("\\s+");
			// Only modes 100755 and 100644 map to a file mode; any other mode, or an empty ls-tree
			// line, gives null.
			final FileMode mode = entry[0].equals("100755") ? FileMode.EXECUTABLE_FILE : entry[0].equals("100644") ? FileMode.REGULAR_FILE : null;
			// ls-tree prints mode, type, object id and path, so entry[2] is the object id; an
			// empty listing splits into fewer fields and gives a null id.
			final DiffTarget version = new DiffTarget(new FileRevision(new CommitId(id), target.repository.contentKey()), entry.length > 2 ? new CommitId(entry[2]) : null, mode);
			engine.computeDiff(older, version, false);
			older = version;
		}
		final StringBuilder text = new StringBuilder("\nLine history of " + path + ":\n");
		// After the loop, older is the newest version, and its snapshot supplies the lines listed.
		for (HistoryLine line : snapshots.findSnapshot(older.repository).getLines()) {
			// Each line is prefixed with the first 8 characters of the id of the commit that owns
			// it, as in "abcdef12  text", and gets a newline if it lacks one.
			text.append(line.getOwner().commit().getId().asString(), 0, 8).append("  ").append(line.getText()).append(line.getText().endsWith("\n") ? "" : "\n");
		}
		return text.toString();
	}

	@NotNull
	String show(@NotNull DialogContext context, @NotNull String commitId, @NotNull List<?> paths) {
		// Builds arguments such as show --format=fuller -U3 <commit> --, followed by each path's
		// toString().
		final List<String> args = new ArrayList<>(List.of("show", "--format=fuller", "-U" + style.getContextLines(), commitId, "--"));
		paths.forEach(path -> args.add(path.toString()));
		try {
			return Git.run(context.getInfo().getRepository().root(), args.toArray(String[]::new));
		}
		catch (IOException ex) {
			// Git's error message replaces the output instead of being thrown.
			return ex.getMessage();
		}
	}

	private void open(@NotNull String title, @NotNull String text) {
		// Each call opens a new 800x600 top-level window as a child of the UI shell; no reference
		// to it is kept.
		final Shell shell = new Shell(uiContext.getShell(), SWT.SHELL_TRIM);
		shell.setText(title);
		shell.setLayout(new FillLayout());
		final StyledText view = new StyledText(shell, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		view.setFont(shell.getDisplay().getSystemFont());
		view.setText(text);
		shell.setSize(800, 600);
		shell.open();
	}
}
