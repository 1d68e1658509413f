/*
 * Treats two doubles as equal when they differ by less than 1e-6.
 */
package norterex;

final class FloatComparison {
  private FloatComparison() {
  }

  static boolean isEqual(double a, double b) {
    return Math.abs(a - b) < 1e-6;
  }
}
