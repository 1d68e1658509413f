/*
 * Growable int array: add doubles the capacity when it is full, and toArray copies out only the
 * filled part.
 */
package norterex;

import java.util.Arrays;

final class IntList {
  private int[] values;
  private int size;

  IntList(int capacity) {
    // The capacity is at least 1 so that doubling can grow it. For example, IntList(0) grows
    // through capacities 1, 2 and 4.
    values = new int[Math.max(capacity, 1)];
  }

  void add(int value) {
    if (size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  int[] toArray() {
    return Arrays.copyOf(values, size);
  }
}
