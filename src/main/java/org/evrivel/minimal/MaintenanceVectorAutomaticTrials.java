/*
 * Runs automatic A/B/A/B trials of vector candidates on the thread that first calls observeTick,
 * then keeps monitoring a candidate that passed. Discovery picks the next eligible, untried id.
 * Each tick's event time fills a window, and each full window advances the phase: A1 (inactive),
 * B1 (activated), A2 (paused), B2 (resumed). A metric checkpoint is taken per arm. evaluate
 * compares the B arms against the A baselines and either ends the trial or enters MONITOR. finish
 * and stopCurrent write a receipt, stop the candidate and clear per-trial state.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class MaintenanceVectorAutomaticTrials {
    /**
     * Initial samples per arm; A1 may raise the target once it reaches this count.
     */
    private static final int BASE_SAMPLES = 64;
    /**
     * Capacity of the sample buffer; values past it are dropped, and monitor windows are capped at
     * it.
     */
    private static final int MAX_WINDOW = 512;
    private enum Phase { DISCOVER, A1, B1, A2, B2, MONITOR, IDLE, CLOSED }

    private final Store store;
    private final Scope scope;
    private final MaintenanceVectorPhysicalActivation activation;
    private final MaintenanceMetricFoundry metrics;
    /**
     * Metric reports per completed arm, kept in insertion order so receipts list arms in trial
     * order; cleared whenever a trial ends.
     */
    private final Map<String, MaintenanceMetricFoundry.WindowReport> metricArms = new LinkedHashMap<>();
    private MaintenanceMetricFoundry.Checkpoint currentMetricMark;
    private final Consumer<String> logger;
    /**
     * Random per instance and part of every receipt file name, so receipts from different sessions
     * land in different files.
     */
    private final String session = UUID.randomUUID().toString();
    /**
     * Ids already tried or cancelled by this instance; never cleared, so each id is tried at most
     * once.
     */
    private final Set<String> attempted = new HashSet<>();
    private final Window samples = new Window();
    private Phase phase = Phase.DISCOVER;
    /**
     * Set by the first observeTick call; changePolicy is refused before then and from any other
     * thread.
     */
    private Thread serverThread;
    private boolean enabled;
    private long ticks;
    /**
     * Tick count at or after which discovery runs; discoveryGap is the back-off added when nothing
     * is eligible.
     */
    private long nextDiscovery = 1L;
    private long discoveryGap = 32L;
    private String candidate;
    /**
     * Samples per arm, chosen in A1 and reused for the later arms and for sizing monitor windows.
     */
    private int windowTarget = BASE_SAMPLES;
    private int monitorWarnings;
    /**
     * Incremented on every receipt write so each outcome gets its own file.
     */
    private int receiptRevision;
    private Window.Result a1, b1, a2, b2;
    private String lastOutcome = "NONE";
    private boolean notifiedNoCandidates;

    public MaintenanceVectorAutomaticTrials(Store store, Scope scope,
                                            MaintenanceVectorPhysicalActivation activation,
                                            Consumer<String> logger) {
        this(store, scope, activation, null, logger);
    }

    public MaintenanceVectorAutomaticTrials(Store store, Scope scope,
                                            MaintenanceVectorPhysicalActivation activation,
                                            MaintenanceMetricFoundry metrics,
                                            Consumer<String> logger) {
        if (store == null || scope == null || activation == null || logger == null) {
            throw new IllegalArgumentException("Missing vector auto trial context");
        }
        this.store = store;
        this.scope = scope;
        this.activation = activation;
        this.metrics = metrics;
        this.logger = logger;
        // Trials start enabled unless this world's disable-policy file exists.
        this.enabled = !store.exists(disabledPath());
    }

    private Path disabledPath() {
        return Path.of("trusted", scope.pack(), scope.world(), "vector-auto-disabled.policy");
    }

    private Path receiptPath(String id, int revision) {
        return Path.of("readable", "performance",
            "vector-auto-" + session + "-" + id + "-revision-" + revision + ".txt");
    }

    public synchronized String status() {
        return "VECTOR_AUTO enabled=" + enabled + " phase=" + phase
            + " current=" + (candidate == null ? "none" : candidate.substring(0, 20))
            + " attempted=" + attempted.size() + " last=" + lastOutcome
            + " scope=exact_world_session authority=EXACT_TRACE_ONLY";
    }

    public synchronized String changePolicy(boolean on) {
        if (serverThread == null || Thread.currentThread() != serverThread) {
            return "VECTOR_AUTO_POLICY_REFUSED_NOT_SERVER_THREAD";
        }
        // The policy file is written or removed before enabled changes, so a storage failure
        // leaves the in-memory state untouched.
        try {
            if (on) Files.deleteIfExists(store.root().resolve(disabledPath()));
            else store.text(disabledPath(), "AO_VECTOR_AUTO_DISABLED_V1\npack="
                + scope.pack() + "\nworld=" + scope.world() + "\n");
        } catch (IOException problem) {
            return "VECTOR_AUTO_POLICY_STORAGE_FAILED";
        }
        this.enabled = on;
        // Disabling stops a running trial and parks in IDLE, where ticks return before discovery
        // because enabled is false; enabling with no candidate schedules discovery for the next
        // tick.
        if (!on) {
            stopCurrent("OPERATOR_DISABLED");
            phase = Phase.IDLE;
        } else if (candidate == null) {
            phase = Phase.DISCOVER;
            nextDiscovery = ticks + 1;
        }
        logger.accept("AO_MINIMAL phase=VECTOR_AUTO_POLICY enabled=" + on + " world_scoped=true");
        return on ? "VECTOR_AUTO_ENABLED_EXACT_IDENTITY_ONLY"
            : "VECTOR_AUTO_DISABLED_FOR_THIS_WORLD";
    }

    public synchronized void cancel(String id) {
        if (candidate != null && candidate.equals(id)) {
            stopCurrent("EXPLICIT_OPERATOR_REVOKE");
            phase = Phase.DISCOVER;
        }
        // The id is barred from future discovery even when it is not the current candidate.
        if (id != null) attempted.add(id);
    }

    public synchronized void observeTick(long eventNanos) {
        if (phase == Phase.CLOSED) return;
        Thread now = Thread.currentThread();
        // The first caller becomes the owner; a later call from another thread stops the trial and
        // disables trials until the policy is re-enabled from the owner thread.
        if (serverThread == null) serverThread = now;
        else if (serverThread != now) {
            logger.accept("AO_MINIMAL phase=VECTOR_AUTO_OWNER_THREAD_DRIFT");
            stopCurrent("OWNER_THREAD_DRIFT");
            phase = Phase.IDLE;
            enabled = false;
            return;
        }
        ticks++;
        // Ticks are still counted while disabled, so discovery scheduling keeps advancing.
        if (!enabled) return;
        if (phase == Phase.DISCOVER || phase == Phase.IDLE) {
            if (ticks >= nextDiscovery) discover();
            return;
        }
        // Non-positive event times are not recorded and count toward no window.
        if (eventNanos <= 0L) return;
        samples.add(eventNanos);
        if (phase == Phase.MONITOR) {
            // Monitor windows are twice the arm target, clamped to 128..512 samples; e.g. a target
            // of 192 gives 384.
            if (samples.count >= Math.min(MAX_WINDOW, Math.max(128, windowTarget * 2))) {
                Window.Result result = samples.result();
                samples.clear();
                if (!activation.automaticResume(candidate)) {
                    finish("PROOF_OR_OWNER_INVALIDATED", false);
                    return;
                }
                // A window is a warning when its median exceeds 1.4 times the larger A median,
                // e.g. A medians of 1000 and 1200 ns give 1680 ns; three consecutive warnings end
                // the trial, and any window that is not a warning resets the count.
                if (a1 != null && a2 != null && result.median() > 0L
                    && result.median() > Math.max(a1.median(), a2.median()) * 1.40) {
                    monitorWarnings++;
                    if (monitorWarnings >= 3) {
                        finish("MONITOR_SUSPECTED_REGRESSION_PROVISIONAL", false);
                        return;
                    }
                } else {
                    monitorWarnings = 0;
                }
            }
            return;
        }
        // After the first 64 A1 samples, jitter is p95/median (1.0 for a zero median): above 2.5
        // the target becomes 384, above 1.5 it becomes 192, otherwise it stays 64 and the window
        // completes at once.
        if (phase == Phase.A1 && samples.count == BASE_SAMPLES && windowTarget == BASE_SAMPLES) {
            Window.Result preliminary = samples.result();
            double jitter = preliminary.median() == 0L ? 1.0
                : preliminary.p95() / (double) preliminary.median();
            windowTarget = jitter > 2.5 ? 384 : jitter > 1.5 ? 192 : BASE_SAMPLES;
        }
        if (samples.count < windowTarget) return;
        Window.Result done = samples.result();
        samples.clear();
        // Metrics for the arm just completed are captured before the switch moves on and markPhase
        // sets a new checkpoint.
        saveMetricArm(phase.name());
        switch (phase) {
            case A1 -> {
                a1 = done;
                // Only this exact activation reply lets B1 start; any other reply ends the trial.
                if (!"VECTOR_PHYSICAL_TRIAL_ACTIVE_PROVISIONAL_NO_CAUSAL_PROOF"
                    .equals(activation.activateAutomaticExactIdentity(candidate))) {
                    finish("AUTO_ADMISSION_REFUSED", false);
                    return;
                }
                phase = Phase.B1;
                markPhase("B1");
            }
            case B1 -> {
                b1 = done;
                // B1 must have witnessed a real call to the candidate before it is paused for A2.
                if (!activation.automaticWitnessed(candidate)) {
                    finish("NO_REAL_METHOD_CALL_WITNESSED", false);
                    return;
                }
                if (!activation.automaticPause(candidate)) { finish("PAUSE_FAILED", false); return; }
                phase = Phase.A2;
                markPhase("A2");
            }
            case A2 -> {
                a2 = done;
                if (!activation.automaticResume(candidate)) { finish("RESUME_FAILED", false); return; }
                phase = Phase.B2;
                markPhase("B2");
            }
            case B2 -> {
                b2 = done;
                evaluate();
            }
            default -> { }
        }
    }

    private void discover() {
        // Takes the first eligible id not yet attempted, resets all per-trial state and starts A1
        // with a fresh metric checkpoint.
        for (String id : activation.automaticEligibleIds()) {
            if (attempted.contains(id)) continue;
            attempted.add(id);
            candidate = id;
            samples.clear();
            a1 = b1 = a2 = b2 = null;
            metricArms.clear();
            currentMetricMark = null;
            monitorWarnings = 0;
            windowTarget = BASE_SAMPLES; phase = Phase.A1;
            if (metrics != null) currentMetricMark = metrics.checkpoint();
            logger.accept("AO_MINIMAL phase=VECTOR_AUTO_DISCOVERED id=" + id.substring(0, 20)
                + " scope=exact_world_session grant=NONE proof=BOOT_EXACT_ALGEBRAIC_TRACE");
            return;
        }
        // The waiting message is logged once per instance.
        if (!notifiedNoCandidates) {
            notifiedNoCandidates = true;
            logger.accept("AO_MINIMAL phase=VECTOR_AUTO_WAITING_FOR_PROVED_BOOT_BRANCH "
                + "reason=NO_ELIGIBLE_CURRENT_WORLD_CANDIDATE");
        }
        // No candidate: retry later, doubling the gap up to 512 ticks.
        phase = Phase.DISCOVER;
        // finish later resets nextDiscovery to the next tick but leaves the grown gap as it is.
        nextDiscovery = ticks + discoveryGap;
        discoveryGap = Math.min(512L, discoveryGap * 2L);
    }

    private void saveMetricArm(String name) {
        // Clearing the mark afterwards turns a second call for the same arm into a no-op; MONITOR
        // sets no mark, so nothing further is recorded after B2.
        if (metrics == null || currentMetricMark == null) return;
        MaintenanceMetricFoundry.WindowReport window = metrics.since(currentMetricMark);
        metricArms.put(name, window);
        if (window.hasIncompleteEvidence()) {
            logger.accept("AO_MINIMAL phase=VECTOR_AUTO_METRIC_CONTINUATION arm=" + name
                + " result=" + window.status() + " next=" + window.nextAction()
                + " recovered=" + window.hasRecoverableEvidence());
        }
        currentMetricMark = null;
    }

    private void markPhase(String name) {
        if (metrics != null) currentMetricMark = metrics.checkpoint();
        logger.accept("AO_MINIMAL phase=VECTOR_AUTO_WINDOW id=" + candidate.substring(0, 20)
            + " arm=" + name + " samples_target=" + windowTarget
            + " observational=true");
    }

    private void evaluate() {
        if (!activation.automaticWitnessed(candidate) || a1 == null || b1 == null
            || a2 == null || b2 == null) { finish("MISSING_WITNESSES", false); return; }
        // The baseline pairs the faster A median with the slower A p95.
        long baselineMed = Math.min(a1.median(), a2.median());
        long baselineP95 = Math.max(a1.p95(), a2.p95());
        if (baselineMed <= 0L || baselineP95 <= 0L) {
            finish("NO_MEANINGFUL_TICK_SAMPLES", false); return;
        }
        // Example: A medians of 1000 and 1100 give a baseline of 1000, so both B medians must be
        // under 920 and both B p95 values under 1.10 times the larger A p95; a regression needs
        // both B medians above 1180 and is checked first.
        boolean bothBetter = b1.median() < baselineMed * 0.92
            && b2.median() < baselineMed * 0.92
            && b1.p95() < baselineP95 * 1.10
            && b2.p95() < baselineP95 * 1.10;
        boolean clearRegression = b1.median() > baselineMed * 1.18
            && b2.median() > baselineMed * 1.18;
        if (clearRegression) { finish("OBSERVED_EVENT_REGRESSION_NOT_CAUSAL", false); return; }
        if (!bothBetter) { finish("A_B_A_B_INCONCLUSIVE_NO_PROMOTION", false); return; }
        lastOutcome = "PROVISIONAL_EVENT_SIGNAL_NOT_CAUSAL";
        // The candidate stays active after a provisional result; only monitoring, an operator
        // action or close stops it.
        persist(lastOutcome);
        phase = Phase.MONITOR;
        samples.clear();
        logger.accept("AO_MINIMAL phase=VECTOR_AUTO_PROVISIONAL id=" + candidate.substring(0, 20)
            + " outcome=" + lastOutcome + " authority=EXACT_TRACE_ONLY"
            + " FPS=NOT_MEASURED");
    }

    private void finish(String outcome, boolean keepActive) {
        lastOutcome = outcome;
        // The partial arm is saved and the receipt written while candidate is still set, because
        // persist does nothing once it is null.
        saveMetricArm(phase.name());
        persist(outcome);
        if (!keepActive && candidate != null) activation.automaticStop(candidate, outcome);
        logger.accept("AO_MINIMAL phase=VECTOR_AUTO_FINISHED outcome=" + outcome
            + " candidate=" + (candidate == null ? "none" : candidate.substring(0, 20))
            + " causal_gain=UNPROVEN");
        candidate = null;
        samples.clear();
        metricArms.clear();
        currentMetricMark = null;
        phase = Phase.DISCOVER;
        nextDiscovery = ticks + 1;
    }

    /**
     * Unlike finish, leaves the phase for the caller to set and does not schedule discovery.
     */
    private void stopCurrent(String reason) {
        if (candidate == null) return;
        saveMetricArm(phase.name());
        persist(reason);
        activation.automaticStop(candidate, reason);
        candidate = null;
        samples.clear();
        metricArms.clear();
        currentMetricMark = null;
        lastOutcome = reason;
    }

    /**
     * Each call writes a new receipt with the fixed trial description, every arm result present so
     * far and each saved metric report.
     */
    private void persist(String outcome) {
        if (candidate == null) return;
        StringBuilder b = new StringBuilder("AO_VECTOR_AUTO_TRIAL_V1\npack=")
            .append(scope.pack()).append("\nworld=").append(scope.world())
            .append("\nsession=").append(session).append("\nid=").append(candidate)
            .append("\noutcome=").append(outcome)
            .append("\nproof=EXACT_ALGEBRAIC_TRACE_RECHECKED_IN_CURRENT_WORLD")
            .append("\nauthority=AUTOMATIC_TRIAL_ONLY_NO_TRUSTED_GRANT")
            .append("\ncomparison=OBSERVATIONAL_A_B_A_B_NOT_CAUSAL")
            .append("\nmetric_evidence_policy=KEEP_PARTIAL_PER_SCOPE_AND_SEGMENT_REMEASURE_AS_NEEDED")
            .append("\nfull_MSPT=NOT_MEASURED\ncausal_gameplay_gain=UNPROVEN\n")
            .append("render_metric=").append(metrics == null ? "NOT_INSTRUMENTED"
                : "OBSERVED_IF_RENDER_TICK_ACTIVE_NOT_GPU_PRESENTATION").append('\n');
        add(b, "A1", a1); add(b, "B1", b1); add(b, "A2", a2); add(b, "B2", b2);
        for (Map.Entry<String, MaintenanceMetricFoundry.WindowReport> entry : metricArms.entrySet()) {
            b.append(entry.getValue().readable(entry.getKey()));
        }
        try {
            // The revision advances even when the write fails; the failure is logged rather than
            // thrown, so the trial carries on.
            store.text(receiptPath(candidate, ++receiptRevision), b.toString());
        } catch (IOException problem) {
            logger.accept("AO_MINIMAL phase=VECTOR_AUTO_RECEIPT_WRITE_FAILED type="
                + problem.getClass().getSimpleName());
        }
    }

    private static void add(StringBuilder b, String label, Window.Result w) {
        if (w == null) return;
        b.append(label).append("_samples=").append(w.count())
            .append("\n").append(label).append("_event_median_ns=").append(w.median())
            .append("\n").append(label).append("_event_p95_ns=").append(w.p95())
            .append('\n');
    }

    public synchronized void close() {
        // CLOSED is final: observeTick and close both return immediately afterwards.
        if (phase == Phase.CLOSED) return;
        stopCurrent("WORLD_STOPPED"); phase = Phase.CLOSED;
    }

    private static final class Window {
        private final long[] data = new long[MAX_WINDOW];
        private int count;
        /**
         * Samples beyond the buffer are ignored, not wrapped.
         */
        void add(long value) { if (count < data.length) data[count++] = value; }
        void clear() { count = 0; }
        Result result() {
            if (count == 0) return new Result(0, 0L, 0L);
            long[] copy = Arrays.copyOf(data, count);
            Arrays.sort(copy);
            // Takes the lower median and a floor-index p95 from the sorted copy; e.g. 64 samples
            // use indices 31 and 59. An empty window yields zeros, which evaluate treats as no
            // meaningful samples.
            int p95 = (int) Math.floor((count - 1) * 0.95);
            return new Result(count, copy[(count - 1) / 2], copy[p95]);
        }
        record Result(int count, long median, long p95) { }
    }
}
