package norterex;

final class DiffUtil {
  private DiffUtil() {
  }

  // Maps index of [fromStart, fromEnd] proportionally into [toStart, toEnd] (inclusive); an empty target range
  // maps to the index before it (or 0).
  static int mapIndex(int fromStart, int fromEnd, int index, int toStart, int toEnd) {
    final int toCount = toEnd - toStart + 1;
    if (toCount <= 0) {
      return Math.max(toStart - 1, 0);
    }
    return toStart + (int)((long)(index - fromStart) * toCount / (fromEnd - fromStart + 1));
  }
}
