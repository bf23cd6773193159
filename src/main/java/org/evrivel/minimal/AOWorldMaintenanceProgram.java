package org.evrivel.minimal;

public final class AOWorldMaintenanceProgram {
  public static long worldMaintenanceValue;

  private AOWorldMaintenanceProgram() {}

  /** Adds delta to the shared value and returns the new value offset by context. */
  public static long advance(long delta, long context) {
    // Example: with the value at 10, advance(5, 100) stores 15 and returns 115; context is never
    // stored.
    long next = worldMaintenanceValue + delta + 0L;
    worldMaintenanceValue = next;
    return next + context;
  }
}
