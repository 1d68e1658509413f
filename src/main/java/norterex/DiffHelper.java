/*
 * Gathers diff helpers shared between views. An optional selection listener receives what select
 * forwards to it. A classification reports fully moved added or removed blocks as modified. Static
 * builders choose move-link renderers, per-line links and colors depending on whether a MoveSpan
 * is marked moved.
 */
package norterex;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DiffHelper {
    final DiffTools tools;
    final Theme theme;
    @Nullable
    private BiConsumer<RepoLocation, List<WorkingTreeStatus.Entry>> selectionListener;

    DiffHelper(@NotNull final DiffTools tools, @NotNull final Theme theme) {
        this.tools = tools;
        this.theme = theme;
    }

    void setSelectionListener(@NotNull final BiConsumer<RepoLocation, List<WorkingTreeStatus.Entry>> selectionListener) {
        this.selectionListener = selectionListener;
    }

    void select(@NotNull final RepoLocation location, @NotNull final List<WorkingTreeStatus.Entry> entries) {
        if (selectionListener != null) {
            selectionListener.accept(location, entries);
        }
    }

    // An added or removed block made up entirely of moved lines counts as modified.
    @NotNull
    static ChangeType changeType(@NotNull final ChangeBlock block) {
        final ChangeType type = block.getType();
        // Each side is checked against its own spans and bounds: added blocks on the right,
        // removed blocks on the left.
        if ((type == ChangeType.added && isMovedTo(block.spansFor(Side.RIGHT), block.startFor(Side.RIGHT), block.endFor(Side.RIGHT))) ||
                (type == ChangeType.removed && isMovedTo(block.spansFor(Side.LEFT), block.startFor(Side.LEFT), block.endFor(Side.LEFT)))) {
            return ChangeType.modified;
        }
        return type;
    }

    // True if the spans are all moved and chain without gaps from start to end.
    private static boolean isMovedTo(@NotNull final List spans, final int start, final int end) {
        if (spans.isEmpty()) {
            return false;
        }
        // Example: start 10 with moved spans 10 to 12 and 12 to 15 ends with currentEnd 15 and
        // matches end 15; a second span starting at 13 breaks the chain and returns false.
        int currentEnd = start;
        for (final MoveSpan span : (List<MoveSpan>) spans) {
            if (span.isMoved() && span.getStart() == currentEnd) {
                currentEnd = span.getEnd();
                continue;
            }
            return false;
        }
        return currentEnd == end;
    }

    @Nullable
    public static CellRenderer createMoveLink(@NotNull final ColorScheme colorScheme, @NotNull final MoveLinkListener listener, @NotNull final Side side, @NotNull final MoveSpan span) {
        if (!span.isMoved()) {
            return null;
        }
        // Fails in checkNotNull when a moved span has no style source; the last argument is the
        // span's final line, one less than its exclusive end.
        return MoveLinkRenderers.create(colorScheme, listener, side.getIndex(), span.getStart(), ((MoveStyle)Preconditions.checkNotNull(span.getStyleSource())).getMoveId(), span.getStart(), span.getEnd() - 1);
    }

    @Nullable
    public static List getMoveLinks(@NotNull final LineMarkerSource source, @Nullable final MoveSpan span, final int lineIndex) {
        // Moved spans supply their own links for the line; otherwise, including a null span, the
        // markers of the source are used.
        return span == null || !span.isMoved() ? source.getMarkersAt(lineIndex) : span.getLinks(lineIndex);
    }

    @NotNull
    public static Color getMoveColor(@NotNull final ColorScheme colorScheme, @NotNull final MoveSpan span, @NotNull final Color defaultColor) {
        return span.isMoved() ? colorScheme.getLinkColor() : defaultColor;
    }
}
