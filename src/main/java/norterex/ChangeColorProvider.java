/*
 * Gives the index range and fill color of change blocks for one side of the diff view.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

class ChangeColorProvider implements ColorProvider<ChangeBlock> {
    final Side side;
    final ColorScheme colors;

    ChangeColorProvider(DiffTextView owner, Side side, ColorScheme colors) {
        this.side = side;
        this.colors = colors;
    }

    public int getStartIndex(ChangeBlock block) {
        return block.startFor(this.side);
    }

    public int getEndIndex(ChangeBlock block) {
        return block.endFor(this.side);
    }

    /**
     * Modified blocks use the modified color; otherwise an empty left side means added, an empty
     * right side means removed, and text on both sides falls back to modified.
     */
    public Color getColor(@NotNull ChangeBlock block, @NotNull Color lineColor) {
        if (DiffHelper.changeType(block) == ChangeType.modified) {
            return this.colors.getModifiedColor();
        } else if (block.lengthFor(Side.LEFT) == 0) {
            return this.colors.getAddedColor();
        } else {
            return block.lengthFor(Side.RIGHT) == 0 ? this.colors.getRemovedColor() : this.colors.getModifiedColor();
        }
    }

}
