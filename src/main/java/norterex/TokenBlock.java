/*
 * Adds to DiffBlock views addressed by indexes relative to start: sub-blocks, and snapping a
 * relative index to the nearest boundary in the side's boundaries array.
 */
package norterex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

// A DiffBlock whose relative indexes 0..length() are split at line boundaries.
final class TokenBlock extends DiffBlock {
  TokenBlock(@NotNull SideTokens alignment, int start, int end) {
    super(alignment, start, end);
  }

  int length() {
    return size();
  }

  @NotNull
  TokenBlock subBlock(int absStart, int absEnd) {
    return new TokenBlock(tokens, absStart, absEnd);
  }

  @NotNull
  TokenBlock subBlockFrom(int relStart, int relEnd) {
    // Relative bounds become absolute by adding start.
    return subBlock(start + relStart, start + relEnd);
  }

  boolean containsIndex(int rel) {
    // Both ends always count; an inner index counts only if start + rel is in tokens.boundaries,
    // which binarySearch needs sorted.
    return rel == 0 || rel == length() || Arrays.binarySearch(tokens.boundaries, start + rel) >= 0;
  }

  int indexBefore(int rel) {
    // For rel in 0..length() this stops at 0 at the latest, since 0 always counts.
    int index = rel;
    while (!containsIndex(index)) {
      index--;
    }
    return index;
  }

  int indexAfter(int rel) {
    // For rel in 0..length() this stops at length() at the latest.
    int index = rel;
    while (!containsIndex(index)) {
      index++;
    }
    return index;
  }

  @NotNull
  MatchSettings measure() {
    return new MatchSettings(length(), totalLength());
  }
}
