/*
 * Counts search work down from 20,000,000. A request larger than what remains is refused and
 * drains the budget to zero, so isExhausted then reports true.
 */
package norterex;

final class SearchBudget {
  private long remaining = 20_000_000L;

  boolean isExhausted() {
    return remaining <= 0;
  }

  boolean tryConsume(long amount) {
    if (amount > remaining) {
      remaining = 0;
      return false;
    }
    remaining -= amount;
    return true;
  }
}
