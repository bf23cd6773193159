package org.evrivel.minimal;

/**
 * Computes the next measurement deadline, never earlier than the independent horizon.
 */
public final class MaintenanceTrialProgress {
    private MaintenanceTrialProgress() {}

    /**
     * Every input must be non-negative, or IllegalArgumentException is thrown. Example: prior 100,
     * elapsed 60, baseline 10, batches 5 then 8. The window is max(1, 10, 100/2) = 50, and the
     * result is max(independent, 60+50, 100+50) = 150. Additions saturate.
     */
    public static long next(long priorHorizon, long elapsedTicks, long baselineTicks,
            long previousBatches, long actualBatches, long independentHorizon) {
        if (priorHorizon < 0
                || elapsedTicks < 0
                || baselineTicks < 0
                || previousBatches < 0
                || actualBatches < 0
                || independentHorizon < 0) {
            throw new IllegalArgumentException("Invalid trial progress");
        }
        // With all inputs zero, the floor of 1 still moves the deadline to 1.
        long progressWindow = Math.max(
                1L, Math.max(baselineTicks, Math.max(priorHorizon, elapsedTicks) / 2L));
        // A long zero-volume gap defers the check; it is not evidence to immediately double again.
        if (actualBatches <= previousBatches) {
            progressWindow = Math.max(progressWindow, elapsedTicks);
        }
        long minNext = MaintenanceEvidenceMath.saturatedAdd(elapsedTicks, progressWindow);
        return Math.max(independentHorizon,
                Math.max(minNext, MaintenanceEvidenceMath.saturatedAdd(priorHorizon, progressWindow)));
    }
}
