/*
 * Parses git status output in porcelain v1 format with -z and -b into an immutable list of entries
 * plus the branch header text. One porcelain record can yield both a staged and an unstaged entry.
 * Equality compares location, header and entries, while the hash uses entries only, which stays
 * consistent with equals.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WorkingTreeStatus {
	enum Kind {modified, added, deleted, renamed, untracked, conflicting}

	record Entry(@NotNull String path, @NotNull Kind kind, boolean staged) {
		@NotNull
		String getPath() {
			return path;
		}
	}

	private final RepoLocation location;
	private final String rootState;
	private final List<Entry> entries;

	WorkingTreeStatus(@NotNull RepoLocation location, @NotNull String rootState, @NotNull List<Entry> entries) {
		this.location = location;
		this.rootState = rootState;
		this.entries = List.copyOf(entries);
	}

	@NotNull
	static WorkingTreeStatus load(@NotNull RepoLocation location) throws IOException {
		// -z separates records with NUL and leaves paths unquoted; --untracked-files=all lists
		// each untracked file instead of its directory.
		final String[] records = Git.run(location.root(), "status", "--porcelain=v1", "-z", "-b", "--untracked-files=all").split("\0");
		String rootState = "";
		final List<Entry> entries = new ArrayList<>();
		for (int i = 0; i < records.length; i++) {
			final String record = records[i];
			// The branch header from -b, such as "## main...origin/main", is kept without its "##
			// " prefix.
			if (record.startsWith("## ")) {
				rootState = record.substring(3);
				continue;
			}
			// A usable record needs two status letters, a space and at least one path character.
			if (record.length() < 4) {
				continue;
			}
			final char x = record.charAt(0);
			final char y = record.charAt(1);
			final String path = record.substring(3);
			// With -z, a rename or copy record is followed by a separate record holding the source
			// path, which is skipped; path is the new name.
			if (x == 'R' || x == 'C') {
				i++;
			}
			entries.addAll(entriesOf(path, x, y));
		}
		return new WorkingTreeStatus(location, rootState, entries);
	}

	@NotNull
	static List<Entry> entriesOf(@NotNull String path, char x, char y) {
		if (x == '?') {
			return List.of(new Entry(path, Kind.untracked, false));
		}
		// These are the unmerged states: any U, or both sides added, or both sides deleted.
		if (x == 'U' || y == 'U' || x == 'A' && y == 'A' || x == 'D' && y == 'D') {
			return List.of(new Entry(path, Kind.conflicting, false));
		}
		// For example, "MM" yields a staged and an unstaged modified entry, while " M" yields only
		// the unstaged one, since a space maps to null.
		final List<Entry> result = new ArrayList<>(2);
		final Kind staged = kindOf(x);
		if (staged != null) {
			result.add(new Entry(path, staged, true));
		}
		final Kind changed = kindOf(y);
		if (changed != null) {
			result.add(new Entry(path, changed, false));
		}
		return result;
	}

	@Nullable
	private static Kind kindOf(char code) {
		return switch (code) {
			case 'M', 'T' -> Kind.modified;
			case 'A' -> Kind.added;
			case 'D' -> Kind.deleted;
			case 'R', 'C' -> Kind.renamed;
			default -> null;
		};
	}

	@NotNull
	RepoLocation getLocation() {
		return location;
	}

	@NotNull
	String getRootState() {
		return rootState;
	}

	@NotNull
	List<Entry> getEntries() {
		return entries;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WorkingTreeStatus other && location.equals(other.location) && rootState.equals(other.rootState) && entries.equals(other.entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}
}
