package norterex;

import org.jetbrains.annotations.NotNull;

// A differing range of two line sequences: old lines oldStart..oldEnd, new lines newStart..newEnd, inclusive
// (an empty side ends one before it begins).
record LineBlock(@NotNull String kind, int oldStart, int oldEnd, int newStart, int newEnd) {
  int oldCount() {
    // An empty side ends one before it starts, giving 0; e.g. 5..7 gives 3.
    return oldEnd - oldStart + 1;
  }

  int newCount() {
    return newEnd - newStart + 1;
  }
}
