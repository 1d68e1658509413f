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
    final Anchors index;

    // Setup ==================================================================

    LineRanges(LineKind[] kinds, int[] counts, int[] starts, int[] ends, String[] matchingLines, Object[] diffs, @NotNull List leftSpans,
               @NotNull List spans, @NotNull Anchors index, SideDiffState settings) {
        super(kinds, counts, matchingLines, diffs, settings, false);

        this.starts = starts;
        this.ends = ends;

        this.leftSpans = Collections.unmodifiableList(leftSpans);
        this.spans = Collections.unmodifiableList(spans);

        this.index = index;
    }

    // Public =================================================================

    @Override
    public int countLeft(int rightIndex) {
        return leftIndex(rightIndex);
    }

    @Override
    public int countRight(int leftIndex) {
        return rightIndex(leftIndex);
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
        List list = spans;
        if (list == null) {
            argumentNullError(9);
        }
        return list;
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

    // Helper =================================================================

    private static void argumentNullError(int arg) {
        String text;
        switch (arg) {
            case 0:
            case 1:
            case 2:
            default:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                text = "@NotNull method must not return null";
        }

        Object[] data;
        switch (arg) {
            case 0:
            case 1:
            case 2:
            default:
                data = new Object[1];
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                data = new Object[0];
        }

        switch (arg) {
            case 0:
            default:
                data[0] = "6";
                break;
            case 1:
                data[0] = "7";
                break;
            case 2:
                data[0] = "8";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
        }

        String fmtMessage = String.format(text, data);
        RuntimeException t;
        switch (arg) {
            case 0:
            case 1:
            case 2:
            default:
                t = new IllegalArgumentException(fmtMessage);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                t = new IllegalStateException(fmtMessage);
        }

        throw t;
    }
}
