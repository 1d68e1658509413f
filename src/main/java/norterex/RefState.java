/*
 * Holds the refs read from a git repository. Branches, remote branches, tags and pull refs share
 * one list; HEAD, stashes and notes refs are kept apart. read builds it from several git calls and
 * wraps each list unmodifiable. The lookups only read the lists given to the constructor.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefState {
	/**
	 * These patterns pick the counts out of upstream tracking text such as "[ahead 2, behind 1]".
	 */
	private static final Pattern AHEAD = Pattern.compile("ahead (\\d+)");
	private static final Pattern BEHIND = Pattern.compile("behind (\\d+)");

	private final @NotNull List<Ref> refs;
	private final @Nullable Ref head;
	private final @NotNull List<Ref> stashes;
	private final @NotNull List<Ref> notes;

	RefState(@NotNull List<Ref> refs, @Nullable Ref head, @NotNull List<Ref> stashes) {
		this(refs, head, stashes, List.of());
	}

	RefState(@NotNull List<Ref> refs, @Nullable Ref head, @NotNull List<Ref> stashes, @NotNull List<Ref> notes) {
		this.refs = refs;
		this.head = head;
		this.stashes = stashes;
		this.notes = notes;
	}

	@NotNull
	static RefState read(@NotNull Repository repository) throws DiffException {
		// On a detached HEAD, symbolic-ref -q prints nothing and exits 1 with empty stderr.
		// Repository.git accepts that case, so headName is empty and no branch gets marked as
		// current.
		final String headName = repository.git("symbolic-ref", "-q", "HEAD").trim();
		// In a repository without commits this yields empty output, which leaves head null further
		// down.
		final String headId = repository.git("rev-parse", "-q", "--verify", "HEAD").trim();
		final List<Ref> refs = new ArrayList<>();
		final List<Ref> notes = new ArrayList<>();
		// The fields are NUL-separated: full name, object id, peeled id (filled only for annotated
		// tags), upstream and tracking text.
		final String format = "%(refname)%00%(objectname)%00%(*objectname)%00%(upstream)%00%(upstream:track)";
		for (String line : repository.git("for-each-ref", "--format=" + format, "refs/heads", "refs/remotes", "refs/tags", "refs/pulls", "refs/notes").split("\n")) {
			// The -1 limit keeps trailing empty fields, so a branch without an upstream still
			// splits into five parts. Short lines and symbolic entries such as
			// refs/remotes/origin/HEAD are skipped.
			final String[] f = line.split("\0", -1);
			if (f.length < 5 || f[0].endsWith("/HEAD")) {
				continue;
			}
			final RefName option = RefName.parse(f[0]);
			// For an annotated tag, the peeled id names the tagged commit rather than the tag
			// object.
			final CommitId id = new CommitId(f[2].isEmpty() ? f[1] : f[2]);
			if (f[0].startsWith("refs/notes/")) {
				notes.add(new Ref(option, id, false));
			}
			else if (option.isLocalBranch()) {
				// A local branch records whether HEAD points to it, its upstream if it has one,
				// and its ahead and behind counts. Each count is 0 when the tracking text lacks
				// it.
				refs.add(new LocalBranchRef(option, id, f[0].equals(headName), f[3].isEmpty() ? null : RefName.parse(f[3]), count(AHEAD, f[4]), count(BEHIND, f[4])));
			}
			else if (f[0].startsWith("refs/remotes/")) {
				refs.add(new RemoteBranchRef(option, id));
			}
			else {
				refs.add(new Ref(option, id, false));
			}
		}
		final List<Ref> stashes = new ArrayList<>();
		final String stashList = repository.git("stash", "list", "--format=%H").trim();
		if (!stashList.isEmpty()) {
			final String[] ids = stashList.split("\n");
			for (int i = 0; i < ids.length; i++) {
				// Stashes are named stash@{0}, stash@{1} and so on, in the order stash list prints
				// them.
				stashes.add(new Ref(RefName.parse("stash@{" + i + "}"), new CommitId(ids[i]), false));
			}
		}
		final Ref head = headId.isEmpty() ? null : new Ref(RefName.parse("HEAD"), new CommitId(headId), true);
		return new RefState(Collections.unmodifiableList(refs), head, Collections.unmodifiableList(stashes), Collections.unmodifiableList(notes));
	}

	/**
	 * Returns the number captured after the first match, for example 2 for "[ahead 2]" with AHEAD,
	 * or 0 when there is no match.
	 */
	private static int count(@NotNull Pattern pattern, @NotNull String track) {
		final Matcher matcher = pattern.matcher(track);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * all and getAll return the same list.
	 */
	@NotNull
	List<Ref> all() {
		return refs;
	}

	@NotNull
	List<Ref> getAll() {
		return refs;
	}

	@Nullable
	Ref getHead() {
		return head;
	}

	@NotNull
	List<Ref> getStashes() {
		return stashes;
	}

	@NotNull
	List<Ref> getNotes() {
		return notes;
	}

	/**
	 * Searches the main list by full name and returns the first match. HEAD, stashes and notes
	 * refs are never found here.
	 */
	@Nullable
	Ref find(@NotNull String name) {
		for (Ref ref : refs) {
			if (ref.getName().equals(name)) {
				return ref;
			}
		}
		return null;
	}

	/**
	 * Maps each full name to its commit id, in the order main refs, stashes, HEAD. Notes refs are
	 * left out. A repeated name overwrites the earlier value but keeps its first position.
	 */
	@NotNull
	Map<String, CommitId> getRefIds() {
		final Map<String, CommitId> ids = new LinkedHashMap<>();
		for (Ref ref : refs) {
			ids.put(ref.getName(), ref.target().id());
		}
		for (Ref ref : stashes) {
			ids.put(ref.getName(), ref.target().id());
		}
		if (head != null) {
			ids.put(head.getName(), head.target().id());
		}
		return ids;
	}
}
