/*
 * Pairs a row index with its node, which may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record GraphRow(int index, @Nullable RowNode getNode) {
}
