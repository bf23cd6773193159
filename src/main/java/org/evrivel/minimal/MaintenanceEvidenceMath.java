/*
 * Computes the evidence horizon directly in Java with saturating arithmetic;
 * MaintenanceEvidenceFactory uses it as the reference the compiled evaluator must match.
 */
package org.evrivel.minimal;

/** Reference evidence horizon the synthesized evaluator is checked against. */
public final class MaintenanceEvidenceMath {
    private MaintenanceEvidenceMath() {
    }

    public static long saturatedAdd(long a, long b) {
        if (b < 0 || a < 0)
            throw new IllegalArgumentException("Negative horizon");
        // Negative inputs are rejected, so the comparison MAX - b < a exactly detects overflow and
        // yields Long.MAX_VALUE.
        return Long.MAX_VALUE - b < a ? Long.MAX_VALUE : a + b;
    }

    public static long saturatedMultiply(long a, long b) {
        if (a < 0 || b < 0)
            throw new IllegalArgumentException("Negative cadence");
        // The a != 0 test guards the division, and any product above Long.MAX_VALUE saturates to
        // it.
        return a != 0 && b > Long.MAX_VALUE / a ? Long.MAX_VALUE : a * b;
    }

    public static long choose(
            long baselineTicks,
            long baselineBatches,
            long observedTicks,
            long observedBatches,
            long previousHorizon,
            long currentInterval,
            int reviewNumber,
            int minWitnesses) {
        if (baselineTicks < 0
                || baselineBatches < 0
                || observedTicks < 0
                || observedBatches < 0
                || previousHorizon < 0
                || currentInterval < 1
                || reviewNumber < 0
                || minWitnesses < 1)
            throw new IllegalArgumentException("Invalid evidence input");
        // With no batches the cadence falls back to the current interval.
        final var baselineCadence = baselineBatches > 0
                ? Math.max(1, baselineTicks / baselineBatches)
                : currentInterval;
        final var observedCadence = observedBatches > 0
                ? Math.max(1, observedTicks / observedBatches)
                : currentInterval;
        final var inferredCadence = Math.max(
                currentInterval,
                Math.max(baselineCadence, observedCadence));
        // Batches still needed to reach the witness target.
        final var missing = Math.max(0, minWitnesses - observedBatches);
        // Example: 2048 ticks over 102 batches give cadence 20, and 256 over 1 gives 256, so with
        // interval 20 the cadence is 256. With 5 witnesses, missing is 4, expected is 256 + 1024 =
        // 1280, progress is 256 + 256 = 512, and the result is 1280.
        final var expected = saturatedAdd(
                observedTicks,
                saturatedMultiply(inferredCadence, Math.max(1, missing)));
        final var progress = saturatedAdd(previousHorizon,
                Math.max(1, inferredCadence));
        return Math.max(expected, progress);
    }

}
