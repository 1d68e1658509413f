/*
 * Two thresholds; meets is true only when both are at least those of the given minimum.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record MatchSettings(int minTokenCount, int minTokenWeight) {
  boolean meets(@NotNull MatchSettings minimum) {
    return minTokenCount >= minimum.minTokenCount && minTokenWeight >= minimum.minTokenWeight;
  }
}
