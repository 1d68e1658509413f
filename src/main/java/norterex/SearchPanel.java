/*
 * Builds a commit search panel: a search field above a single-selection table of commit, author
 * and first message line. Pressing Enter in the field calls search, which reads the git log of all
 * refs on the scheduler, filters it by the query and hands the hits back to the UI thread through
 * EdtRunner. The parsed log is cached per repository in a static map. It is reused while the
 * object names of the refs are unchanged. Selecting a row reports that match's commit to the
 * listener, looked up in the matches list that show keeps in step with the table rows.
 */
package norterex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.syntevo.norterex.AppContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

final class SearchPanel {
	record Match(@NotNull String id, @NotNull String author, @NotNull String email, @NotNull String message) {
	}

	private record CachedLog(@NotNull String refs, @NotNull List<Match> log) {
	}

	/**
	 * Shared by all panels and keyed by repository. Each entry keeps the for-each-ref output it
	 * was built from, so readLog can tell when the entry is stale. clearCache empties the map.
	 */
	private static final Map<RepoLocation, CachedLog> LOG_CACHE = new ConcurrentHashMap<>();

	private final Composite view;
	private final Text text;
	private final Table results;
	private final Scheduler scheduler;
	private final Supplier<RepoLocation> location;
	/**
	 * The shown matches in table row order. The selection listener indexes into this list, so show
	 * replaces it together with the table rows.
	 */
	private List<Match> matches = List.of();

	SearchPanel(@NotNull Composite area, @NotNull AppContext appContext, @NotNull ViewOptions options, @NotNull SearchPanelListener listener,
	            @NotNull Supplier<RepoLocation> location, @NotNull UiContext uiContext, @NotNull SearchPanelCallback callback) {
		this.scheduler = appContext.getScheduler();
		this.location = location;
		view = new Composite(area, SWT.NONE);
		view.setLayout(new GridLayout(1, false));
		text = new Text(view, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.setMessage("Search commits (message, author, id)");
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		results = Tables.create(view, SWT.SINGLE, "Commit", "Author", "Message");
		results.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A blank query first notifies the callback, and then search clears the table.
		text.addListener(SWT.DefaultSelection, e -> {
			if (text.getText().isBlank()) {
				callback.searchCleared();
			}
			search(text.getText());
		});
		results.addListener(SWT.Selection, e -> {
			final int index = results.getSelectionIndex();
			if (index >= 0) {
				listener.commitSelected(new CommitRef(new CommitId(matches.get(index).id())));
			}
		});
	}

	/**
	 * A missing repository or a blank query clears the results at once without running git.
	 * Otherwise the log is read and filtered off the UI thread, and the result is shown on the
	 * view's display.
	 */
	void search(@NotNull String query) {
		final RepoLocation repo = location.get();
		if (repo == null || query.isBlank()) {
			show(List.of());
			return;
		}
		scheduler.execute(() -> {
			final List<Match> found = readLog(repo).stream().filter(match -> matches(query, match)).toList();
			EdtRunner.runOnUi(() -> show(found), view);
		});
	}

	/**
	 * Message, author and email match if they contain the stripped query, ignoring case. The id
	 * must start with the query; only the query is lowercased, not the id, so "AB12" becomes
	 * "ab12" and matches an id beginning with "ab12".
	 */
	static boolean matches(@NotNull String query, @NotNull Match match) {
		final String q = query.strip().toLowerCase(Locale.ROOT);
		return match.id().startsWith(q)
			|| match.message().toLowerCase(Locale.ROOT).contains(q)
			|| match.author().toLowerCase(Locale.ROOT).contains(q)
			|| match.email().toLowerCase(Locale.ROOT).contains(q);
	}

	@NotNull
	private static List<Match> readLog(@NotNull RepoLocation repo) {
		try {
			// The object names of all refs serve as a fingerprint: if none moved, the cached log
			// is returned without running git log.
			final String refs = Git.run(repo.root(), "for-each-ref", "--format=%(objectname)");
			final CachedLog cached = LOG_CACHE.get(repo);
			if (cached != null && cached.refs().equals(refs)) {
				return cached.log();
			}
			// Records are NUL-separated (-z) and fields are separated by the 0x1f unit separator,
			// so the message body %B may contain newlines. The split limit of 4 keeps any 0x1f
			// inside the body in the fourth field. Records with fewer than four fields are
			// dropped.
			final String[] fields = Git.run(repo.root(), "log", "--all", "-z", "--format=%H%x1f%an%x1f%ae%x1f%B").split("\0");
			final List<Match> log = Arrays.stream(fields).map(record -> record.split("\u001f", 4)).filter(f -> f.length == 4)
				.map(f -> new Match(f[0].strip(), f[1], f[2], f[3].strip())).toList();
			LOG_CACHE.put(repo, new CachedLog(refs, log));
			return log;
		}
		catch (IOException ex) {
			// A git failure yields an empty result and leaves the cache as it was.
			return List.of();
		}
	}

	private void show(@NotNull List<Match> found) {
		matches = found;
		// The table shows the first 10 characters of the id and only the first message line. An
		// empty message gives an empty cell.
		Tables.setRows(results, found.stream().map(match -> new String[]{match.id().substring(0, 10), match.author(), match.message().lines().findFirst().orElse("")}).toList());
	}

	static void clearCache() {
		LOG_CACHE.clear();
	}

	@NotNull
	Control getView() {
		return view;
	}

	void dispose() {
		view.dispose();
	}
}
