/*
 * Gives column styles only for text lines of the owner's diff model; other line kinds, or no model
 * yet, give null so no columns are drawn.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ChangeColumnProvider extends ColumnProvider {
    final DiffTextView owner;

    ChangeColumnProvider(DiffTextView owner) {
        this.owner = owner;
    }

    @Override
    @Nullable
    protected ColumnStyle[] getColumns(int index) {
        if (this.owner.diffModel == null) {
            return null;
        } else {
            return this.owner.diffModel.kindAt(index) == LineKind.text ? Preconditions.checkNotNull(this.owner.diffModel.columnsAt(index)) : null;
        }
    }

}
