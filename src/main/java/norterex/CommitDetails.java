/*
 * Base for a read-only text panel that shows git details for a list of commits. show records the
 * requested ids, has the status refresher run one git show per id and build the text, then applies
 * that text only if those ids are still the latest request and the widget is not disposed.
 * Double-clicking a line that starts with the parent prefix selects that parent in the revision
 * model.
 */
package norterex;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class CommitDetails {
	private static final String PARENT = "Parent: ";

	private final DateFormat dateFormat;
	private final AuthorFormat authorFormat;
	private final StatusRefresher refresher;
	private final StyledText text;
	/**
	 * Ids of the latest show request; a finished request whose ids differ from these is discarded.
	 */
	private List<String> commitIds = List.of();
	private @Nullable CommitInfoView info;

	CommitDetails(@NotNull DateFormat dateFormat, @NotNull TaskContext taskContext, @NotNull Avatars avatars, @NotNull UserSettings userSettings,
	              @NotNull RevisionModel revisionModel, @NotNull UiContext uiContext, @NotNull AuthorFormat authorFormat, @NotNull CommitFormatter formatter,
	              @NotNull CommitPreferences preferences, @NotNull StatusRefresher refresher, @NotNull Repositories repositories, @NotNull ViewOptions options,
	              @NotNull RepoRegistry registry, @NotNull Composite area) {
		this.dateFormat = dateFormat;
		this.authorFormat = authorFormat;
		this.refresher = refresher;
		text = new StyledText(area, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		text.addListener(SWT.MouseDoubleClick, e -> {
			// Takes the whole line under the caret, so a double-click anywhere on a parent line
			// works.
			final String line = text.getLine(text.getLineAtOffset(text.getCaretOffset()));
			if (line.startsWith(PARENT)) {
				revisionModel.select(new CommitRef(new CommitId(line.substring(PARENT.length()).strip())));
			}
		});
	}

	final void show(@Nullable RepoLocation location, @NotNull List<String> ids) {
		if (location == null) {
			return;
		}
		commitIds = List.copyOf(ids);
		refresher.refresh(() -> {
			final StringBuilder details = new StringBuilder();
			for (String id : ids) {
				// Fields are NUL-separated as hash, parents, author name, email, Unix seconds and
				// body; the limit of 6 puts everything after the fifth NUL into the body field.
				final String[] f = Git.run(location.root(), "show", "-s", "--format=%H%x00%P%x00%an%x00%ae%x00%at%x00%B", id, "--").split("\0", 6);
				details.append("Commit: ").append(f[0]).append('\n');
				// Parents are space-separated; a root commit gives an empty string, which the
				// blank check skips.
				for (String parent : f[1].split(" ")) {
					if (!parent.isBlank()) {
						details.append(PARENT).append(parent).append('\n');
					}
				}
				details.append("Author: ").append(authorFormat.format(f[2], f[3])).append('\n');
				// git gives seconds and Date wants milliseconds, so 1700000000 becomes
				// 1700000000000.
				details.append("Date:   ").append(dateFormat.format(new Date(Long.parseLong(f[4]) * 1000))).append("\n\n");
				details.append(f[5].strip()).append("\n\n");
			}
			return details.toString();
		}, details -> {
			if (!text.isDisposed() && ids.equals(commitIds)) {
				text.setText(details != null ? details : "");
				// Info pairs only the first id with the whole text, and is cleared when there is
				// no text or no id.
				info = details != null && !ids.isEmpty() ? new CommitInfoView(ids.getFirst(), details) : null;
			}
		});
	}

	@Nullable
	final Integer findIndex(@NotNull CommitKey key) {
		final int index = commitIds.indexOf(key.id());
		return index >= 0 ? index : null;
	}

	@Nullable
	final CommitInfoView getCommitInfo() {
		return info;
	}

	@NotNull
	final String getText() {
		return text.getText();
	}

	@NotNull
	final Control getView() {
		return text;
	}

	final void dispose() {
		text.dispose();
	}
}
