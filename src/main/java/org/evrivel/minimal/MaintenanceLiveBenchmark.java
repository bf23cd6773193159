/*
 * Records three timings per tick (AO's hook time, the server's event time and optional batch time)
 * in a fixed 2048-slot ring. Separately it keeps epoch totals and an epoch ring of hook and event
 * samples that resetEpoch clears. recent and epoch turn these into a Window of sums and
 * 95th-percentile values. compare weighs a baseline against a candidate Window. It returns PROMOTE
 * only for a hook-cost reduction beyond a noise-scaled threshold with enough samples. It returns
 * REPAIR_CANDIDATE for a large regression, a self-cost spike under changed load, or missing
 * optional work, and INCONCLUSIVE otherwise.
 */
package org.evrivel.minimal;

import java.util.Arrays;

/**
 * Bounded benchmark of AO's own hook time, the server's event time and
 * optional batch time, kept both as a recent-sample ring and as a resettable
 * epoch used to compare a baseline against a candidate.
 */
public final class MaintenanceLiveBenchmark {

    private static final int CAPACITY = 2048;
    /**
     * Rings indexed by cursor; once count reaches CAPACITY, each tick overwrites the oldest slot.
     */
    private final long[] hook = new long[CAPACITY];
    private final long[] serverEvent = new long[CAPACITY];
    private final long[] ownBatch = new long[CAPACITY];
    private int cursor;
    private int count;
    private long ticks;
    /**
     * Epoch sums saturate at Long.MAX_VALUE through safeAdd and are cleared only by resetEpoch;
     * ticks is never reset.
     */
    private long epochTicks;
    private long epochHook;
    private long epochEvents;
    private long epochOptional;
    private int epochBatches;
    // Bounded ring of recent epoch samples used for the epoch percentiles.
    private int epochCursor;
    private int epochCount;
    private final long[] epochRecentHook = new long[CAPACITY];
    private final long[] epochRecentEvents = new long[CAPACITY];

    /**
     * Negative hook and batch times are stored as 0 and server event time as at least 1 ns; the
     * same clamped values feed both rings and the epoch sums.
     */
    public synchronized void tick(long aoHookNanos, long serverEventNanos,
            long optionalBatchNanos) {
        hook[cursor] = Math.max(0L, aoHookNanos);
        serverEvent[cursor] = Math.max(1L, serverEventNanos);
        ownBatch[cursor] = Math.max(0L, optionalBatchNanos);
        cursor = (cursor + 1) % CAPACITY;
        count = Math.min(CAPACITY, count + 1);
        ticks++;
        epochTicks++;
        epochHook = safeAdd(epochHook, Math.max(0L, aoHookNanos));
        epochEvents = safeAdd(epochEvents, Math.max(1L, serverEventNanos));
        epochOptional = safeAdd(epochOptional, Math.max(0L, optionalBatchNanos));
        if (optionalBatchNanos > 0L) epochBatches++;
        epochRecentHook[epochCursor] = Math.max(0L, aoHookNanos);
        epochRecentEvents[epochCursor] = Math.max(1L, serverEventNanos);
        epochCursor = (epochCursor + 1) % CAPACITY;
        epochCount = Math.min(CAPACITY, epochCount + 1);
    }

    public synchronized long ticks() {
        return ticks;
    }

    /**
     * Totals cover the whole current epoch. Percentiles are computed from the
     * bounded recent-sample window, using index `floor((n - 1) * 0.95)`.
     */
    public synchronized Window epoch() {
        // Copies newest first, then sorts; with 2048 samples the p95 index is floor(2047 * 0.95) =
        // 1944, with 20 it is floor(19 * 0.95) = 18, and one sample is its own p95.
        long[] hooks = new long[epochCount];
        long[] events = new long[epochCount];
        for (int i = 0; i < epochCount; i++) {
            int index = (epochCursor - 1 - i + CAPACITY) % CAPACITY;
            hooks[i] = epochRecentHook[index];
            events[i] = epochRecentEvents[index];
        }
        Arrays.sort(hooks);
        Arrays.sort(events);
        // Epoch ticks beyond Integer.MAX_VALUE are reported as that value, while the percentiles
        // only cover the last epochCount samples.
        return new Window((int) Math.min(Integer.MAX_VALUE, epochTicks), epochBatches,
                epochHook, epochCount == 0 ? 0L : hooks[(int) Math.floor((epochCount - 1) * 0.95)],
                epochEvents, epochOptional, epochCount == 0 ? 0L
                : events[(int) Math.floor((epochCount - 1) * 0.95)]);
    }

