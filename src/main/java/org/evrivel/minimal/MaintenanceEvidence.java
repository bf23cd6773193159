/*
 * Collects batch and tick-hook timings into fixed rings and running totals, and turns them into an
 * immutable Snapshot when asked. Callers record work through batch, tickHook and failed. snapshot
 * sorts copies of the filled ring slots to pick medians and 95th percentiles, while totals and
 * maxima cover every sample ever recorded. Writers and snapshot share the object lock, so a
 * snapshot never sees a half-recorded sample.
 */
package org.evrivel.minimal;

/** Bounded, coherent AO-local accounting window. */
public final class MaintenanceEvidence {
    /**
     * Ring of the last 32 batch work times. own and ticks share cursor and count, so slot i of
     * each belongs to the same batch.
     */
    private final long[] own = new long[32];
    private final long[] ticks = new long[32];
    /**
     * A separate 64-slot ring for tick-hook times, moved by its own hookCursor and hookCount.
     */
    private final long[] hook = new long[64];
    private int hookCursor;
    private int hookCount;
    private long hookSamples;
    private long hookTotal;
    private long hookMax;
    private long lockWaitOverOneMs;
    private long lockWaitTotal;
    private long lockWaitMax;
    private int cursor;
    private int count;
    /**
     * Volatile so batchCount can read it without taking the lock that batch holds while it
     * increments.
     */
    private volatile long batches;
    private long totalOwn;
    private long totalScheduler;
    private long totalTicks;
    private long maxOwn;
    private long failures;

    public long batchCount() {
        return batches;
    }

    public synchronized void batch(
            long ownNanos,
            long observedTickNanos,
            long schedulerNanos) {
        if (ownNanos < 0 || schedulerNanos < 0)
            throw new IllegalArgumentException("Negative AO work");
        own[cursor] = ownNanos;
        // A zero or negative tick reading is stored as 1, the same floor the running total uses.
        ticks[cursor] = Math.max(1, observedTickNanos);
        // The cursor wraps to overwrite the oldest slot, and count stops at 32, so until the ring
        // first fills only slots 0 to count-1 hold data.
        cursor = (cursor + 1) % own.length;
        count = Math.min(own.length, count + 1);
        batches++;
        // Totals saturate at Long.MAX_VALUE instead of wrapping; the negative check above keeps
        // each addend non-negative, as saturatedAdd needs.
        totalOwn = saturatedAdd(totalOwn, ownNanos);
        totalScheduler = saturatedAdd(totalScheduler, schedulerNanos);
        totalTicks = saturatedAdd(totalTicks, Math.max(1, observedTickNanos));
        maxOwn = Math.max(maxOwn, ownNanos);
    }

    public synchronized void tickHook(long hookNanos, long lockWaitNanos) {
        // Negative readings are clamped to 0 here rather than rejected as batch does.
        hookNanos = Math.max(0, hookNanos);
        lockWaitNanos = Math.max(0, lockWaitNanos);
        hook[hookCursor] = hookNanos;
        hookCursor = (hookCursor + 1) % hook.length;
        hookCount = Math.min(hook.length, hookCount + 1);
        hookSamples++;
        hookTotal = saturatedAdd(hookTotal, hookNanos);
        hookMax = Math.max(hookMax, hookNanos);
        // The test is inclusive, so a wait of exactly 1_000_000 ns (one millisecond) is counted.
        if (lockWaitNanos >= 1_000_000L)
            lockWaitOverOneMs++;
        lockWaitTotal = saturatedAdd(lockWaitTotal, lockWaitNanos);
        lockWaitMax = Math.max(lockWaitMax, lockWaitNanos);
    }

    public synchronized void failed() {
        failures++;
    }

    public synchronized Snapshot snapshot() {
        // Copying the first count slots is enough because slots fill from 0. Sorting the copies
        // leaves the rings in arrival order.
        final long[] work = java.util.Arrays.copyOf(own, count);
        final long[] time = java.util.Arrays.copyOf(ticks, count);
        java.util.Arrays.sort(work);
        java.util.Arrays.sort(time);
        final long[] hookTimes = java.util.Arrays.copyOf(hook, hookCount);
        java.util.Arrays.sort(hookTimes);
        return new Snapshot(
                batches,
                count,
                count == 0 ? 0 : work[count / 2],
                count == 0 ? 0 : work[(int) Math.floor((count - 1) * 0.95)],
                count == 0 ? 0 : time[count / 2],
                totalOwn,
                totalScheduler,
                maxOwn,
                failures,
                hookSamples,
                hookTotal,
                hookCount == 0 ? 0
                        : hookTimes[(int) Math.floor((hookCount - 1) * 0.95)],
                lockWaitTotal,
                lockWaitMax,
                hookMax,
                lockWaitOverOneMs);
    }

    private static long saturatedAdd(long a, long b) {
        // The overflow test relies on b being non-negative, which every caller here ensures.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }

    public record Snapshot(
            long batches,
            int samples,
            long medianOwnNanos,
            long p95OwnNanos,
            long medianObservedNanos,
            long totalOwnNanos,
            long schedulerNanos,
            long maximumOwnNanos,
            long failures,
            long hookSamples,
            long hookTotalNanos,
            long p95TickHookNanos,
            long totalEngineLockWaitNanos,
            long maximumEngineLockWaitNanos,
            long maximumTickHookNanos,
            long lockWaitOverOneMs) {
        /**
         * Renders one key=value line per field and ends with a line noting that the figures are
         * AO-local.
         */
        public String readable() {
            return "batch_count=" + batches + '\n'
                    + "window_samples=" + samples + '\n'
                    + "median_AO_optional_work_ns=" + medianOwnNanos + '\n'
                    + "p95_AO_optional_work_ns=" + p95OwnNanos + '\n'
                    + "median_server_event_interval_ns="
                    + medianObservedNanos + '\n'
                    + "AO_optional_work_total_ns=" + totalOwnNanos + '\n'
                    + "AO_scheduler_total_ns=" + schedulerNanos + '\n'
                    + "AO_optional_work_max_ns=" + maximumOwnNanos + '\n'
                    + "AO_policy_failures=" + failures + '\n'
                    + "AO_tick_hook_samples=" + hookSamples + '\n'
                    + "AO_tick_hook_total_ns=" + hookTotalNanos + '\n'
                    + "AO_tick_hook_p95_ns=" + p95TickHookNanos + '\n'
                    + "AO_engine_lock_wait_total_ns="
                    + totalEngineLockWaitNanos + '\n'
                    + "AO_engine_lock_wait_max_ns=" + maximumEngineLockWaitNanos
                    + '\n'
                    + "AO_tick_hook_max_ns=" + maximumTickHookNanos + '\n'
                    + "AO_engine_lock_wait_over_1ms=" + lockWaitOverOneMs + '\n'
                    + "causality=AO-local time measurements; not global MSPT"
                    + " or proof of external mod lag\n";
        }
    }
}
