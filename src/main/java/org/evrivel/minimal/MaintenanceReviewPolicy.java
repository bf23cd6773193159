package org.evrivel.minimal;

/** Chooses the number of batches until the next review. */
public interface MaintenanceReviewPolicy {
    /**
     * previous is the interval chosen last time. The implementations here reject values below 1.
     */
    int nextReviewBatches(long researchNanos, long ownBatchNanos, int previous);
}
