/*
 * Holds a similarity score with the threshold it is judged against.
 */
package norterex;

final class AlignResult {
  private final double threshold;
  private final double similarity;

  AlignResult(double threshold, double similarity) {
    this.threshold = threshold;
    this.similarity = similarity;
  }

  boolean isValid() {
    // A negative similarity always fails. For example, 0.8 against 0.75 passes, but -0.1 against
    // -0.5 fails.
    return similarity >= 0 && similarity >= threshold;
  }

  boolean isMatch() {
    return isValid();
  }

  double getSimilarity() {
    return similarity;
  }

  double getThreshold() {
    return threshold;
  }
}
