/*
 * Captures a repository's refs together with selected commits and lookups derived from the refs.
 * read runs git for the refs. Unless the filter mode is NONE, it also collects commits that local
 * branches have ahead of their upstream, and commits reachable only from a detached HEAD, then
 * narrows them by author. withRepository returns a copy with location, working tree status,
 * project and text lines set; read leaves these unset.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoSnapshot {
	/**
	 * An empty snapshot without a branch index, so its order has no current ref and its lines are
	 * empty.
	 */
	static final RepoSnapshot EMPTY = new RepoSnapshot(null, new RefState(List.of(), null, List.of()), List.of());

	private final @Nullable BranchIndex branchIndex;
	private final @NotNull RefState refs;
	private final @NotNull RefSnapshot refSnapshot;
	private final @NotNull StatusLookup statusLookup;
	private final @NotNull RefOrder order;
	private @Nullable RepoLocation location;
	private @Nullable WorkingTreeStatus workingTreeStatus;
	private @Nullable ProjectInfo project;
	private List<String> lines = List.of();

	private RepoSnapshot(@Nullable BranchIndex branchIndex, @NotNull RefState refs, @NotNull List<Commit> commits) {
		this.branchIndex = branchIndex;
		this.refs = refs;
		this.refSnapshot = new RefSnapshot(refs, commits);
		this.statusLookup = new StatusLookup(refs);
		// The ref put first when ordering is the one the branch index selects. Without an index,
		// no ref is preferred.
		final Ref current = branchIndex != null ? branchIndex.selectedRef() : null;
		this.order = new RefOrder(current != null ? current.refName() : null);
	}

	@NotNull
	static RepoSnapshot read(@NotNull Repository repository, @NotNull FilterMode mode) throws DiffException {
		final RefState refs = RefState.read(repository);
		final List<Commit> commits = new ArrayList<>();
		if (mode != FilterMode.NONE) {
			for (Ref ref : refs.all()) {
				// Only local branches that have an upstream and a positive ahead count contribute.
				// Their range is upstream..branch in full names, for example
				// refs/remotes/origin/main..refs/heads/main.
				if (ref instanceof LocalBranchRef local && local.trackedBranch() != null && local.aheadCount() > 0) {
					readCommits(repository, List.of(local.trackedBranch().getName() + ".." + local.getName()), local, local.target(), commits);
				}
			}
			final Ref head = refs.getHead();
			// A null selected branch means HEAD is detached. The range then takes the commits from
			// HEAD that no branch or remote-tracking ref contains, and these are read with no ref.
			if (head != null && repository.selectedBranch() == null) {
				readCommits(repository, List.of("HEAD", "--not", "--branches", "--remotes"), null, head.target(), commits);
			}
			if (mode != FilterMode.ALL) {
				final String me = repository.git("config", "user.email").trim();
				// ALL keeps every collected commit. Otherwise only commits whose author email
				// equals user.email, ignoring case, remain. MINE_AND_UNASSIGNED also keeps commits
				// without a ref.
				commits.removeIf(commit -> !commit.authorEmail().equalsIgnoreCase(me) && !(mode == FilterMode.MINE_AND_UNASSIGNED && commit.ref() == null));
			}
		}
		return new RepoSnapshot(new BranchIndex(refs), refs, commits);
	}

	/**
	 * Runs git log -z with a format of id, author time in seconds, author email and subject, so
	 * each commit adds four NUL-separated fields. The trailing -- stops git from reading the range
	 * as paths. Seconds become milliseconds, so 12 becomes 12000. An empty subject becomes null.
	 * Any incomplete group of fewer than four fields at the end is dropped.
	 */
	private static void readCommits(@NotNull Repository repository, @NotNull List<String> range, @Nullable Ref ref, @NotNull RefTarget branch, @NotNull List<Commit> commits) throws DiffException {
		final List<String> args = new ArrayList<>(List.of("log", "-z", "--format=%H%x00%at%x00%ae%x00%s"));
		args.addAll(range);
		args.add("--");
		final String[] f = repository.git(args).split("\0", -1);
		for (int i = 0; i + 3 < f.length; i += 4) {
			commits.add(new Commit(new CommitId(f[i].strip()), f[i + 3].isEmpty() ? null : f[i + 3], Long.parseLong(f[i + 1]) * 1000, ref, f[i + 2], new CommitInfo(branch)));
		}
	}

	@Nullable
	BranchIndex branchIndex() {
		return branchIndex;
	}

	@NotNull
	RefState refs() {
		return refs;
	}

	@NotNull
	RefSnapshot refSnapshot() {
		return refSnapshot;
	}

	@NotNull
	StatusLookup statusLookup() {
		return statusLookup;
	}

	@NotNull
	RefOrder order() {
		return order;
	}

	@NotNull
	RepoSnapshot withRepository(@NotNull RepoLocation location, @Nullable WorkingTreeStatus status, @NotNull ProjectInfo project, @NotNull List<String> lines) {
		// The copy is built again from the same branch index, refs and commits, so its ref
		// snapshot, status lookup and order are new objects over the same data. The lines list is
		// copied, so later changes to the caller's list do not show here.
		final RepoSnapshot copy = new RepoSnapshot(branchIndex, refs, refSnapshot.commits());
		copy.location = location;
		copy.workingTreeStatus = status;
		copy.project = project;
		copy.lines = List.copyOf(lines);
		return copy;
	}

	@Nullable
	RepoLocation getLocation() {
		return location;
	}

	@Nullable
	WorkingTreeStatus getWorkingTreeStatus() {
		return workingTreeStatus;
	}

	@Nullable
	ProjectInfo getProject() {
		return project;
	}

	@NotNull
	Set<String> getLines(@NotNull LineRange range) {
		return new HashSet<>(lines.subList(Math.min(range.from(), lines.size()), Math.min(range.to() + 1, lines.size())));
	}
}
