/*
 * Functional contract for the evidence horizon: seven evidence inputs in, next horizon out, as
 * MaintenanceEvidenceFactory.define builds it.
 */
package org.evrivel.minimal;

@FunctionalInterface
public interface MaintenanceEvidencePolicy {
    long nextHorizon(
            long baselineTicks,
            long baselineBatches,
            long observedTicks,
            long observedBatches,
            long previousHorizon,
            long currentInterval,
            int reviewNumber);
}
