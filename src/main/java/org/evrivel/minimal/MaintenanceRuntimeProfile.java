/*
 * Keeps two independent sample sets, chosen per call by whether optimization was active. Each set
 * stores the last 2,048 samples of three timings in ring arrays and also keeps a running count and
 * saturating sums over every sample ever recorded. `snapshot` copies and sorts the retained
 * samples to read percentiles, while means come from the all-time sums. `Summary.readable` renders
 * both distributions as key=value text with fixed notes on how to read them.
 */
package org.evrivel.minimal;

import java.util.Arrays;

/**
 * Fixed-memory timing samples of server ticks, AO hook work and lock waits, kept separately for
 * ticks with and without active optimization. FPS and frame time are not measured.
 */
public final class MaintenanceRuntimeProfile {
    /**
     * Percentiles cover at most this many recent samples, while counts and sums cover every
     * sample.
     */
    private static final int RING = 2_048;

    private final SampleSet inactive = new SampleSet();
    private final SampleSet active = new SampleSet();

    public void record(boolean optimizationActive,
                       long serverEventNanos,
                       long aoHookNanos,
                       long lockWaitNanos) {
        (optimizationActive ? active : inactive).record(serverEventNanos, aoHookNanos, lockWaitNanos);
    }

    public Summary snapshot() {
        return new Summary(inactive.snapshot(), active.snapshot());
    }

    /**
     * `samples` counts every recorded tick, while `retainedSamples` is at most 2,048. The
     * percentile fields come only from the retained window, and the means come from all samples.
     */
    public record Distribution(long samples,
                               long serverEventSumNs,
                               long aoHookSumNs,
                               long lockWaitSumNs,
                               long medianEventNs,
                               long p95EventNs,
                               long p99EventNs,
                               long medianAoNs,
                               long p95AoNs,
                               long p99AoNs,
                               long p95LockNs,
                               long retainedSamples) {
        /**
         * Returns 0.0 when there are no samples rather than dividing by zero.
         */
        public double eventMeanNs() {
            return samples == 0L ? 0.0 : (double) serverEventSumNs / samples;
        }

        public double aoMeanNs() {
            return samples == 0L ? 0.0 : (double) aoHookSumNs / samples;
        }
    }

    public record Summary(Distribution inactive, Distribution active) {
        /**
         * Produces one key=value line per metric for the inactive set and then the active set,
         * followed by fixed lines that say how the figures should and should not be read.
         */
        public String readable(Scope scope, String session) {
            return "AO_SESSION_PERFORMANCE_PROFILE_V1\n"
                    + "pack=" + scope.pack() + "\n"
                    + "world=" + scope.world() + "\n"
                    + "session=" + session + "\n"
                    + format("math_inactive", inactive)
                    + format("math_active", active)
                    + "comparison=OBSERVATIONAL_NOT_CAUSAL\n"
                    + "context=activation_windows_not_randomized_or_workload_matched\n"
                    + "server_metric=Forge_ServerTick_START_to_END_wall_ns_NOT_full_MSPT\n"
                    + "AO_metric=MiniEngine_hook_ns_excluding_sampler\n"
                    + "FPS_and_frame_time=NOT_MEASURED\n"
                    + "interpretation=Samples from distinct phases may differ in world load and startup; "
                    + "do not attribute performance change to AO without controlled A_B_A and independent causal evidence\n";
        }

        private static String format(String name, Distribution d) {
            return name + "_ticks=" + d.samples() + "\n"
                    + name + "_retained=" + d.retainedSamples() + "\n"
                    + name + "_event_mean_ns=" + d.eventMeanNs() + "\n"
                    + name + "_event_median_ns=" + d.medianEventNs() + "\n"
                    + name + "_event_p95_ns=" + d.p95EventNs() + "\n"
                    + name + "_event_p99_ns=" + d.p99EventNs() + "\n"
                    + name + "_ao_mean_ns=" + d.aoMeanNs() + "\n"
                    + name + "_ao_median_ns=" + d.medianAoNs() + "\n"
                    + name + "_ao_p95_ns=" + d.p95AoNs() + "\n"
                    + name + "_ao_p99_ns=" + d.p99AoNs() + "\n"
                    + name + "_lock_p95_ns=" + d.p95LockNs() + "\n";
        }
    }

    private static final class SampleSet {
        private final long[] server = new long[RING];
        private final long[] ao = new long[RING];
        private final long[] lock = new long[RING];
        private long samples;
        private long serverSum;
        private long aoSum;
        private long lockSum;
        private int pos;
        private int retained;

        /**
         * Negative timings are clamped to 0 before storing, which also keeps the saturating `add`
         * valid, since `right` is never negative.
         */
        void record(long event, long hook, long lockWait) {
            event = Math.max(0L, event);
            hook = Math.max(0L, hook);
            lockWait = Math.max(0L, lockWait);
            server[pos] = event;
            ao[pos] = hook;
            lock[pos] = lockWait;
            // `pos` wraps to 0 after the last slot, so the oldest sample is overwritten once 2,048
            // have been stored.
            pos = (pos + 1) % RING;
            retained = Math.min(RING, retained + 1);
            samples++;
            serverSum = add(serverSum, event);
            aoSum = add(aoSum, hook);
            lockSum = add(lockSum, lockWait);
        }

        Distribution snapshot() {
            // Before the ring wraps, the filled slots are exactly indices 0..retained-1.
            // Afterwards `retained` is 2,048, so the whole array is copied. Slot order does not
            // matter because the copies are sorted.
            long[] sortedServer = Arrays.copyOf(server, retained);
            long[] sortedAo = Arrays.copyOf(ao, retained);
            long[] sortedLock = Arrays.copyOf(lock, retained);
            java.util.Arrays.sort(sortedServer);
            java.util.Arrays.sort(sortedAo);
            java.util.Arrays.sort(sortedLock);
            return new Distribution(samples, serverSum, aoSum, lockSum,
                    q(sortedServer, 0.50), q(sortedServer, 0.95), q(sortedServer, 0.99),
                    q(sortedAo, 0.50), q(sortedAo, 0.95), q(sortedAo, 0.99),
                    q(sortedLock, 0.95), retained);
        }

        /**
         * Uses the floor index into the sorted array: for 100 samples and p = 0.95 it reads index
         * floor(99 × 0.95) = 94. An empty set gives 0.
         */
        private static long q(long[] data, double p) {
            return data.length == 0 ? 0L : data[(int) Math.floor((data.length - 1) * p)];
        }

        /**
         * Sticks at Long.MAX_VALUE instead of wrapping negative, assuming `right` is at least 0.
         */
        private static long add(long left, long right) {
            return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
        }
    }
}
