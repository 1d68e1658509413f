package norterex;

// A range of sequence A, inclusive; empty when start > end.
final class AlignedRange {
  private final int start;
  private final int end;

  AlignedRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  int getStart() {
    return start;
  }

  int getEnd() {
    return end;
  }
}
