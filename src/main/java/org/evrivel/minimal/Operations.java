/*
 * Maps generated opcode strings to integer results computed from a live UnitContext; a null
 * context or an unknown opcode throws IllegalArgumentException. One opcode shares memo state
 * across all callers and recomputes it only when the tick changes.
 */
package org.evrivel.minimal;

/** Executable backend; generated proposals name one of these typed operations. */
public final class Operations {
    /**
     * Long.MIN_VALUE marks an empty memo, so a tick equal to it returns the default 0 without
     * computing.
     */
    private static volatile long memoKey = Long.MIN_VALUE;
    private static volatile int memoValue;
    private Operations() {}

    public static int perform(String opcode, String literal, UnitContext context) {
        if (context == null) throw new IllegalArgumentException("Missing live context");
        int result = switch (opcode) {
            // Converts nanoseconds to whole milliseconds, capped at 999: 12,345,678 ns gives 12,
            // and 2 s gives 999.
            case "collect_tick_sample" -> (int) Math.min(999, context.previousTickNanos() / 1_000_000L);
            // Returns 2 only above 50 ms; exactly 50,000,000 ns gives 1.
            case "choose_sample_policy" -> context.previousTickNanos() > 50_000_000L ? 2 : 1;
            case "read_mod_presence" -> context.modIds().contains(literal) ? 1 : 0;
            case "cache_ao_derived_state" -> memoizedDerivedTick(context.tick());
            // Both opcodes report the same flag.
            case "optimize_integer_logarithms", "observe_fast_integer_logarithms" ->
                    context.physicalOptimizationActive() ? 1 : 0;
            default -> throw new IllegalArgumentException("Unknown generated operation");
        };
        return result;
    }

    /** Recomputes the derived value only when the tick changes, otherwise returns the cached one. */
    private static synchronized int memoizedDerivedTick(long key) {
        // Key and value are written only inside this synchronized method, so a cached value is
        // always returned with the tick it was computed for.
        if (memoKey != key) {
            // Mixes the shifted key into itself, then folds the 64 bits into an int through
            // Long.hashCode.
            memoValue = Long.hashCode(key ^ (key >>> 17));
            memoKey = key;
        }
        return memoValue;
    }
}
