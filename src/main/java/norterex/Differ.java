/*
 * Turns two texts into a list of changed line blocks. Both sides are normalized under the
 * whitespace mode and mapped to integer ids through one shared dictionary, so equal lines get
 * equal ids, and then diffed by regions. In word mode each block's paired lines are tokenized and
 * diffed the same way, giving character ranges per line. regions is the shared core: it trims the
 * common prefix and suffix, runs the forward search while keeping a snapshot of the frontier for
 * each step, walks back through the snapshots to mark removed and added items, and merges those
 * marks into regions.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

// Line diff (Myers) of two texts under a whitespace mode; with DiffModes.WORDS also the changed words of modified lines.
final class Differ {
	/**
	 * Cap on the edit distance searched. Beyond it, regions returns the whole trimmed middle as
	 * one region, which bounds both the time and the snapshots, since each step adds 2d+1 ints to
	 * them.
	 */
	private static final int MAX_EDITS = 2000;

	private Differ() {
	}

	static ChangeSet compute(@NotNull TextLines left, @NotNull TextLines right, @NotNull WhitespaceMode mode,
	                         @NotNull DiffModes modes, @NotNull Comparison comparison, boolean lineChanges,
	                         @NotNull CancelChecker cancel) throws CancelCheckException {
		NormalizedLines leftLines = NormalizedLines.create(left, mode);
		NormalizedLines rightLines = NormalizedLines.create(right, mode);
		// One dictionary serves both sides, so the ids of equal normalized lines match across the
		// two texts.
		Map<String, Integer> dictionary = new HashMap<>();
		List<SequenceBlock> blocks = new ArrayList<>();
		for (int[] r : regions(leftLines.ids(dictionary), rightLines.ids(dictionary), cancel)) {
			// Regions have an exclusive end and blocks an inclusive one, hence the -1; a pure
			// insertion such as {3,3,3,5} becomes leftFrom 3, leftTo 2.
			blocks.add(new SequenceBlock(r[0], r[1] - 1, r[2], r[3] - 1));
		}
		LineMarkers lineMarkers = null;
		if (lineChanges && modes == DiffModes.WORDS) {
			List[] leftMarkers = new List[left.size()];
			List[] rightMarkers = new List[right.size()];
			for (SequenceBlock block : blocks) {
				// Pairs lines from the top of the block, as many as the shorter side has; e.g.
				// left 4..6 against right 4..4 gives min(2, 0)+1 = 1 pair. A pure insertion or
				// deletion has a span of -1 on one side, so count is 0 and no line of that block
				// gets markers.
				int count = Math.min(block.getLeftTo() - block.getLeftFrom(), block.getRightTo() - block.getRightFrom()) + 1;
				for (int i = 0; i < count; i++) {
					int l = block.getLeftFrom() + i;
					int r = block.getRightFrom() + i;
					List<int[]>[] markers = wordChanges(left.get(l), right.get(r), mode, cancel);
					leftMarkers[l] = markers[0];
					rightMarkers[r] = markers[1];
				}
			}
			lineMarkers = new LineMarkers(List.of(leftMarkers, rightMarkers));
		}
		return new ChangeSet(leftLines, rightLines, blocks, lineMarkers,
		                     comparison.adjust(CompareOptionDetector.detect(left, right)));
	}

	// Changed character ranges {from, to} of a pair of lines, per side.
	static List<int[]>[] wordChanges(String left, String right, WhitespaceMode mode, CancelChecker cancel)
		throws CancelCheckException {
		List<int[]> leftTokens = tokens(left);
		List<int[]> rightTokens = tokens(right);
		Map<String, Integer> dictionary = new HashMap<>();
		// Both token id arrays share one dictionary, as the lines do, so equal tokens get equal
		// ids on both sides.
		int[] a = tokenIds(left, leftTokens, mode, dictionary);
		int[] b = tokenIds(right, rightTokens, mode, dictionary);
		List<int[]> leftMarkers = new ArrayList<>();
		List<int[]> rightMarkers = new ArrayList<>();
		for (int[] r : regions(a, b, cancel)) {
			// A region can be empty on one side (pure insertion or deletion), and that side then
			// gets no marker; otherwise the marker runs from the start of the first changed token
			// to the end of the last.
			if (r[1] > r[0]) {
				leftMarkers.add(new int[] {leftTokens.get(r[0])[0], leftTokens.get(r[1] - 1)[1]});
			}
			if (r[3] > r[2]) {
				rightMarkers.add(new int[] {rightTokens.get(r[2])[0], rightTokens.get(r[3] - 1)[1]});
			}
		}
		return new List[] {leftMarkers, rightMarkers};
	}

	/**
	 * Splits the line, without its line separator, into tokens {start, end}: runs of letters,
	 * digits and underscores, runs of whitespace, and each other character alone; e.g. "a_b  +c"
	 * gives {0,3}, {3,5}, {5,6}, {6,7}.
	 */
	static List<int[]> tokens(String line) {
		List<int[]> tokens = new ArrayList<>();
		// The separator is cut off before scanning, so it never becomes a token.
		int length = line.length() - TextUtil.getLineSeparator(line).length();
		int i = 0;
		while (i < length) {
			int start = i;
			char c = line.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_') {
				while (i < length && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_')) {
					i++;
				}
			}
			else if (Character.isWhitespace(c)) {
				while (i < length && Character.isWhitespace(line.charAt(i))) {
					i++;
				}
			}
			else {
				i++;
			}
			tokens.add(new int[] {start, i});
		}
		return tokens;
	}

	private static int[] tokenIds(String line, List<int[]> tokens, WhitespaceMode mode, Map<String, Integer> dictionary) {
		int[] ids = new int[tokens.size()];
		for (int i = 0; i < ids.length; i++) {
			String token = line.substring(tokens.get(i)[0], tokens.get(i)[1]);
			// Under any mode but None every whitespace run maps to the same id, so differing
			// amounts of spacing do not show as word changes.
			if (mode != WhitespaceMode.None && token.isBlank()) {
				token = " ";
			}
			// Ids are handed out in first-seen order: each new token gets the current dictionary
			// size.
			ids[i] = dictionary.computeIfAbsent(token, k -> dictionary.size());
		}
		return ids;
	}

	// Differing regions {aFrom, aTo, bFrom, bTo} ("to" exclusive) of two id sequences, by Myers' O(ND) algorithm.
	static List<int[]> regions(int[] a, int[] b, CancelChecker cancel) throws CancelCheckException {
		// The search below works only on the middle between the common prefix and suffix,
		// offsetting its indices by prefix.
		int prefix = 0;
		while (prefix < a.length && prefix < b.length && a[prefix] == b[prefix]) {
			prefix++;
		}
		int suffix = 0;
		// The bound subtracts the prefix so the two trims never overlap; e.g. a = b = [1,2] gives
		// prefix 2 and suffix 0.
		while (suffix < a.length - prefix && suffix < b.length - prefix && a[a.length - 1 - suffix] == b[b.length - 1 - suffix]) {
			suffix++;
		}
		int n = a.length - prefix - suffix;
		int m = b.length - prefix - suffix;
		boolean[] removed = new boolean[a.length];
		boolean[] added = new boolean[b.length];
		// v holds, for each diagonal k = x - y, the furthest x reached; offset maps k from
		// -max-1..max+1 into the array, which covers the k-1 and k+1 reads at the edges.
		int max = n + m;
		int offset = max + 1;
		int[] v = new int[2 * max + 3];
		List<int[]> trace = new ArrayList<>();
		found:
		for (int d = 0; d <= max; d++) {
			cancel.check(d);
			if (d > MAX_EDITS) {
				// Too different: the whole middle is one changed region.
				return List.of(new int[] {prefix, a.length - suffix, prefix, b.length - suffix});
			}
			// Copies diagonals -d..d as they stand before step d writes, because backtracking has
			// to repeat the choice made from that state.
			int[] snapshot = new int[2 * d + 1];
			for (int k = -d; k <= d; k++) {
				snapshot[k + d] = v[k + offset];
			}
			trace.add(snapshot);
			for (int k = -d; k <= d; k += 2) {
				// From diagonal k+1 a step down (an insertion, same x) or from k-1 a step right (a
				// deletion, x+1), whichever reached further; at k = -d and k = d only one
				// neighbour exists.
				int x = k == -d || k != d && v[k - 1 + offset] < v[k + 1 + offset] ? v[k + 1 + offset] : v[k - 1 + offset] + 1;
				int y = x - k;
				// Then follows the run of equal items along the diagonal.
				while (x < n && y < m && a[prefix + x] == b[prefix + y]) {
					x++;
					y++;
				}
				v[k + offset] = x;
				// Stops once both middles are fully consumed; with two empty middles this happens
				// at d = 0 and nothing is marked.
				if (x >= n && y >= m) {
					break found;
				}
			}
		}
		int x = n;
		int y = m;
		// Walks back from the end through the snapshots, from the last step down to step 1, since
		// step 0 contains no edit.
		for (int d = trace.size() - 1; d > 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			// Repeats the forward choice on the state before step d to find the diagonal this step
			// came from.
			int prevK = k == -d || k != d && at(previous, k - 1, d) < at(previous, k + 1, d) ? k + 1 : k - 1;
			int prevX = at(previous, prevK, d);
			int prevY = prevX - prevK;
			// Undoes the run of equal items by moving diagonally back to the point just after the
			// edit.
			while (x > prevX && y > prevY) {
				x--;
				y--;
			}
			// An unchanged x means the step went down, so b's item at prevY was inserted;
			// otherwise a's item at prevX was deleted.
			if (x == prevX) {
				added[prefix + prevY] = true;
			}
			else {
				removed[prefix + prevX] = true;
			}
			x = prevX;
			y = prevY;
		}
		List<int[]> regions = new ArrayList<>();
		int i = 0;
		int j = 0;
		// Equal pairs advance together; each run of removed and added items, alternating until
		// neither side advances, becomes one region; e.g. removed a[2] with added b[2] and b[3]
		// gives {2,3,2,4}.
		while (i < a.length || j < b.length) {
			if (i < a.length && j < b.length && !removed[i] && !added[j]) {
				i++;
				j++;
				continue;
			}
			int aFrom = i;
			int bFrom = j;
			boolean progress = true;
			while (progress) {
				progress = false;
				while (i < a.length && removed[i]) {
					i++;
					progress = true;
				}
				while (j < b.length && added[j]) {
					j++;
					progress = true;
				}
			}
			regions.add(new int[] {aFrom, i, bFrom, j});
		}
		return regions;
	}

	// The snapshot of step d holds the diagonals -(d-1)..(d-1) of the state before that step.
	private static int at(int[] snapshot, int k, int d) {
		// Diagonals outside the snapshot read as 0.
		int index = k + d;
		return index >= 0 && index < snapshot.length ? snapshot[index] : 0;
	}
}