    /**
     * Old ring contents stay but are ignored, because epochCount restarts at 0 and tick overwrites
     * from slot 0.
     */
    public synchronized void resetEpoch() {
        epochTicks = 0;
        epochBatches = 0;
        epochHook = 0;
        epochEvents = 0;
        epochOptional = 0;
        epochCursor = 0;
        epochCount = 0;
    }

    public static int capacity() { return CAPACITY; }

    public synchronized Window recent(int wanted) {
        // wanted is clamped to 0..count, so a negative request yields an empty Window with zero
        // percentiles.
        int n = Math.min(count, Math.min(CAPACITY, Math.max(0, wanted)));
        long sumHook = 0L;
        long sumTick = 0L;
        long sumOptional = 0L;
        int executed = 0;
        long[] sortedHook = new long[n];
        long[] sortedEvents = new long[n];
        for (int i = 0; i < n; i++) {
            // Walks backwards from the newest slot, wrapping: with cursor 0 the newest is slot
            // 2047.
            int index = (cursor - 1 - i + CAPACITY) % CAPACITY;
            sumHook = safeAdd(sumHook, hook[index]);
            sumTick = safeAdd(sumTick, serverEvent[index]);
            sumOptional = safeAdd(sumOptional, ownBatch[index]);
            if (ownBatch[index] > 0) executed++;
            sortedHook[i] = hook[index];
            sortedEvents[i] = serverEvent[index];
        }
        Arrays.sort(sortedHook);
        Arrays.sort(sortedEvents);
        return new Window(n, executed, sumHook,
                n == 0 ? 0L : sortedHook[(int) Math.floor((n - 1) * 0.95)], sumTick, sumOptional,
                n == 0 ? 0L : sortedEvents[(int) Math.floor((n - 1) * 0.95)]);
    }

    /**
     * Saturates instead of wrapping; every caller passes a non-negative b.
     */
    private static long safeAdd(long a, long b) {
        return b > Long.MAX_VALUE - a ? Long.MAX_VALUE : a + b;
    }

    public record Window(int ticks, int optionalBatches, long aoHookNanos,
            long p95HookNanos, long observedEventNanos, long aoOptionalNanos,
            long p95EventNanos) {
        public double hookPerTick() {
            return ticks == 0 ? 0.0 : (double) aoHookNanos / ticks;
        }

        public double eventPerTick() {
            return ticks == 0 ? 0.0 : (double) observedEventNanos / ticks;
        }

        public double optionalPerTick() {
            return ticks == 0 ? 0.0 : (double) aoOptionalNanos / ticks;
        }

        public double optionalRate() {
            return ticks == 0 ? 0.0 : (double) optionalBatches / ticks;
        }

        public String readable(String prefix) {
            return prefix + "_ticks=" + ticks
                    + "\n" + prefix + "_optional_batches=" + optionalBatches
                    + "\n" + prefix + "_AO_hook_total_ns=" + aoHookNanos
                    + "\n" + prefix + "_AO_hook_avg_ns_per_tick=" + hookPerTick()
                    + "\n" + prefix + "_AO_hook_p95_ns=" + p95HookNanos
                    + "\n" + prefix + "_AO_optional_total_ns=" + aoOptionalNanos
                    + "\n" + prefix + "_server_event_avg_ns=" + eventPerTick()
                    + "\n" + prefix + "_server_event_p95_ns=" + p95EventNanos
                    + "\n" + prefix + "_percentile_scope=recent_bounded_samples_not_full_epoch\n";
        }
    }

    public enum Verdict { PROMOTE, REPAIR_CANDIDATE, INCONCLUSIVE }

    public record Decision(Verdict verdict, String reason, double hookChangeFraction,
            double batchCoverage, double confidence) {}

