/*
 * Collects nanosecond timing samples per named signal in fixed-size ring buffers, turns requested
 * metric goals into values, and writes each goal's scoped recipe text under its digest. Callers
 * register signals, which also requests default goals, and then feed samples through record or
 * frame. synthesizeAndMeasure snapshots every signal, may add a typical-rate goal for heavy-tailed
 * interval signals, checks each formula against a fixed probe, persists recipes through the store,
 * and builds a readable report. checkpoint, since and continueFrom capture per-signal counters and
 * later report only the samples added after that mark, split by context segment. Foundry methods
 * lock the foundry, and signal fields are always read under that signal's own monitor.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MaintenanceMetricFoundry {
    /**
     * Only INTERVAL signals get RATE_HZ and STUTTER_FRACTION as default goals and the automatic
     * typical-rate goal, because those formulas treat the values as frame intervals.
     */
    public enum Role { INTERVAL, DURATION, COST }
    public enum Operator { 
        MEDIAN_MS, P95_MS, P99_MS, MEAN_MS, RATE_HZ, STUTTER_FRACTION, TYPICAL_RATE_HZ 
    }

    public record Need(String name, String source, Operator operator) {
        public Need {
            // Names and sources must pass safe: 1 to 120 characters drawn from letters, digits,
            // underscore, dot and hyphen.
            if (!safe(name) || !safe(source) || operator == null) throw new IllegalArgumentException("Invalid metric goal");
        }
    }

    /**
     * samples is the signal's lifetime observed count, excluded is gaps plus invalid readings, and
     * recipeHash is "NONE" when the source signal is not registered.
     */
    public record Result(String name, String source, String unit, double value, long samples, long excluded, String status, String recipeHash) {}

    /**
     * Ring size per signal; once more than 4096 samples are recorded, the oldest slots are
     * overwritten.
     */
    private static final int CAPACITY = 4096;

    private final Store store;
    private final Scope scope;
    private final Map<String, Signal> signals = new LinkedHashMap<>();
    private final Map<String, Need> needs = new LinkedHashMap<>();
    /**
     * Kept in memory only and pre-incremented by each synthesizeAndMeasure, so the first report
     * shows revision=1.
     */
    private long revision;

    public MaintenanceMetricFoundry(Store store, Scope scope) {
        this.store = Objects.requireNonNull(store);
        this.scope = Objects.requireNonNull(scope);
    }

    /**
     * Registering the same name again with the same role and provenance returns the existing
     * signal; any other difference throws. A new INTERVAL signal requests six default goals and
     * other roles four, named like "frame.median_ms".
     */
    public synchronized Signal registerSignal(String name, Role role, String provenance) {
        if (!safe(name) || !safe(provenance) || role == null) throw new IllegalArgumentException("Invalid source contract");
        Signal old = signals.get(name);
        if (old != null) {
            if (old.role == role && old.provenance.equals(provenance)) return old;
            throw new IllegalArgumentException("Conflicting metric signal identity");
        }
        Signal signal = new Signal(name, role, provenance);
        signals.put(name, signal);
        for (Operator op : Operator.values()) {
            if (op == Operator.TYPICAL_RATE_HZ) continue; // Never auto-generate, wait for evidence trigger
            if (role != Role.INTERVAL && (op == Operator.RATE_HZ || op == Operator.STUTTER_FRACTION)) continue;
            String suffix = op.name().toLowerCase(Locale.ROOT);
            request(new Need(name + "." + suffix, name, op));
        }
        return signal;
    }

    /**
     * The first goal stored under a name wins. Re-requesting an equal record (same name, source
     * and operator) changes nothing, while a different goal under the same name throws.
     */
    public synchronized void request(Need goal) {
        Need old = needs.putIfAbsent(goal.name(), goal);
        if (old != null && !old.equals(goal)) throw new IllegalArgumentException("Conflicting metric goal");
    }

    /**
     * Fields are guarded by this object's monitor, and the foundry reads them directly inside
     * synchronized(signal) blocks.
     */
    public static final class Signal {
        private final String name;
        private final String provenance;
        private final Role role;
        /**
         * samples and segmentIds are parallel arrays; each stored value is tagged with the segment
         * that was current when it was recorded.
         */
        private final long[] samples = new long[CAPACITY];
        private final long[] segmentIds = new long[CAPACITY];
        /**
         * Advanced by frame on a non-increasing timestamp or an over-two-second gap, so since can
         * split readings that straddle such breaks.
         */
        private long segmentId;
        /**
         * observed counts every accepted sample ever recorded, while retained stays at
         * min(observed, CAPACITY).
         */
        private long observed;
        private long invalid;
        private long gaps;
        /**
         * Index of the next slot to write; the newest sample sits just before it.
         */
        private int position;
        private int retained;
        /**
         * Zero means no frame has been seen yet, so a timestamp of exactly 0 makes the next frame
         * behave like the first.
         */
        private long previousTimestamp;

        private Signal(String name, Role role, String provenance) {
            this.name = name; this.role = role; this.provenance = provenance;
        }

        public String name() { return name; }

        /**
         * Non-positive values only increment invalid and are never stored. Example: after 4097
         * accepted samples, position is 1, retained is 4096 and observed is 4097.
         */
        public void record(long nanos) {
            synchronized (this) {
                if (nanos <= 0) { invalid++; return; }
                samples[position] = nanos;
                segmentIds[position] = segmentId;
                position = (position + 1) % samples.length;
                retained = Math.min(samples.length, retained + 1);
                observed++;
            }
        }

        /**
         * Records the interval between consecutive timestamps; the first call only stores its
         * timestamp. Frames at 1_000_000_000 and 1_016_000_000 record 16_000_000 ns.
         */
        public void frame(long monotonicNanos) {
            synchronized (this) {
                long previous = previousTimestamp;
                previousTimestamp = monotonicNanos;
                if (previous == 0) return;
                // The bad timestamp still becomes the new previous value, so the next interval is
                // measured from it within a new segment.
                if (monotonicNanos <= previous) {
                    invalid++;
                    segmentId++;
                    return;
                }
                long interval = monotonicNanos - previous;
                // The interval is discarded and counted as a gap rather than stored as a long
                // frame.
                if (interval > 2_000_000_000L) {
                    gaps++;
                    segmentId++;
                    return;
                }
                // record locks the same monitor again; Java monitors are reentrant, so this does
                // not block.
                record(interval);
            }
        }

        /**
         * Copies the retained samples oldest-first, then sorts them ascending for the quantile
         * formulas; segment tags are left out of the snapshot.
         */
        public synchronized Reading snapshot() {
            long[] values = new long[retained];
            // floorMod keeps the start index non-negative when position is smaller than retained;
            // with position 10 and retained 4096, start is 10.
            int start = Math.floorMod(position - retained, samples.length);
            for (int i = 0; i < retained; i++) values[i] = samples[(start + i) % samples.length];
            Arrays.sort(values);
            return new Reading(values, observed, invalid, gaps, provenance, role);
        }
    }

    /**
     * Counter values of one signal at checkpoint time, compared against live counters by since and
     * observationsSince.
     */
    public record WindowMarker(String name, String provenance, long observed, long invalid, long gaps, long segmentId) {}
    public record Checkpoint(String pack, String world, Map<String, WindowMarker> markers) {}
    /**
     * samples counts values in this segment fragment only, while totalObserved is the whole
     * window's count shared by all fragments of the signal.
     */
    public record WindowEvidence(String name, String provenance, long samples, long excluded, long lost, long totalObserved, long segmentId, double medianMs, double p95Ms, String status) {
        public double coverage() {
            // Share of the window held by this fragment: 3000 samples out of 5000 observed gives
            // 0.6.
            return totalObserved <= 0 ? 0.0 : (double) samples / totalObserved;
        }
        public boolean comparable() {
            return "OBSERVED_NOT_CAUSAL".equals(status);
        }
    }
    public record WindowReport(String status, List<WindowEvidence> readings, String originalPack, String originalWorld, String observedPack, String observedWorld) {
        public boolean hasRecoverableEvidence() { return readings.stream().anyMatch(e -> e.samples() > 0); }
        public boolean hasIncompleteEvidence() { return readings.stream().anyMatch(e -> !e.comparable()); }
        /**
         * Checks run in priority order: wrong scope, then any lost samples, then any
         * context-segment split, then any non-comparable evidence.
         */
        public String nextAction() {
            if ("WRONG_SCOPE".equals(status)) return "START_NEW_SCOPED_WINDOW_RETAIN_PREVIOUS_RECEIPT";
            if (readings.stream().anyMatch(e -> e.lost() > 0)) return "REMEASURE_SHORTER_WINDOWS_KEEP_TAIL_EVIDENCE";
            if (readings.stream().anyMatch(e -> "OBSERVED_CONTEXT_SEGMENT_NOT_CAUSAL".equals(e.status()))) return "COMPARE_SEPARATE_CONTEXT_SEGMENTS_OR_REMEASURE";
            if (hasIncompleteEvidence()) return "EXTEND_SAME_SCOPE_WINDOW_OR_REPAIR_SENSOR";
            return "COMPARE_WITH_MATCHING_CONTEXT_AND_BASELINE";
        }
        /**
         * Produces one header line and then one line per evidence entry, printing UNAVAILABLE for
         * NaN quantiles.
         */
        public String readable(String arm) {
            StringBuilder out = new StringBuilder("arm=").append(arm).append(" metric_window_status=").append(status)
                .append(" original_pack=").append(originalPack).append(" original_world=").append(originalWorld)
                .append(" observed_pack=").append(observedPack).append(" observed_world=").append(observedWorld)
                .append(" next_action=").append(nextAction()).append('\n');
            for (WindowEvidence e : readings) {
                out.append("window_signal=").append(e.name()).append(" provenance=").append(e.provenance())
                    .append(" samples=").append(e.samples()).append(" total_observed=").append(e.totalObserved())
                    .append(" segment=").append(e.segmentId()).append(" lost=").append(e.lost())
                    .append(" coverage=").append(e.coverage()).append(" excluded=").append(e.excluded())
                    .append(" median_ms=").append(Double.isFinite(e.medianMs()) ? e.medianMs() : "UNAVAILABLE")
                    .append(" p95_ms=").append(Double.isFinite(e.p95Ms()) ? e.p95Ms() : "UNAVAILABLE")
                    .append(" status=").append(e.status()).append('\n');
            }
            return out.toString();
        }
    }

    public record Continuation(WindowReport evidence, Checkpoint next, String action) {}

    /**
     * The report is built before the new checkpoint, and that checkpoint is meant as the start
     * mark for the next window.
     */
    public synchronized Continuation continueFrom(Checkpoint previous) {
        WindowReport report = since(previous);
        return new Continuation(report, checkpoint(), report.nextAction());
    }

    /**
     * Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so since may
     * visit signals in any order.
     */
    public synchronized Checkpoint checkpoint() {
        Map<String, WindowMarker> marks = new LinkedHashMap<>();
        for (Signal signal : signals.values()) synchronized (signal) {
            marks.put(signal.name, new WindowMarker(signal.name, signal.provenance, signal.observed, signal.invalid, signal.gaps, signal.segmentId));
        }
        return new Checkpoint(scope.pack(), scope.world(), Map.copyOf(marks));
    }

    /**
     * Scope must match, and every named signal needs a marker, the same provenance and at least 32
     * new observations; with no names it returns true as soon as the scope matches.
     */
    public synchronized boolean readyForQuantiles(Checkpoint mark, String... names) {
        if (mark == null || !scope.pack().equals(mark.pack()) || !scope.world().equals(mark.world())) return false;
        for (String name : names) {
            WindowMarker begin = mark.markers().get(name);
            Signal signal = signals.get(name);
            if (begin == null || signal == null || !signal.provenance.equals(begin.provenance())) return false;
            synchronized (signal) { if (signal.observed - begin.observed() < 32) return false; }
        }
        return true;
    }

    /**
     * Returns -1 on a scope, marker or provenance mismatch, or when any invalid reading, gap or
     * segment change happened since the mark, so a non-negative count only covers one unbroken
     * segment.
     */
    public synchronized long observationsSince(Checkpoint mark, String name) {
        if (mark == null || !scope.pack().equals(mark.pack()) || !scope.world().equals(mark.world())) return -1;
        WindowMarker begin = mark.markers().get(name);
        Signal source = signals.get(name);
        if (begin == null || source == null || !source.provenance.equals(begin.provenance())) return -1;
        synchronized (source) {
            if (source.segmentId != begin.segmentId() || source.invalid != begin.invalid() || source.gaps != begin.gaps()) return -1;
            long count = source.observed - begin.observed();
            return count >= 0 ? count : -1;
        }
    }

    public synchronized WindowReport since(Checkpoint mark) {
        if (mark == null) return new WindowReport("NO_START_MARKER", List.of(), "NONE", "NONE", scope.pack(), scope.world());
        if (!scope.pack().equals(mark.pack()) || !scope.world().equals(mark.world())) {
            List<WindowEvidence> boundaries = new ArrayList<>();
            // Evidence from another pack or world is listed with zero counts and NaN quantiles
            // instead of being compared.
            for (WindowMarker old : mark.markers().values()) boundaries.add(new WindowEvidence(old.name(), old.provenance(), 0, 0, 0, 0, old.segmentId(), Double.NaN, Double.NaN, "CROSS_SCOPE_PREVIOUS_EVIDENCE_NOT_IMPORTED"));
            return new WindowReport("WRONG_SCOPE", List.copyOf(boundaries), mark.pack(), mark.world(), scope.pack(), scope.world());
        }
        List<WindowEvidence> out = new ArrayList<>();
        boolean complete = true;
        for (Map.Entry<String, WindowMarker> entry : mark.markers().entrySet()) {
            Signal source = signals.get(entry.getKey());
            WindowMarker beginning = entry.getValue();
            // A signal that is no longer registered, or that now has a different provenance,
            // cannot be compared with its marker.
            if (source == null || !source.provenance.equals(beginning.provenance())) {
                out.add(new WindowEvidence(entry.getKey(), beginning.provenance(), 0, 0, 0, 0, beginning.segmentId(), Double.NaN, Double.NaN, "SENSOR_CHANGED_RECOVER_NEW_BASELINE"));
                complete = false;
                continue;
            }
            synchronized (source) {
                long total = source.observed - beginning.observed();
                // Invalid readings and gaps since the mark; Math.max keeps a counter that dropped
                // below the marker from making this negative.
                long excluded = Math.max(0, source.invalid - beginning.invalid()) + Math.max(0, source.gaps - beginning.gaps());
                // Fewer observations than at the mark means the counters were reset, so no slice
                // of the ring can be trusted.
                if (total < 0) {
                    out.add(new WindowEvidence(source.name, source.provenance, 0, excluded, 0, 0, source.segmentId, Double.NaN, Double.NaN, "COUNTER_RESET_NEW_BASELINE"));
                    complete = false;
                    continue;
                }
                // Only the newest min(total, retained) samples remain. With total 5000 and
                // retained 4096, n is 4096 and lost is 904.
                int n = (int) Math.min(total, source.retained);
                long lost = total - n;
                long[] orderedValues = new long[n];
                long[] orderedSegments = new long[n];
                // Steps back n slots from the write position, so the copy covers exactly the
                // window's newest samples in arrival order.
                int start = Math.floorMod(source.position - n, source.samples.length);
                for (int i = 0; i < n; i++) {
                    int index = (start + i) % source.samples.length;
                    orderedValues[i] = source.samples[index];
                    orderedSegments[i] = source.segmentIds[index];
                }
                // The context counts as crossed if anything was excluded, if the first kept sample
                // belongs to a different segment than the marker, or if segments change inside the
                // window.
                boolean crossedContext = excluded > 0 || (n > 0 && beginning.segmentId() != orderedSegments[0]);
                for (int i = 1; i < n; i++) if (orderedSegments[i] != orderedSegments[i - 1]) crossedContext = true;
                if (n == 0) {
                    out.add(new WindowEvidence(source.name, source.provenance, 0, excluded, lost, total, source.segmentId, Double.NaN, Double.NaN, "NO_OBSERVATIONS"));
                    complete = false;
                }
                // Splits the ordered samples into runs with the same segment id; each run is
                // sorted and reported as its own evidence entry.
                for (int offset = 0; offset < n;) {
                    long segment = orderedSegments[offset];
                    int until = offset + 1;
                    while (until < n && orderedSegments[until] == segment) until++;
                    long[] values = Arrays.copyOfRange(orderedValues, offset, until);
                    Arrays.sort(values);
                    // Lost and excluded counts go only to the first fragment, so adding up a
                    // signal's fragments counts them once.
                    long fragmentLost = offset == 0 ? lost : 0;
                    long fragmentExcluded = offset == 0 ? excluded : 0;
                    // Lost samples take precedence over a context split, which takes precedence
                    // over fewer than 32 values.
                    String status = lost > 0 ? "PARTIAL_TAIL_OBSERVED_REMEASURE"
                        : crossedContext ? "OBSERVED_CONTEXT_SEGMENT_NOT_CAUSAL"
                        : values.length < 32 ? "INSUFFICIENT_OBSERVATIONS" : "OBSERVED_NOT_CAUSAL";
                    if (!"OBSERVED_NOT_CAUSAL".equals(status)) complete = false;
                    // Each fragment holds at least one value, so quantile never indexes an empty
                    // array here.
                    out.add(new WindowEvidence(source.name, source.provenance, values.length, fragmentExcluded, fragmentLost, total, segment, quantile(values, .5) / 1_000_000.0, quantile(values, .95) / 1_000_000.0, status));
                    offset = until;
                }
            }
        }
        // The window is complete only if every signal produced OBSERVED_NOT_CAUSAL evidence.
        return new WindowReport(complete ? "OBSERVED_WINDOWS_COMPLETE_NOT_CAUSAL" : "PARTIAL_OR_CONTEXT_INVALID_NOT_CAUSAL", List.copyOf(out), mark.pack(), mark.world(), scope.pack(), scope.world());
    }

    /**
     * values are sorted ascending, which the quantile-based formulas need.
     */
    public record Reading(long[] values, long observed, long invalid, long gaps, String provenance, Role role) {
        public int size() { return values.length; }
    }

    private static boolean safe(String s) { return s != null && s.length() > 0 && s.length() <= 120 && s.matches("[a-zA-Z0-9_.-]+"); }

    /**
     * Pack and world stay as placeholders until scopedRecipe fills them in, so the text and its
     * digest depend only on the goal, the signal and the scope.
     */
    private static String recipe(Need goal, Signal signal) {
        return "AO_METRIC_RECIPE_V1\npack=${PACK}\nworld=${WORLD}\nname=" + goal.name() + "\nsource=" + goal.source() +
            "\nrole=" + signal.role + "\nprovenance=" + signal.provenance + "\nformula=" + goal.operator() +
            "\ninput_unit=nanoseconds\nresult_unit=" + unit(goal.operator()) + "\nvalidation=JVM_SYNTHETIC_REFERENCES\n";
    }

    private String scopedRecipe(Need goal, Signal signal) {
        return recipe(goal, signal).replace("${PACK}", scope.pack()).replace("${WORLD}", scope.world());
    }

    private static String unit(Operator op) {
        return op == Operator.RATE_HZ ? "frames_per_second_observed"
            : op == Operator.STUTTER_FRACTION ? "fraction_of_intervals_above_twice_median" 
            : op == Operator.TYPICAL_RATE_HZ ? "typical_frame_rate_hz_not_overall_average" 
            : "milliseconds";
    }

    /**
     * Expects values sorted ascending; an empty array gives NaN for every operator.
     */
    private static double calculate(Operator op, long[] values) {
        if (values.length == 0) return Double.NaN;
        return switch (op) {
            case MEDIAN_MS -> quantile(values, .5) / 1_000_000.0;
            case P95_MS -> quantile(values, .95) / 1_000_000.0;
            case P99_MS -> quantile(values, .99) / 1_000_000.0;
            case MEAN_MS -> Arrays.stream(values).average().orElse(Double.NaN) / 1_000_000.0;
            case RATE_HZ -> {
                double mean = Arrays.stream(values).average().orElse(0.0);
                yield mean > 0 ? 1_000_000_000.0 / mean : Double.NaN;
            }
            case TYPICAL_RATE_HZ -> {
                double median = quantile(values, .5);
                yield median > 0 ? 1_000_000_000.0 / median : Double.NaN;
            }
            case STUTTER_FRACTION -> {
                long median = quantile(values, .5);
                // Caps the threshold instead of letting median * 2 overflow into a negative value.
                long limit = median > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : median * 2;
                yield (double) Arrays.stream(values).filter(v -> v > limit).count() / values.length;
            }
        };
    }

    /**
     * Lower nearest-rank by floor. With four values and p = .95, the index is floor(3 * .95) = 2,
     * so the third value is returned.
     */
    private static long quantile(long[] sorted, double p) {
        return sorted[(int) Math.floor((sorted.length - 1) * p)];
    }

    /**
     * The probe is already sorted. Median index floor(1.5) = 1 gives 20 ms, the mean is 150/4 =
     * 37.5 ms, 1e9/37.5e6 = 80/3 Hz, 1e9/20e6 = 50 Hz, and only 90 ms exceeds the 40 ms stutter
     * limit, giving 1/4.
     */
    public static boolean verifyFormula(Operator op) {
        long[] probe = new long[]{ 10_000_000L, 20_000_000L, 30_000_000L, 90_000_000L };
        double actual = calculate(op, probe);
        double expected = switch (op) {
            case MEDIAN_MS -> 20.0;
            case P95_MS, P99_MS -> 30.0;
            case MEAN_MS -> 37.5;
            case RATE_HZ -> 80.0 / 3.0;
            case TYPICAL_RATE_HZ -> 50.0;
            case STUTTER_FRACTION -> 0.25;
        };
        return Double.isFinite(actual) && Math.abs(actual - expected) < 0.000001;
    }

    /**
     * The first pass may add goals, and the second pass evaluates every goal, including those just
     * added.
     */
    public synchronized Report synthesizeAndMeasure() throws IOException {
        List<Result> results = new ArrayList<>();
        List<String> faults = new ArrayList<>();
        Set<String> sourceFaults = new HashSet<>();
        for (Signal source : signals.values()) {
            if (source.role != Role.INTERVAL) continue;
            Reading evidence = source.snapshot();
            if (evidence.size() < 32) continue;
            long median = quantile(evidence.values(), .5);
            long p99 = quantile(evidence.values(), .99);
            // Integer division: a 16 ms median with a 50 ms p99 gives 3 and adds the goal. If
            // another goal already uses that name with a different definition, request throws
            // here.
            if (median > 0 && p99 / median >= 3) {
                Need autoRequest = new Need(source.name + ".typical_rate_hz", source.name, Operator.TYPICAL_RATE_HZ);
                request(autoRequest);
            }
        }
        for (Need goal : needs.values()) {
            Signal source = signals.get(goal.source());
            if (source == null) {
                faults.add(goal.name() + "=MISSING_SIGNAL_PROVIDER_RESEARCH_REQUIRED");
                results.add(new Result(goal.name(), goal.source(), unit(goal.operator()), Double.NaN, 0, 0, "MISSING_SIGNAL_PROVIDER", "NONE"));
                continue;
            }
            // Goals like these can only arrive through a direct request, because registerSignal
            // skips them for non-interval roles.
            if (source.role != Role.INTERVAL && (goal.operator() == Operator.RATE_HZ || goal.operator() == Operator.STUTTER_FRACTION || goal.operator() == Operator.TYPICAL_RATE_HZ)) {
                faults.add(goal.name() + "=INCOMPATIBLE_SIGNAL_ROLE");
                continue;
            }
            if (!verifyFormula(goal.operator())) {
                faults.add(goal.name() + "=FORMULA_REFERENCE_FAILED");
                continue;
            }
            // The file is named after the digest of its body, so an existing file with identical
            // text is left as it is.
            String body = scopedRecipe(goal, source);
            String digest = Digests.sha256(body);
            Path definition = Path.of("generated", "maintenance", "metrics", "recipes", digest + ".metric");
            if (!store.exists(definition)) store.text(definition, body);
            else if (!store.read(definition).equals(body)) {
                // Different content at that path is copied as raw bytes under its own hash before
                // the expected text is written back.
                byte[] altered = store.readBytes(definition);
                String alteredHash = MaintenanceLearningLedger.digest(altered);
                store.write(Path.of("deleted", "maintenance", "metrics", "invalid-" + alteredHash + ".bin"), altered);
                store.text(definition, body);
                faults.add(goal.name() + "=RECIPE_TAMPER_REPAIRED_ARCHIVED_" + alteredHash);
            }
            // This is a fresh snapshot, so it may include samples recorded after the first pass.
            Reading reading = source.snapshot();
            double value = calculate(goal.operator(), reading.values());
            // Samples the ring no longer holds, because observed keeps counting after retained
            // reaches capacity.
            long overwritten = Math.max(0, reading.observed() - reading.size());
            // Statuses are checked in this order: empty, fewer than 32 samples, gaps greater than
            // observed, overwritten samples, and otherwise a full observation.
            String status = reading.size() == 0 ? "WAITING_FOR_REAL_SIGNAL"
                : reading.size() < 32 ? "INSUFFICIENT_SAMPLES"
                : reading.gaps() > reading.observed() ? "CONTEXT_GAPS_DOMINANT_REPAIR_PROVIDER"
                : overwritten > 0 ? "LATEST_RING_SUFFIX_ONLY_NEEDS_SCOPED_CONTINUATION"
                : "OBSERVED_NOT_CAUSAL";
            // sourceFaults is keyed by signal and fault kind, so a signal with several goals
            // reports each of these faults once.
            if (overwritten > 0 && sourceFaults.add(source.name + "|RING_SUFFIX"))
                faults.add(source.name + "=RING_SUFFIX_LOST_" + overwritten + "_REMEASURE_SHORTER_SCOPED_WINDOWS_KEEP_RECOVERED_TAIL");
            // A non-finite value overrides whatever status was chosen above.
            if (!Double.isFinite(value)) status = "NO_VALID_OBSERVATION";
            if (reading.gaps() > 0 && reading.role() == Role.INTERVAL && sourceFaults.add(source.name + "|CONTEXT_GAP"))
                faults.add(source.name + "=RENDER_CONTEXT_GAP_" + reading.gaps() + "_SEGMENT_AND_CONTINUE_NOT_A_MISSING_SENSOR");
            if (reading.size() == 0 && sourceFaults.add(source.name + "|NOT_OBSERVED"))
                faults.add(source.name + "=INSTRUMENT_UNOBSERVED_CHECK_LIFECYCLE");
            results.add(new Result(goal.name(), goal.source(), unit(goal.operator()), value, reading.observed(), reading.gaps() + reading.invalid(), status, digest));
        }
        // The header is written before the metric lines and the repair requests that follow it.
        StringBuilder content = new StringBuilder("AO_SELF_GENERATED_METRICS_V1\npack=").append(scope.pack()).append("\nworld=").append(scope.world()).append("\nrevision=").append(++revision)
            .append("\nreadings_are=OBSERVED_NOT_CAUSAL\nclient_frame_source=Forge_RenderTick_END_interarrival_NOT_GPU_PRESENTATION\n")
            .append("server_source=Forge_ServerTick_START_END_NOT_FULL_MSPT\n")
            .append("causal_gameplay_gain=UNPROVEN_NO_MATCHED_INTERVENTION\n")
            .append("metric_count=").append(results.size()).append('\n');
        for (Result result : results) content.append("metric=").append(result.name()).append(" value=").append(Double.isFinite(result.value()) ? result.value() : "UNAVAILABLE")
            .append(" unit=").append(result.unit()).append(" samples=").append(result.samples()).append(" excluded=").append(result.excluded())
            .append(" status=").append(result.status()).append(" recipe=").append(result.recipeHash()).append('\n');
        for (String fault : faults) content.append("metric_repair_request=").append(fault).append('\n');
        return new Report(List.copyOf(results), List.copyOf(faults), content.toString());
    }

    public record Report(List<Result> metrics, List<String> repairRequests, String readable) {}
}
