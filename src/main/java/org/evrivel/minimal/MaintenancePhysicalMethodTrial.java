/*
 * Compares a baseline and a candidate two-argument long operation on the same witness pairs, first
 * for equal outputs and then for timing. measure validates and copies the witnesses and hashes
 * them in order. It checks every pair for identical outputs within the budget, then runs one
 * warm-up sweep of each operation. From the warm-up timing and the remaining budget it sizes the
 * repetition count for three timed blocks: baseline, candidate, baseline. Every early exit goes
 * through unfinished with zeroed timings and checksums, and the status string, not an exception,
 * carries the outcome.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.LongBinaryOperator;

/**
 * Runs a baseline and a candidate operation on the same witness inputs in one
 * JVM: outputs are first compared pairwise, then A-B-A blocks are timed. The A
 * arms bracket B so drift is visible.
 */
public final class MaintenancePhysicalMethodTrial {
    /**
     * Each block writes its checksum here so the computed outputs are stored to a volatile field
     * instead of being discarded; the field is never read.
     */
    @SuppressWarnings("unused")
    private static volatile long blackhole;

    private record Block(long nanos, long checksum) {}

    /**
     * This default budget is 18 ms.
     */
    private static final long DEFAULT_BUDGET_NS = 18_000_000L;

    private MaintenancePhysicalMethodTrial() {}

    /**
     * calls is the number of measured invocations per timed arm, which is the input count times
     * the repetitions.
     */
    public record Result(String status, String witnessHash, long inputs, long calls,
                         long baselineFirstNs, long candidateNs, long baselineLastNs,
                         long baselineChecksum, long candidateChecksum, long budgetNs) {
        /**
         * Every status that reaches the final comparison starts with SAMPLES_MATCH_;
         * counterexample, drift, interruption, budget and failure statuses do not.
         */
        public boolean semanticsMatch() {
            return status.startsWith("SAMPLES_MATCH_");
        }

        public String readable(Scope scope, String id,
                               String target, String method) {
            return "AO_PHYSICAL_METHOD_ABA_V1\n"
                    + "pack=" + scope.pack() + "\n"
                    + "world=" + scope.world() + "\n"
                    + "image=" + id + "\n"
                    + "target=" + target + "\n"
                    + "method=" + method + "\n"
                    + "status=" + status + "\n"
                    + "witness_sha256=" + witnessHash + "\n"
                    + "unique_inputs=" + inputs + "\n"
                    + "measured_calls_per_arm=" + calls + "\n"
                    + "baseline_first_ns=" + baselineFirstNs + "\n"
                    + "candidate_ns=" + candidateNs + "\n"
                    + "baseline_last_ns=" + baselineLastNs + "\n"
                    + "baseline_checksum=" + baselineChecksum + "\n"
                    + "candidate_checksum=" + candidateChecksum + "\n"
                    + "worker_budget_ns=" + budgetNs + "\n"
                    + "measurement=A_B_A_paired_same_inputs_isolated_method_calls\n"
                    + "equivalence=SAMPLES_ONLY_NOT_FORMAL_PROOF\n"
                    + "benefit=LOCAL_MICROTRIAL_NOT_GAMEPLAY_CAUSAL\n"
                    + "authority=NONE_NO_NEW_INSTALLATION_PERMISSION\n";
        }
    }

    public static Result measure(List<long[]> witnesses, LongBinaryOperator baseline,
                                 LongBinaryOperator candidate) {
        return measure(witnesses, baseline, candidate, DEFAULT_BUDGET_NS);
    }

