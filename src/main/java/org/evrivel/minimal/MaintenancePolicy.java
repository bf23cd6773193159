package org.evrivel.minimal;

/**
 * Suggests the next maintenance interval from a measured tick duration, the
 * measured maintenance work and the current interval.
 */
public interface MaintenancePolicy {
  /**
   * Durations are in nanoseconds, and the returned value becomes the next interval.
   */
  int nextInterval(long tickNanos, long maintenanceNanos, int current);
}
