/*
 * Builds an in-memory commit graph from git log output. read runs git log for the query's
 * revisions and parses each commit's six NUL-separated fields into a CommitNode. The constructor
 * then indexes the nodes by id, hangs refs, stashes and HEAD on their target nodes, and gives each
 * node a lane plus the lanes in use just before and after it. Asking for one commit beyond the
 * limit shows whether history was cut off. The node list and id map are fixed once built, while
 * loadingMore is a volatile flag that other code may set.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphModel {
	final @NotNull Repository repository;
	private final @NotNull LogQuery query;
	private final @NotNull RefState refs;
	private final @NotNull List<CommitNode> nodes;
	private final Map<CommitId, CommitNode> byId = new HashMap<>();
	private final boolean fullyLoaded;
	/**
	 * Volatile, so a change made on one thread is seen on others without locking; nothing in this
	 * class writes it.
	 */
	volatile boolean loadingMore;

	GraphModel(@NotNull Repository repository, @NotNull LogQuery query, @NotNull RefState refs, @NotNull List<CommitNode> nodes, boolean fullyLoaded) {
		this.repository = repository;
		this.query = query;
		this.refs = refs;
		this.nodes = nodes;
		this.fullyLoaded = fullyLoaded;
		for (CommitNode node : nodes) {
			byId.put(node.id, node);
		}
		// Refs are attached only after byId is complete, and a ref whose target is not among the
		// loaded nodes is skipped.
		attach(refs.all());
		attach(refs.getStashes());
		if (refs.getHead() != null) {
			attach(List.of(refs.getHead()));
		}
		layoutLanes();
	}

	@NotNull
	static GraphModel read(@NotNull Repository repository, @NotNull LogQuery query, @NotNull RefState refs, int limit) throws DiffException {
		final List<String> revisions = query.revisions(refs);
		final List<CommitNode> nodes = new ArrayList<>();
		if (!revisions.isEmpty()) {
			// Asks for limit + 1 commits in topological order, with each field ended by NUL (-z
			// plus %x00). The extra commit only signals that more history exists, and the trailing
			// -- keeps revisions from being read as paths.
			final List<String> args = new ArrayList<>(List.of("log", "--topo-order", "-z", "--format=%H%x00%P%x00%an%x00%ae%x00%at%x00%s", "-n", String.valueOf(limit + 1)));
			args.addAll(revisions);
			args.add("--");
			// A split limit of -1 keeps empty fields, so a root commit's empty parent field still
			// takes its slot and records stay six fields apart.
			final String[] f = repository.git(args).split("\0", -1);
			// Steps six fields at a time and stops when fewer than six remain, so the empty field
			// after the final NUL is dropped.
			for (int i = 0; i + 5 < f.length; i += 6) {
				final List<CommitId> parents = new ArrayList<>();
				// %P lists parent hashes separated by spaces; the empty check skips the lone empty
				// string a root commit yields.
				for (String parent : f[i + 1].split(" ")) {
					if (!parent.isEmpty()) {
						parents.add(new CommitId(parent));
					}
				}
				// %at is seconds since the epoch; multiplying by 1000 stores milliseconds.
				nodes.add(new CommitNode(new CommitId(f[i].strip()), parents, f[i + 2], f[i + 3], Long.parseLong(f[i + 4]) * 1000, f[i + 5]));
			}
		}
		// Example: with limit 100, getting 101 commits means not fully loaded and the list is cut
		// to the first 100; getting 100 or fewer means all matching history is present.
		final boolean fullyLoaded = nodes.size() <= limit;
		// The model keeps the query as resolved against the refs, not the query as passed in.
		return new GraphModel(repository, query.resolve(refs), refs, fullyLoaded ? nodes : nodes.subList(0, limit), fullyLoaded);
	}

	private void attach(@NotNull Collection<Ref> list) {
		for (Ref ref : list) {
			final CommitNode node = ref.target().id() != null ? byId.get(ref.target().id()) : null;
			if (node != null) {
				node.refs.add(ref);
			}
		}
	}

	/**
	 * Assigns lanes in one pass over the nodes in topological order. lanes holds, per column, the
	 * commit expected next there, or null when the column is free. A node takes the column already
	 * waiting for it, else the first free column or a new one. Its first parent then continues in
	 * that column, and each other parent not yet awaited takes a free or new column. Example:
	 * merge M with parents A and B on empty lanes gets lane 0, lanesBefore [null] and lanesAfter
	 * [A, B].
	 */
	private void layoutLanes() {
		final List<CommitId> lanes = new ArrayList<>();
		for (CommitNode node : nodes) {
			int lane = lanes.indexOf(node.id);
			if (lane < 0) {
				lane = lanes.indexOf(null);
				if (lane < 0) {
					lanes.add(null);
					lane = lanes.size() - 1;
				}
			}
			// Snapshotted before this node's column is freed, so it still shows the node's id
			// where a child was waiting for it.
			node.lanesBefore = lanes.toArray(new CommitId[0]);
			for (int i = 0; i < lanes.size(); i++) {
				if (node.id.equals(lanes.get(i))) {
					lanes.set(i, null);
				}
			}
			node.lane = lane;
			for (int p = 0; p < node.parents.size(); p++) {
				final CommitId parent = node.parents.get(p);
				// When the first parent is already awaited in another column, this node's column
				// stays free, so the two lines meet there.
				if (p == 0 && !lanes.contains(parent)) {
					lanes.set(lane, parent);
				}
				else if (!lanes.contains(parent)) {
					final int free = lanes.indexOf(null);
					if (free >= 0) {
						lanes.set(free, parent);
					}
					else {
						lanes.add(parent);
					}
				}
			}
			// Dropping trailing free columns keeps lanesAfter only as long as the rightmost column
			// still in use.
			while (!lanes.isEmpty() && lanes.getLast() == null) {
				lanes.removeLast();
			}
			node.lanesAfter = lanes.toArray(new CommitId[0]);
		}
	}

	@NotNull
	LogQuery getQuery() {
		return query;
	}

	@NotNull
	List<CommitNode> getNodes() {
		return nodes;
	}

	boolean isFullyLoaded() {
		return fullyLoaded;
	}

	boolean isLoadingMore() {
		return loadingMore;
	}

	@Nullable
	CommitNode findNode(@Nullable CommitId id) {
		return id != null ? byId.get(id) : null;
	}

	@Nullable
	CommitNode getHead() {
		return refs.getHead() != null ? findNode(refs.getHead().target().id()) : null;
	}

	@NotNull
	RefState getSnapshot() {
		return refs;
	}

	@NotNull
	Collection<CommitNode> getRefNodes() {
		// LinkedHashSet keeps the nodes in graph order.
		final LinkedHashSet<CommitNode> result = new LinkedHashSet<>();
		for (CommitNode node : nodes) {
			if (!node.refs.isEmpty()) {
				result.add(node);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "GraphModel" + Arrays.asList(nodes.size(), fullyLoaded);
	}
}
