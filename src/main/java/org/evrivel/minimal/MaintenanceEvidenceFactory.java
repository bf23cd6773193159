/*
 * Builds an evaluator for the next evidence horizon in MaintenanceProgram's expression grammar,
 * compiles and loads it, and checks it against MaintenanceEvidenceMath.choose. construct writes
 * the cadence and goal subexpressions by hand and gets the missing-witness term from
 * MaintenanceCapabilityLearner, trained on generated examples. generate compiles that tree. define
 * loads the image and wraps it as a MaintenanceEvidencePolicy. experiment compares its results
 * with the reference on a fixed grid and on edge inputs, so experiment must receive the same
 * witness count that was given to generate.
 */
package org.evrivel.minimal;

/** Synthesizes the Evidence Horizon evaluator from the generic expression grammar. */
public final class MaintenanceEvidenceFactory {
    private MaintenanceEvidenceFactory() {
    }

    public record Image(
            String className,
            byte[] bytes,
            String hash,
            int witnesses,
            String program,
            String lesson) {
        /**
         * Keeps a private copy of the bytes, and the accessor returns another copy, so neither the
         * caller's array nor a returned array can alter the image.
         */
        public Image {
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }
    }

    public static int diagnoseWitnesses(MaintenanceLiveBenchmark.Window baseline) {
        // Grows with the square root of the baseline batch count: 10 batches give ceil(3.16)+1 =
        // 5, and zero or one batch gives 2, which is also the floor.
        return Math.max(2, (int) Math.ceil(Math.sqrt(Math.max(1, baseline.optionalBatches()))) + 1);
    }

    private record Construction(MaintenanceProgram.Expression expression, String learnedLesson) {
    }

    static MaintenanceProgram.Expression compose(int witnesses) {
        return construct(witnesses).expression();
    }

