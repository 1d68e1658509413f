/*
 * A left and right range paired with an integer score.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record MatchRegion(@NotNull Range leftRange, @NotNull Range rightRange, int score) {
}