    /**
     * The first matching check decides, in this order: load change, missing optional work,
     * coverage drop, cost reduction, higher frequency, regression. budgetDivisor only sets the
     * spike threshold, treated as at least 2.
     */
    public static Decision compare(Window baseline, Window candidate, int budgetDivisor) {
        if (baseline.ticks() == 0 || candidate.ticks() == 0) {
            return new Decision(Verdict.INCONCLUSIVE, "awaiting_live_samples", 0, 0, 0);
        }
        // Coverage is 0 when the baseline ran no batches, a case the optionalBatches check below
        // catches first.
        double coverage = baseline.optionalRate() == 0 ? 0
                : candidate.optionalRate() / baseline.optionalRate();
        // Relative change of AO hook cost per tick.
        double previous = baseline.hookPerTick();
        double trial = candidate.hookPerTick();
        // Denominators are at least 1 ns, so a 0 ns baseline makes change equal the candidate's ns
        // per tick.
        double change = (trial - previous) / Math.max(1.0, previous);
        double contextChange = Math.abs(candidate.eventPerTick()
                - baseline.eventPerTick()) / Math.max(1.0, baseline.eventPerTick());
        // 32 ticks give 0.5, the minimum for PROMOTE or a measured regression; 128 or more give 1.
        double sampleConfidence = Math.min(1.0,
                Math.sqrt(Math.min(baseline.ticks(), candidate.ticks()) / 128.0));
        // Tail spread of AO hook time relative to its per-tick mean.
        double selfNoise = Math.max(0, Math.max(
                baseline.p95HookNanos() - previous,
                candidate.p95HookNanos() - trial))
                / Math.max(1.0, Math.max(previous, trial));
        // Decision threshold grows with hook noise and shrinks with more samples.
        double uncertainty = Math.max(0.015, (0.08 + 0.12 * selfNoise)
                / Math.sqrt(Math.max(1.0, Math.min(
                        baseline.ticks(), candidate.ticks()) / 32.0)));
        // Full confidence with baseline p95 event time at 1.5 times its mean gives 0.10 + 0 + 0.05
        // = 0.15.
        double contextTolerance = 0.10
                + 0.15 * (1.0 - sampleConfidence)
                + Math.max(0, baseline.p95EventNanos()
                - baseline.eventPerTick()) / Math.max(1.0,
                baseline.eventPerTick()) * 0.10;
        if (contextChange > contextTolerance) {
            // Server load changed between the windows. Only flag a large AO
            // self-cost spike; otherwise wait for a like-for-like window.
            if (change > 0.80 && trial > candidate.eventPerTick() / Math.max(2, budgetDivisor)) {
                // With budgetDivisor 20 and 1,000,000 ns of event time per tick, the candidate
                // hook must exceed 50,000 ns per tick and be over 80% above the baseline.
                return new Decision(Verdict.REPAIR_CANDIDATE,
                        "AO_self_cost_spike_under_changing_load", change, coverage, sampleConfidence);
            }
            return new Decision(Verdict.INCONCLUSIVE,
                    "context_changed_collect_more_evidence", change, coverage, sampleConfidence);
        }
        if (baseline.optionalBatches() == 0 || candidate.optionalBatches() == 0) {
            // Requires the candidate to have run at least 128 ticks and at least as long as the
            // baseline.
            if (candidate.optionalBatches() == 0 && baseline.optionalBatches() > 0
                    && candidate.ticks() >= Math.max(128, baseline.ticks())) {
                return new Decision(Verdict.REPAIR_CANDIDATE,
                        "optional_functionality_not_observed", change, coverage, sampleConfidence);
            }
            return new Decision(Verdict.INCONCLUSIVE,
                    "sparse_optional_work_continue_trial", change, coverage, sampleConfidence);
        }
        // 1 batch gives 0.35, 100 give 0.18, and 1000 fall to the 0.08 floor.
        double coverageNoise = Math.min(0.35,
                Math.max(0.08, 1.8 / Math.sqrt(Math.max(1, Math.min(
                        baseline.optionalBatches(), candidate.optionalBatches())))));
        if (coverage < 1.0 - coverageNoise) {
            return new Decision(Verdict.INCONCLUSIVE,
                    "coverage_tradeoff_needs_value_evidence", change, coverage, sampleConfidence);
        }
        // With no hook noise and 512 ticks, uncertainty is 0.08 / 4 = 0.02, so a drop over 2% per
        // tick is promoted while a regression must exceed 4%.
        if (change < -uncertainty && sampleConfidence >= 0.50) {
            return new Decision(Verdict.PROMOTE,
                    "measured_AO_local_cost_reduction", change, coverage, sampleConfidence);
        }
        // More frequent optional work without a measured cost reduction is not
        // promoted.
        if (coverage > 1.0 + coverageNoise && change <= uncertainty
                && sampleConfidence >= 0.50) {
            return new Decision(Verdict.INCONCLUSIVE,
                    "higher_frequency_without_proven_useful_work", change, coverage, sampleConfidence);
        }
        if (change > uncertainty * 2 && sampleConfidence >= 0.50) {
            // Only a regression well beyond the noise threshold is flagged.
            return new Decision(Verdict.REPAIR_CANDIDATE, "measured_AO_local_cost_regression",
                    change, coverage, sampleConfidence);
        }
        return new Decision(Verdict.INCONCLUSIVE,
                "keep_experimenting_no_clear_winner", change, coverage, sampleConfidence);
    }
}
