/*
 * Each block's two line ranges are diffed alone with Differ, and the block-relative results are
 * shifted by the block's first lines; gaps before, between and after the changes become equal
 * runs. Line markers of each sub-diff land in per-line arrays of the full texts, and the result
 * adds both texts normalized under the whitespace mode.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

// The line diff inside given blocks of two texts, in the texts' line numbers: each block is cut into its changed
// and its equal runs, covering it whole; the changes inside lines come with them.
final class WordDiffer {
	private WordDiffer() {
	}

	static ChangeSet compute(@NotNull TextLines left, @NotNull TextLines right, @NotNull WhitespaceMode mode,
	                         @NotNull List<SequenceBlock> blocks, @NotNull Comparison comparison,
	                         @NotNull CancelChecker cancel) throws CancelCheckException {
		List<SequenceBlock> parts = new ArrayList<>();
		// Lines outside every block keep a null marker list.
		List[] leftMarkers = new List[left.size()];
		List[] rightMarkers = new List[right.size()];
		for (SequenceBlock block : blocks) {
			int l = block.getLeftFrom();
			int r = block.getRightFrom();
			int leftCount = block.getLeftTo() + 1 - l;
			int rightCount = block.getRightTo() + 1 - r;
			ChangeSet changes = Differ.compute(left.subRange(l, l + leftCount), right.subRange(r, r + rightCount), mode,
			                                   comparison.getModes(), comparison, true, cancel);
			int lp = 0;
			int rp = 0;
			for (SequenceBlock change : changes.getBlocks()) {
				if (change.getLeftFrom() > lp) {
					parts.add(new SequenceBlock(l + lp, l + change.getLeftFrom() - 1, r + rp, r + change.getRightFrom() - 1));
				}
				parts.add(new SequenceBlock(l + change.getLeftFrom(), l + change.getLeftTo(), r + change.getRightFrom(),
				                            r + change.getRightTo()));
				lp = change.getLeftTo() + 1;
				rp = change.getRightTo() + 1;
			}
			// A tail is added if either side has lines left after the last change.
			if (lp < leftCount || rp < rightCount) {
				parts.add(new SequenceBlock(l + lp, l + leftCount - 1, r + rp, r + rightCount - 1));
			}
			LineMarkers lineChanges = changes.getMarkers();
			if (lineChanges != null) {
				lineChanges.fill((line, markers) -> leftMarkers[l + line] = markers,
				                 (line, markers) -> rightMarkers[r + line] = markers, leftCount, rightCount);
			}
		}
		return new ChangeSet(NormalizedLines.create(left, mode), NormalizedLines.create(right, mode), parts,
		                     new LineMarkers(List.of(leftMarkers, rightMarkers)),
		                     comparison.adjust(CompareOptionDetector.detect(left, right)));
	}
}
