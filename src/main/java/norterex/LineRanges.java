package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineRanges extends RangeBase implements LineDiffModel {
    // Fields =================================================================

    final int[] starts;
    final int[] ends;
    @NotNull
    private final List leftSpans;
    @NotNull
    private final List spans;
    @NotNull
    final Lookup index;

    // Setup ==================================================================

    LineRanges(LineKind[] kinds, int[] counts, int[] starts, int[] ends, String[] matchingLines, Object[] diffs, @NotNull List leftSpans,
               @NotNull List spans, @NotNull Lookup index, SideDiffState settings) {
        super(kinds, counts, matchingLines, diffs, settings, false);

        this.starts = starts;
        this.ends = ends;

        this.leftSpans = Collections.unmodifiableList(leftSpans);
        this.spans = Collections.unmodifiableList(spans);

        this.index = index;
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
        int left = leftIndex(displayIndex);
        int right = rightIndex(displayIndex);
        if (leftSpans.isEmpty())
            return SideKind.both;
        if (left >= 0)
            return right >= 0 ? SideKind.both : SideKind.left;
        else
            return right >= 0 ? SideKind.right : SideKind.both;
    }

    @Override
    public int indexOf(Token token) {
        Hit pos = index.get(token);
        return pos != null ? pos.index : -1;
    }

    @Override
    @NotNull
    public List getChanges() {
        return spans;
    }

    @Override
    @Nullable
    public ChangeSpan findRange(int leftIndex) {
        for (ChangeSpan span : (List<ChangeSpan>) spans) {
            if (leftIndex >= span.getStart() && leftIndex <= span.getEnd()) {
                return span;
            }
        }
        return null;
    }
}
