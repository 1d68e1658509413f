/*
 * Presents line-level diff data through LineDiffModel on top of RangeBase. Display lines map to
 * left and right indices, tokens map to anchor positions, and changed spans are searched by
 * position. Both span lists are stored as read-only views.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineRanges extends RangeBase implements LineDiffModel {
    // Fields =================================================================

    final int[] cellByLine;
    final int[] lineByCell;
    @NotNull
    private final List allSpans;
    @NotNull
    private final List changedSpans;
    @NotNull
    final Anchors anchors;

    // Setup ==================================================================

    LineRanges(LineKind[] kinds, int[] lineCells, int[] cellByLine, int[] lineByCell, String[] texts, Object[] metas, @NotNull List allSpans,
               @NotNull List changedSpans, @NotNull Anchors anchors, SideDiffState diffState) {
        super(kinds, lineCells, texts, metas, diffState, false);

        this.cellByLine = cellByLine;
        this.lineByCell = lineByCell;

        this.allSpans = Collections.unmodifiableList(allSpans);
        this.changedSpans = Collections.unmodifiableList(changedSpans);

        this.anchors = anchors;
    }

    // Public =================================================================

    @Override
    public int leftLineOf(int line) {
        return leftIndex(line);
    }

    @Override
    public int rightLineOf(int line) {
        return rightIndex(line);
    }

    @Override
    @NotNull
    public SideKind lineAt(int displayIndex) {
        // A negative index means the line has no counterpart on that side.
        int left = leftIndex(displayIndex);
        int right = rightIndex(displayIndex);
        // With no spans at all, every line counts as shared by both sides.
        if (allSpans.isEmpty())
            return SideKind.both;
        // Left 3 and right -1 give left; if both indices are negative, the line falls back to
        // both.
        if (left >= 0)
            return right >= 0 ? SideKind.both : SideKind.left;
        else
            return right >= 0 ? SideKind.right : SideKind.both;
    }

    @Override
    public int indexOf(Token token) {
        // A token without an anchor yields -1.
        Hit pos = anchors.get(token);
        return pos != null ? pos.index : -1;
    }

    @Override
    @NotNull
    public List getChanges() {
        return changedSpans;
    }

    @Override
    @Nullable
    public ChangeSpan findRange(int position) {
        // Scans the spans in list order with both ends inclusive, so a span from 5 to 8 matches
        // position 8, and the first matching span wins when spans overlap.
        for (ChangeSpan span : (List<ChangeSpan>) changedSpans) {
            if (position >= span.getStart() && position <= span.getEnd()) {
                return span;
            }
        }
        return null;
    }
}
