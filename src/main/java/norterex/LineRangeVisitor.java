/*
 * Callback taking a left and a right line range, an optional side and text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineRangeVisitor
{
  boolean visit(int leftFrom, int leftTo, int rightFrom, int rightTo, @Nullable DiffSide side, @NotNull String text);
}
