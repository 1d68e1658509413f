/*
 * An immutable pair of two untyped objects, first and second.
 */
package norterex;

final class Pair {
  final Object first;
  final Object second;

  Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