    public static Result measure(List<long[]> witnesses, LongBinaryOperator baseline,
                                 LongBinaryOperator candidate, long workerBudgetNanos) {
        Objects.requireNonNull(witnesses);
        Objects.requireNonNull(baseline);
        Objects.requireNonNull(candidate);
        // Between 1 and 4096 witnesses are accepted, and a zero or negative budget is refused.
        if (witnesses.isEmpty() || witnesses.size() > 4096 || workerBudgetNanos <= 0L) {
            throw new IllegalArgumentException(
                    "Unbounded or missing physical-method witnesses/budget");
        }
        List<long[]> inputs = new ArrayList<>(witnesses.size());
        StringBuilder key = new StringBuilder();
        for (long[] witness : witnesses) {
            if (witness == null || witness.length != 2) {
                throw new IllegalArgumentException("Malformed pure method witness");
            }
            // Each pair is cloned, so arrays the caller changes later can't alter inputs that were
            // already hashed.
            inputs.add(witness.clone());
            // The key lists pairs in order as "a:b;", for example {3,4},{5,6} gives "3:4;5:6;", so
            // reordering the witnesses changes the hash.
            key.append(witness[0]).append(':').append(witness[1]).append(';');
        }
        String hash = Digests.sha256(key.toString());
        long started = System.nanoTime();
        try {
            long beforeCheck = 0, afterCheck = 0;
            for (long[] w : inputs) {
                // isInterrupted leaves the flag set, so the caller still sees the interruption
                // after this returns.
                if (Thread.currentThread().isInterrupted()) {
                    return unfinished("INTERRUPTED", hash, inputs.size(), workerBudgetNanos);
                }
                long expectedValue = baseline.applyAsLong(w[0], w[1]);
                long actualValue = candidate.applyAsLong(w[0], w[1]);
                if (expectedValue != actualValue) {
                    // A counterexample reports the differing baseline and candidate outputs in the
                    // two checksum slots, with all timings zero.
                    return new Result("COUNTEREXAMPLE_ROLLBACK_REQUIRED", hash, inputs.size(),
                            0, 0, 0, 0, expectedValue, actualValue,
                            workerBudgetNanos);
                }
                // These two checksums stay equal whenever the loop finishes, because every
                // expected and actual value matched.
                beforeCheck = mix(beforeCheck, w[0], w[1], expectedValue);
                afterCheck = mix(afterCheck, w[0], w[1], actualValue);
                // The budget is tested after every pair, so the equality pass alone can end the
                // trial as deferred.
                if (System.nanoTime() - started >= workerBudgetNanos) {
                    return unfinished("DEFERRED_WORKER_COST", hash, inputs.size(),
                            workerBudgetNanos);
                }
            }
            // One untimed sweep of each operation warms them up; unequal checksums here mean the
            // operations no longer agree on inputs they matched on a moment earlier.
            Block warmA = block(inputs, baseline, 1);
            Block warmB = block(inputs, candidate, 1);
            if (warmA.checksum != warmB.checksum) {
                return unfinished("WARMUP_OUTPUT_DRIFT", hash, inputs.size(),
                        workerBudgetNanos);
            }
            long spent = Math.max(1L, System.nanoTime() - started);
            long remaining = Math.max(0L, workerBudgetNanos - spent);
            if (remaining == 0) {
                return unfinished("DEFERRED_WORKER_COST", hash, inputs.size(),
                        workerBudgetNanos);
            }
            // Each repetition costs three sweeps, so dividing by six times the slower warm-up
            // sweep projects the timed arms at about half the remaining budget. Repetitions are
            // clamped to 1..128; for example, 12,000,000 ns remaining at 50,000 ns per sweep gives
            // 40.
            long perSweep = Math.max(1L, Math.max(warmA.nanos, warmB.nanos));
            long repetitions = Math.max(1L, Math.min(128L,
                    remaining / Math.max(1L, perSweep * 6L)));
            if (repetitions == 0) repetitions = 1;
            // The (int) cast can't overflow since repetitions is at most 128, and the timed blocks
            // don't check the budget themselves.
            Block a1 = block(inputs, baseline, (int) repetitions);
            Block b = block(inputs, candidate, (int) repetitions);
            Block a2 = block(inputs, baseline, (int) repetitions);
            // All three arms run the same inputs and repetitions, so any checksum difference means
            // some output changed between arms.
            if (a1.checksum != b.checksum || a1.checksum != a2.checksum) {
                return unfinished("MEASURED_OUTPUT_DRIFT_ROLLBACK_REQUIRED",
                        hash, inputs.size(), workerBudgetNanos);
            }
            if (Thread.currentThread().isInterrupted()) {
                return unfinished("INTERRUPTED", hash, inputs.size(),
                        workerBudgetNanos);
            }
            // With a1=1000, a2=1100 and b=800, drift is 100, averageA is 1050 and bEffect is 250.
            // That exceeds drift, and b is below both A arms, so the result is FASTER; b=1050
            // would give bEffect 0 and INCONCLUSIVE.
            long drift = Math.abs(a1.nanos - a2.nanos);
            long averageA = (a1.nanos + a2.nanos) / 2L;
            long bEffect = Math.abs(averageA - b.nanos);
            String status = bEffect <= drift
                    ? "SAMPLES_MATCH_LOCAL_COST_INCONCLUSIVE"
                    : b.nanos < Math.min(a1.nanos, a2.nanos)
                    ? "SAMPLES_MATCH_LOCAL_CALLS_FASTER_NOT_FPS"
                    : b.nanos > Math.max(a1.nanos, a2.nanos)
                    ? "SAMPLES_MATCH_LOCAL_CALLS_SLOWER_NOT_FPS"
                    : "SAMPLES_MATCH_LOCAL_COST_INCONCLUSIVE";
            return new Result(status, hash, inputs.size(),
                    inputs.size() * repetitions, a1.nanos, b.nanos, a2.nanos,
                    beforeCheck, afterCheck, workerBudgetNanos);
        } catch (RuntimeException | LinkageError untested) {
            return unfinished("TRIAL_EXECUTION_FAILED_"
                    + untested.getClass().getSimpleName(), hash, inputs.size(),
                    workerBudgetNanos);
        }
    }

    private static Result unfinished(String status, String hash, long inputs,
                                     long budgetNs) {
        return new Result(status, hash, inputs, 0, 0, 0, 0, 0, 0, budgetNs);
    }

    /**
     * Times repetitions full sweeps over the inputs as one block and folds every output into an
     * order-dependent checksum.
     */
    private static Block block(List<long[]> inputs, LongBinaryOperator operation,
                               int repetitions) {
        long checksum = 0;
        long started = System.nanoTime();
        for (int r = 0; r < repetitions; r++) {
            for (long[] w : inputs) {
                long out = operation.applyAsLong(w[0], w[1]);
                checksum = mix(checksum, w[0], w[1], out);
            }
        }
        // The elapsed time is at least 1 ns, so later divisions and comparisons never see zero.
        long nanos = Math.max(1L, System.nanoTime() - started);
        blackhole = checksum;
        return new Block(nanos, checksum);
    }

    /**
     * Rotating the running checksum makes the result depend on call order, and scaling b by a
     * fixed constant makes swapping a and b generally change it.
     */
    private static long mix(long checksum, long a, long b, long output) {
        return Long.rotateLeft(checksum, 7) ^ Long.rotateLeft(output, 17)
                ^ a ^ (b * 0x9E3779B97F4A7C15L);
    }
}
