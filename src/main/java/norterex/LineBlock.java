package norterex;

import org.jetbrains.annotations.NotNull;

// A differing range of two line sequences: old lines start..end, new lines beginA..endA, inclusive
// (an empty side ends one before it begins).
record LineBlock(@NotNull String kind, int start, int end, int beginA, int endA) {
  int countA() {
    return end - start + 1;
  }

  int countB() {
    return endA - beginA + 1;
  }
}
