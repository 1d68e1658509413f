/*
 * Renders one side's text content as a table with one row per line; meta lines expose their item
 * as row metadata, and rows inside a move span get a clickable move link drawn with rowColors.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ChangeRowTable extends TextTableRenderer<TextContent> {
    final Side side;
    final ColorScheme rowColors;
    final DiffTextView owner;

    ChangeRowTable(DiffTextView owner, TableStyledText context, ColorScheme colors, Expandable expandable, Theme theme, ErrorHolder errorListener, Side side, ColorScheme rowColors) {
        super(context, colors, expandable, theme, errorListener);
        this.owner = owner;
        this.side = side;
        this.rowColors = rowColors;
    }

    protected int getRowCount(@NotNull TextContent content) {
        return content.getLineCount();
    }

    @Nullable
    protected Object getRowMeta(int index, @NotNull TextContent content) {
        LineKind kind = content.lineAt(index);
        Object meta = content.itemAt(index);
        return kind == LineKind.meta ? meta : null;
    }

    @Nullable
    protected CellRenderer getCellRenderer(int row, @NotNull TextContent content) {
        // No renderer unless the owner has a move-link listener and this row's block has a span on
        // this table's side.
        ChangeBlock block = content.blockAt(row, ColumnKey.at);
        if (block != null && this.owner.moveLinkListener != null) {
            MoveSpan span = block.spanAt(row, this.side);
            if (span == null) {
                return null;
            } else {
                return DiffHelper.createMoveLink(this.rowColors, this.owner.moveLinkListener, this.side, span);
            }
        } else {
            return null;
        }
    }

}
