/*
 * Computes the next review interval from the previous one: it grows by about a third when research
 * costs more than half an own batch, shrinks by about a quarter when research costs under a
 * twentieth, and otherwise stays the same.
 */
package org.evrivel.minimal;

/**
 * Adjusts the review interval from measured research cost relative to the cost of an own batch.
 */
public final class MaintenanceReviewMath {
    private MaintenanceReviewMath() {
    }

    public static int choose(long researchNanos, long ownBatchNanos, int previous) {
        if (researchNanos < 0 || ownBatchNanos < 0 || previous < 1) {
            throw new IllegalArgumentException("Invalid review work measurement");
        }
        // A zero batch cost counts as 1, so both thresholds become 0.
        long own = Math.max(1L, ownBatchNanos);
        if (researchNanos > own / 2 && researchNanos > 100_000L) {
            // Example: own 1,000,000, research 600,000 and previous 9 give 9 + 3 = 12. A previous
            // of 1 still grows by at least 1.
            return (int) Math.min(2147483647L,
                    (long) previous + Math.max(1, previous / 3));
        }
        if (researchNanos < own / 20 && previous > 3) {
            // Example: own 1,000,000, research 10,000 (below 50,000) and previous 8 give 8 - 2 =
            // 6. The result never drops below 3.
            return Math.max(3,
                    previous - Math.max(1, previous / 4));
        }
        return previous;
    }
}
