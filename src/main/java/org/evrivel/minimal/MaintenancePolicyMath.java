/*
 * Computes the next maintenance interval: the budget is tickNanos/budgetDivisor, and the proposal
 * is selfWork divided by that budget, rounded up. A slow tick blocks any decrease, and growth is
 * taken at once. Shrinking is only one step down, and only on a fast tick whose work fits the
 * budget.
 */
package org.evrivel.minimal;

/** Deterministic bounded-work interval calculation. */
public final class MaintenancePolicyMath {
  private MaintenancePolicyMath() {}

  public static int choose(long tickNanos, long selfWorkNanos, int previousInterval, int budgetDivisor,
      long expectedTickNanos) {
    if (tickNanos <= 0L || selfWorkNanos < 0L || previousInterval < 1 || budgetDivisor < 2) {
      throw new IllegalArgumentException("Invalid live maintenance sample");
    }
    long budget = Math.max(1L, tickNanos / budgetDivisor);
    // For example, tick 50,000,000 with divisor 10 gives a budget of 5,000,000, and work of
    // 12,000,000 gives 2 remainder 2,000,000, so the proposal is 3.
    long proposed = Math.max(1L, selfWorkNanos / budget + (selfWorkNanos % budget == 0L ? 0 : 1));
    if (tickNanos > expectedTickNanos && proposed < previousInterval) proposed = previousInterval;
    if (proposed > previousInterval) return (int) Math.min(Integer.MAX_VALUE, proposed);
    if (proposed < previousInterval && tickNanos < expectedTickNanos && selfWorkNanos <= budget) {
      return previousInterval - 1;
    }
    return previousInterval;
  }
}
