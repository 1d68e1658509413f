/*
 * Declares the lengths of sequences A and B, a score for a span across both, and a factory for
 * scoring nodes.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface ScoringModel {
  int lengthA();

  int lengthB();

  int computeScore(int aStart, int bStart, int aEnd, int bEnd);

  @NotNull
  ScoringNode newNode(int value, @NotNull ScoringPosition from, @NotNull ScoringPosition to, boolean local);
}