    private static Construction construct(int witnesses) {
        // 2 is the smallest target accepted, matching the least value diagnoseWitnesses returns.
        if (witnesses < 2)
            throw new IllegalArgumentException("Invalid witness target");
        final var one = MaintenanceProgram.Expression.constant(1L);
        // Inputs are indexed in the order of define's array: 0 baseline ticks, 1 baseline batches,
        // 2 observed ticks, 3 observed batches, 4 previous horizon, 5 current interval, 6 review
        // number. Each divisor is wrapped in MAX with 1.
        final var baselineCadence = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.DIVIDE_POSITIVE,
                MaintenanceProgram.Expression.input(0),
                MaintenanceProgram.Expression.of(
                        MaintenanceProgram.Operator.MAX,
                        one,
                        MaintenanceProgram.Expression.input(1)));
        final var observedCadence = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.DIVIDE_POSITIVE,
                MaintenanceProgram.Expression.input(2),
                MaintenanceProgram.Expression.of(
                        MaintenanceProgram.Operator.MAX,
                        one,
                        MaintenanceProgram.Expression.input(3)));
        // Cadence is the largest of the current interval, 1 and both cadences, in the same way as
        // inferredCadence in the reference.
        final var cadence = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.MAX,
                MaintenanceProgram.Expression.input(5),
                MaintenanceProgram.Expression.of(
                        MaintenanceProgram.Operator.MAX,
                        one,
                        MaintenanceProgram.Expression.of(
                                MaintenanceProgram.Operator.MAX,
                                baselineCadence,
                                observedCadence)));

        // The learner infers missing evidence from deterministic observed
        // examples.
        final var examples = new java.util.ArrayList<MaintenanceCapabilityLearner.Example>();
        // For witnesses 5 this gives observed 0 to 8 with targets 5,4,3,2,1,0,0,0,0, so the
        // examples also cover the range where the target stays at zero.
        for (int observed = 0; observed <= witnesses + 3; observed++) {
            examples.add(new MaintenanceCapabilityLearner.Example(
                    new long[]{0, 0, 0, observed, 0, 0, 0},
                    Math.max(0, witnesses - observed)));
        }
        // Each example vector has seven entries, matching the 7 here. Only input 3 varies across
        // the examples, and the listed constants are 0, 1 and the witness target.
        final var lesson = new MaintenanceCapabilityLearner.Lesson(
                "What evidence is still missing, and can verified operations"
                        + " compose a solution?",
                7,
                java.util.List.of(3),
                java.util.List.of(0L, 1L, (long) witnesses),
                examples,
                2);
        final var learned = MaintenanceCapabilityLearner.learn(lesson);
        // Raising the learned term to at least 1 matches Math.max(1, missing) in the reference.
        final var missing = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.MAX,
                one,
                learned.expression());
        final var witnessGoal = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.SAT_ADD,
                MaintenanceProgram.Expression.input(2),
                MaintenanceProgram.Expression.of(
                        MaintenanceProgram.Operator.SAT_MULTIPLY,
                        cadence,
                        missing));
        final var progressGoal = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.SAT_ADD,
                MaintenanceProgram.Expression.input(4),
                MaintenanceProgram.Expression.of(
                        MaintenanceProgram.Operator.MAX,
                        one,
                        cadence));
        // The result is the larger of the witness goal and the previous horizon plus one cadence,
        // mirroring expected and progress in choose.
        return new Construction(MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.MAX,
                witnessGoal,
                progressGoal), learned.knowledge());
    }

    public static Image generate(int witnesses) {
        final Construction synthesis = construct(witnesses);
        // The compiled description becomes Image.program, and define hands it back as the fourth
        // field of the generic image.
        final MaintenanceProgram.Image compiled =
                MaintenanceProgram.compile(synthesis.expression(),
                        "AO_evidence_horizon");
        return new Image(
                compiled.className(),
                compiled.bytes(),
                compiled.hash(),
                witnesses,
                compiled.description(),
                synthesis.learnedLesson());
    }

    public static MaintenanceEvidencePolicy define(Image image) {
        final var generic = new MaintenanceProgram.Image(
                image.className(),
                image.bytes(),
                image.hash(),
                image.program());
        final var executable = MaintenanceProgram.define(generic);
        return (baselineTicks, baselineBatches, observedTicks, observedBatches,
                previousHorizon, currentInterval, reviewNumber) -> {
            // These are the same bounds choose checks, applied before evaluation. The review
            // number is passed through, but the built expression never reads input 6.
            if (baselineTicks < 0
                    || baselineBatches < 0
                    || observedTicks < 0
                    || observedBatches < 0
                    || previousHorizon < 0
                    || currentInterval < 1
                    || reviewNumber < 0)
                throw new IllegalArgumentException("Invalid evidence input");
            return executable.evaluate(new long[]{
                    baselineTicks,
                    baselineBatches,
                    observedTicks,
                    observedBatches,
                    previousHorizon,
                    currentInterval,
                    reviewNumber
            });
        };
    }

    /**
     * For the sparse case below, the reference gives cadence max(1400, 512/2, 2048/1) = 2048 and
     * progress 2048 + 2048 = 4096, which is above 2048 for any target of 2 or more.
     */
    public static void experiment(
            MaintenanceEvidencePolicy policy,
            int witnesses) {
        // Compare against the reference and deny undercounting over a
        // representative range of scale and cadence history.
        for (long baseline : new long[]{0, 256, 2048, 10_000}) {
            for (long intervals : new long[]{1, 20, 1_400, 10_000}) {
                for (long observed : new long[]{0, 256, 2048}) {
                    // The grid has 4×4×3 = 48 cases. batches is baseline/20 floored at 1, so 2048
                    // gives 102 and baseline batches are never zero here. Observed batches stay at
                    // 1.
                    final long batches = Math.max(1, baseline / 20);
                    final long actual = policy.nextHorizon(
                            baseline,
                            batches,
                            observed,
                            1,
                            Math.max(128, observed),
                            intervals,
                            1);
                    final long expected = MaintenanceEvidenceMath.choose(
                            baseline,
                            batches,
                            observed,
                            1,
                            Math.max(128, observed),
                            intervals,
                            1,
                            witnesses);
                    // Besides equality, the result must not fall below the previous horizon passed
                    // in.
                    if (actual != expected || actual < Math.max(128, observed))
                        throw new IllegalArgumentException(
                                "Synthesized evaluator contract mismatch");
                }
            }
        }
        // Sparse evidence must still push the horizon past the observed ticks.
        if (policy.nextHorizon(
                512,
                2,
                2048,
                1,
                2048,
                1400,
                1) <= 2048)
            throw new IllegalArgumentException(
                    "Sparse-work evidence blind spot remains");
        // Near-maximum inputs must saturate rather than wrap to a negative horizon.
        if (policy.nextHorizon(
                Long.MAX_VALUE - 1,
                1,
                Long.MAX_VALUE - 1,
                1,
                Long.MAX_VALUE - 1,
                Long.MAX_VALUE / 2,
                1) < 0)
            throw new IllegalArgumentException(
                    "Generated evaluator overflow");
    }
}
