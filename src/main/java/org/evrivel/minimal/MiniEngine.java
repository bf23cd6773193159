/*
 * Runs a per-world session that moves candidate plans through a staged lifecycle (discovered,
 * experiment passed, trusted, installed, executed) and runs the installed units from the server
 * tick. The public commands and onTick share the plan, stage, image and unit maps under this
 * instance's monitor. The tick path measures its own lock wait and cost and feeds them to
 * maintenance, self-lag and metric signals, then hands slower work to single-thread daemon
 * executors, gated by AtomicBoolean flags and adaptive tick spacing. A one-shot automatic cycle
 * admits candidates off the tick and checks state again under the lock before committing. close()
 * sets the closed flag, stops the workers in a fixed order, rolls back activations and queues the
 * final reports on the writer before draining it.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * One instance serves one pack and world scope; close() is the only teardown path for its
 * executors and activations.
 */
public final class MiniEngine implements AutoCloseable {
    /**
     * The manual commands advance a candidate in declaration order; revoke resets it to
     * DISCOVERED, and a failed execution drops it back to TRUSTED.
     */
    public enum State { DISCOVERED, EXPERIMENT_OK, TRUSTED, INSTALLED, EXECUTED }

    private final Store store;
    private final Scope scope;
    private final Set<String> mods;
    /**
     * Keyed by candidate id; entries are added in the constructor and in investigateMod and are
     * not removed anywhere in this class.
     */
    private final Map<String, Candidate> plans = new HashMap<>();
    /**
     * Gets an entry every time plans does, so a known id has a non-null stage.
     */
    private final Map<String, State> stages = new HashMap<>();
    /**
     * Kept for the session only and not cleared by any method here; a revoked id is refused by
     * experiment, trusted, install and automatic admission.
     */
    private final Set<String> revoked = new HashSet<>();
    /**
     * Units run on ticks where maintenance allows optional work; an entry leaves on execution
     * failure or revoke, and the map is cleared at close.
     */
    private final Map<String, ExecutableUnit> installed = new HashMap<>();
    /**
     * Filled by experiment or a committed automatic admission; install refuses an id with no image
     * here, so each session must experiment again.
     */
    private final Map<String, UnitFactory.Image> images = new HashMap<>();
    private final Map<String, Long> executionCounts = new HashMap<>();
    private final Trust trust;
    private final PhysicalMathController physicalMath;
    private final AdaptiveMaintenance maintenance;
    private final MaintenanceDynamicActivation dynamicActivation;
    private final ExecutorService writer;
    private final ExecutorService researchWorker;
    private final ExecutorService repairWorker;
    private final MaintenanceAutonomousSupervisor repairSupervisor;
    private final ExecutorService automaticWorker;
    private final MaintenanceTypedIdentityActivation typedIdentityActivation;
    private final MaintenanceMetricFoundry metricFoundry;
    private final MaintenanceMetricFoundry.Signal renderIntervalSignal;
    private final MaintenanceMetricFoundry.Signal serverEventSignal;
    private final MaintenanceMetricFoundry.Signal aoHookSignal;
    private final ExecutorService metricWorker;
    /**
     * Set while a metric pass is queued or running, so at most one is in flight; nextMetricTick
     * starts at 400, and the spacing adapts between 240 and 6400 ticks.
     */
    private final AtomicBoolean metricScheduled = new AtomicBoolean();
    private volatile long nextMetricTick = 400L, metricSpacingTicks = 400L;
    /**
     * Same single-flight guard for typed trials; the first is due at tick 80, and the spacing
     * adapts between 80 and 3200 ticks.
     */
    private final AtomicBoolean typedScheduled = new AtomicBoolean();
    private volatile long nextTypedTick = 80L, typedSpacing = 160L;
    private final MaintenanceVectorPhysicalActivation vectorActivation;
    private final MaintenanceVectorAutomaticTrials automaticVectors;
    private final MaintenanceSessionJournal journal;
    private final SelfLagInvestigation selfLag = new SelfLagInvestigation();
    private final MaintenanceRuntimeProfile performanceProfile = new MaintenanceRuntimeProfile();
    private final String performanceSession = UUID.randomUUID().toString();
    private final MaintenanceLegacyLearningCompactor cleanup;
    private final ExecutorService cleanupWorker;
    /**
     * Shared by scheduleCleanupIfDue and requestCleanupOnStorageMilestone, so at most one
     * cleanup-worker task exists at a time.
     */
    private final AtomicBoolean cleanupScheduled = new AtomicBoolean();
    /**
     * Long.MAX_VALUE in nextCleanupTick marks an exhausted archive and stops tick-driven
     * compaction until a rescan reopens it.
     */
    private volatile long nextCleanupTick = 80L, cleanupSpacingTicks = 40L;
    private volatile boolean autoSubmitted;
    private volatile boolean autoCompleted;
    private final Consumer<String> logger;
    /**
     * Volatile because the worker threads and exploreArchiveCapabilities read it without holding
     * the monitor.
     */
    private volatile boolean closed;
    private volatile boolean maintenanceSubmitted;
    private final AtomicBoolean reviewScheduled = new AtomicBoolean();
    /**
     * Duration of the previous unit batch, given to maintenance.shouldRun; it stays 0 until the
     * first batch runs and is at least 1 afterwards.
     */
    private long lastSelfWorkNanos;
    /**
     * tick and observedTicks are incremented together under the lock; schedulers copy tick inside
     * a synchronized block before comparing it.
     */
    private long tick;
    private long observedTicks;
    /**
     * Holds the durations of the first 48 observed ticks, reported once when the buffer fills.
     */
    private final long[] earlyTickSamples = new long[48];
    private int earlySampleCount;
    private boolean reportedEarlyTicks;
    /**
     * Raised to 1 by the first discover call, which makes discover a one-shot.
     */
    private int recordedMilestones;

    /**
     * Uses a PhysicalMathController that logs through the same logger.
     */
    public MiniEngine(Path configRoot, Scope scope, Set<String> mods, Consumer<String> logger) throws IOException {
        this(configRoot, scope, mods, logger, new PhysicalMathController(logger));
    }

    public MiniEngine(Path configRoot, Scope scope, Set<String> mods, Consumer<String> logger, PhysicalMathController physicalMath) throws IOException {
        this.store = new Store(configRoot);
        this.scope = scope;
        // Set.copyOf takes a snapshot, so later changes to the caller's set are not seen, and it
        // throws on null elements.
        this.mods = Set.copyOf(mods);
        this.metricFoundry = new MaintenanceMetricFoundry(store, scope);
        // These three signals are fed by onRenderFrame (frame timestamps) and onTick (event span
        // and own hook cost).
        this.renderIntervalSignal = metricFoundry.registerSignal("client.render.interval.ns", MaintenanceMetricFoundry.Role.INTERVAL, "forge_render_tick_end_monotonic_clock");
        this.serverEventSignal = metricFoundry.registerSignal("server.event.span.ns", MaintenanceMetricFoundry.Role.DURATION, "forge_server_tick_event_start_end");
        this.aoHookSignal = metricFoundry.registerSignal("ao.server.hook.ns", MaintenanceMetricFoundry.Role.COST, "mini_engine_server_tick_own_work");
        this.logger = logger;
        this.trust = new Trust(store);
        this.maintenance = new AdaptiveMaintenance(store, scope, logger);
        this.dynamicActivation = new MaintenanceDynamicActivation(store, scope, MiniEngine.class.getClassLoader(), logger);
        this.typedIdentityActivation = new MaintenanceTypedIdentityActivation(store, scope, MiniEngine.class.getClassLoader(), logger, metricFoundry);
        this.vectorActivation = new MaintenanceVectorPhysicalActivation(store, scope, MiniEngine.class.getClassLoader(), logger);
        this.automaticVectors = new MaintenanceVectorAutomaticTrials(store, scope, vectorActivation, metricFoundry, logger);
        this.physicalMath = Objects.requireNonNull(physicalMath);
        this.journal = new MaintenanceSessionJournal(store, scope, logger);
        // Every executor here uses daemon threads, so none of them keeps the JVM alive at exit.
        ThreadFactory factory = task -> { Thread t = new Thread(task, "ao-minimal-artifact-writer"); t.setDaemon(true); return t; };
        this.writer = Executors.newSingleThreadExecutor(factory);
        // This single thread runs the capture research and then the archive survey in submission
        // order, at minimum priority.
        this.researchWorker = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "ao-minimal-capability-research"); thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY); return thread; });
        this.automaticWorker = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "ao-minimal-automatic-installer"); t.setDaemon(true); return t; });
        this.repairWorker = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "ao-minimal-repair-recovery"); thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY); return thread; });
        this.repairSupervisor = new MaintenanceAutonomousSupervisor(store, scope, logger, repairWorker);
        this.metricWorker = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task, "ao-minimal-metric-foundry"); thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY); return thread; });
        this.cleanup = new MaintenanceLegacyLearningCompactor(store, scope);
        this.cleanupWorker = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "ao-minimal-learning-compactor"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t; });
        // A candidate is kept when it has no mod requirement or the required mod is present; an
        // empty requirement admits it in any pack.
        for (Candidate c : Candidate.initialPlans()) {
            if (c.modRequirement().isEmpty() || mods.contains(c.modRequirement())) {
                plans.put(c.id(), c);
                stages.put(c.id(), State.DISCOVERED);
            }
        }
        // substring(0, 12) requires pack and world strings of at least 12 characters, or a
        // StringIndexOutOfBoundsException ends construction.
        logger.accept("AO_MINIMAL phase=DISCOVERED plans=" + plans.size() + " pack=" + scope.pack().substring(0, 12) + " world=" + scope.world().substring(0, 12));
        // Queued first on the single-thread automatic worker, so it completes before the automatic
        // cycle that onTickLocked submits on the second observed tick.
        automaticWorker.submit(dynamicActivation::activateVerifiedPrearms);
        // safely turns an IOException from the witness write into a STORAGE_FAILED log line
        // instead of a lost future failure.
        writer.submit(() -> safely(() -> MaintenancePredefinitionWitnessSource.retain(store, scope, MaintenancePredefinitionWitnessSource.collect(MiniEngine.class.getClassLoader()), logger)));
        researchWorker.submit(() -> safely(() -> {
            // Retain the captured images and the scout result before any research on them.
            MaintenancePredefinitionWitnessSource.Acquisition captures = MaintenancePredefinitionWitnessSource.acquire(MiniEngine.class.getClassLoader());
            MaintenancePredefinitionWitnessSource.retainImages(store, scope, captures, logger);
            MaintenancePredefinitionWitnessSource.retainScout(store, scope, MiniEngine.class.getClassLoader(), logger);
            // Runtime topology inspection is best-effort; a failure is only logged.
            try {
                MaintenanceReflectiveCoverage reflection = new MaintenanceReflectiveCoverage(store, scope, "world-runtime-component-topology");
                // Passes this engine to the topology observer; only the INCONCLUSIVE log line
                // below results from a failure, and capture research continues.
                MaintenanceReflectiveCoverage.Coverage coverage = reflection.observeRuntimeGraph(this).inspect();
                String receipt = reflection.retain(coverage);
                logger.accept("AO_MINIMAL phase=RUNTIME_SELF_REFLECTION_TOPOLOGY components=" + coverage.discovered().size() + " unanswered=" + coverage.questions().size() + " evidence=" + receipt + " authority=NONE");
            } catch (IOException | RuntimeException inspectionPending) {
                logger.accept("AO_MINIMAL phase=RUNTIME_SELF_REFLECTION_INCONCLUSIVE reason=" + inspectionPending.getClass().getSimpleName() + " authority=NONE");
            }
            MaintenanceTransformResearch engineering = new MaintenanceTransformResearch(store, scope, logger);
            MaintenanceObservedToolProgression learned = new MaintenanceObservedToolProgression(store, scope, logger);
            // The two research helpers are built once and reused for every capture in the
            // acquisition.
            for (MaintenancePredefinitionWitnessSource.Captured capture : captures.captured()) {
                // Observation and prearm research fail independently for each capture.
                try { learned.onBootCapture(capture, 20_000_000L); } catch (IOException | RuntimeException observationFailure) {
logger.accept("AO_MINIMAL phase=OBSERVATION_TOOL_RECHECK_PENDING reason=" + observationFailure.getClass().getSimpleName()); }
                try { engineering.derivePrearmFromCallback(capture); } catch (IOException | RuntimeException researchFailure) {
logger.accept("AO_MINIMAL phase=DYNAMIC_PREARM_RESEARCH_PENDING reason=" + researchFailure.getClass().getSimpleName()); }
            }
        }));
        // Survey the game directory's archives in the background.
        researchWorker.submit(() -> safely(() -> exploreArchiveCapabilities(configRoot.toAbsolutePath().normalize().getParent().getParent())));
    }

    /**
     * Repeats survey passes until close, an interrupt, or a result that is not a passive partial
     * cursor, then returns. Between passes it parks for eight times the pass duration, kept
     * between 20 ms and 750 ms.
     */
    private void exploreArchiveCapabilities(Path game) throws IOException {
        MaintenanceArchiveClassSurvey scout = new MaintenanceArchiveClassSurvey(store, scope, game, logger);
        // shutdownNow on the research worker sets the interrupt flag checked here, and parkNanos
        // also returns on interrupt.
        while (!closed && !Thread.currentThread().isInterrupted()) {
            long started = System.nanoTime();
            MaintenanceArchiveClassSurvey.Result observation = scout.investigate(150_000_000L);
            // Stops when targets are left for the next boot or the status differs from the passive
            // partial-cursor status; only that status keeps the loop going.
            if (observation.targetsForNextBoot() > 0 || !observation.status().equals("PARTIAL_CURSOR_SAVED_NEXT_BOOT_PASSIVE")) return;
            long work = Math.max(1L, System.nanoTime() - started);
            // Example: a 10 ms pass parks 80 ms, a 1 ms pass parks the 20 ms floor, and a 200 ms
            // pass parks the 750 ms cap.
            LockSupport.parkNanos(Math.max(20_000_000L, Math.min(750_000_000L, work * 8L)));
        }
    }

    /**
     * Returns an immutable id-sorted snapshot, so callers such as automaticCycle iterate without
     * holding the lock.
     */
    public synchronized List<Candidate> candidates() { return List.copyOf(plans.values().stream().sorted(Comparator.comparing(Candidate::id)).toList()); }
    /**
     * Returns null for an id that is not in plans.
     */
    public synchronized State state(String id) { return stages.get(id); }
    public synchronized long executions(String id) { return executionCounts.getOrDefault(id, 0L); }
    public boolean maintenanceInstalled() { return maintenance.installed(); }
    /**
     * Reads the session counters under the lock; the same 12-character substring rule applies to
     * pack and world.
     */
    public synchronized String status() {
        return "tick=" + tick + " observed=" + observedTicks + " candidates=" + plans.size() + " installed=" + installed.size() + " physicalOptimizerActive=" + physicalMath.active() + " internalRepair=" + repairSupervisor.summary() + " maintenanceInstalled=" + maintenance.installed() + " maintenanceInterval=" + maintenance.interval() + " maintenanceGenerations=" + maintenance.generations() + " autoSubmitted=" + autoSubmitted + " autoCompleted=" + autoCompleted + " pack=" + scope.pack().substring(0, 12) + " world=" + scope.world().substring(0, 12) + " " + selfLag.summary();
    }

    /**
     * Runs once, after the first observed tick, and queues one plan file per candidate on the
     * writer. onTickLocked calls it on tick 1 while holding the lock; the monitor is reentrant.
     */
    public synchronized void discover() {
        if (closed || observedTicks == 0L || recordedMilestones > 0) return;
        recordedMilestones++;
        for (Candidate c : plans.values()) {
            // Plan files go under generated/<subdirectory>/<id>.plan relative to the store.
            Path plan = Path.of("generated", c.subdirectory(), c.id() + ".plan");
            String content = "AO_MINIMAL_PLAN_V1\nid=" + c.id() + "\nkind=" + c.kind() + "\noperation=" + c.operation() + "\nmod=" + c.modRequirement() + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n";
            // Written asynchronously, so the command returns before the files exist.
            writer.submit(() -> safely(() -> store.text(plan, content)));
        }
        logger.accept("AO_MINIMAL phase=RESEARCH_COMPLETE plans=" + plans.size() + " tick=" + tick);
    }

    /**
     * Registers a SPECIALIST candidate for an installed mod, with its id taken from the first 16
     * hex characters of the SHA-256 of the mod id. Repeated calls for the same mod find the
     * existing plan, write nothing and still log and report success.
     */
    public synchronized String investigateMod(String modId) {
        if (closed) return "Session closed";
        if (observedTicks == 0L) return "Wait for a real server tick";
        if (!mods.contains(modId)) return "Mod is not installed in this environment: " + modId;
        String id = "specialist-" + Digests.sha256(modId).substring(0, 16);
        if (!plans.containsKey(id)) {
            Candidate candidate = new Candidate(id, Candidate.Kind.SPECIALIST, "read_mod_presence", modId);
            plans.put(id, candidate);
            stages.put(id, State.DISCOVERED);
            String content = "AO_MINIMAL_PLAN_V1\nid=" + id + "\nkind=SPECIALIST\noperation=read_mod_presence\nmod=" + modId + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n";
            writer.submit(() -> safely(() -> store.text(Path.of("generated", candidate.subdirectory(), candidate.id() + ".plan"), content)));
        }
        logger.accept("AO_MINIMAL phase=INVESTIGATED mod=" + modId + " candidate=" + id);
        return "Discovered " + id + " for installed mod " + modId;
    }

    /**
     * Builds and defines the candidate's image as a check and keeps it for install. need() throws
     * IllegalArgumentException for an unknown id before the closed check.
     */
    public synchronized String experiment(String id) {
        Candidate c = need(id);
        if (closed) return "Session closed";
        if (revoked.contains(id)) return "Revoked in this session: " + id;
        if (observedTicks == 0L) return "Wait for a real server tick";
        try {
            // Only RuntimeException is caught, so a build or define failure becomes an
            // EXPERIMENT_FAILED reply naming the exception class.
            UnitFactory.Image image = UnitFactory.build(c);
            UnitFactory.define(image);
            // The log2 candidate also needs the physical math experiment to pass; when it fails,
            // no image or stage change is kept.
            if ("optimization-mth-log2".equals(id) && !physicalMath.experiment()) {
                return "EXPERIMENT_FAILED: physical_asm_patch_not_present_or_unsupported";
            }
            images.put(id, image);
            stages.put(id, State.EXPERIMENT_OK);
            logger.accept("AO_MINIMAL phase=EXPERIMENT_OK id=" + id + " image=" + image.hash().substring(0, 12));
            // The stage change stays in memory; trust is not persisted until trusted() is called.
            return "EXPERIMENT_OK for " + id + " (bytecode verified; no intervention yet)";
        } catch (RuntimeException failure) { return "EXPERIMENT_FAILED: " + failure.getClass().getSimpleName(); }
    }

    /**
     * Persists a trust grant for this scope and candidate; a candidate already TRUSTED may be
     * granted again.
     */
    public synchronized String trusted(String id) {
        Candidate c = need(id);
        if (closed) return "Session closed";
        if (revoked.contains(id)) return "Revoked in this session: " + id;
        // Refuses DISCOVERED, INSTALLED and EXECUTED candidates.
        if (stages.get(id) != State.EXPERIMENT_OK && stages.get(id) != State.TRUSTED) return "Run /ao experiment " + id + " first";
        try { trust.grant(scope, c); stages.put(id, State.TRUSTED); logger.accept("AO_MINIMAL phase=TRUSTED id=" + id + " scope=" + scope.pack().substring(0, 12) + ":" + scope.world().substring(0, 12)); return "TRUSTED exact world and modpack: " + id; }
        catch (IOException e) { return "TRUSTED_STORAGE_FAILED: " + e.getClass().getSimpleName(); }
    }

    /**
     * Checks run in order: known id, open session, not revoked, trust authorized, not yet
     * installed, image present. The class bytes and receipt are written before the unit is
     * registered, so a failure part-way leaves the installed map untouched.
     */
    public synchronized String install(String id) {
        Candidate c = need(id);
        if (closed) return "Session closed";
        if (revoked.contains(id)) return "Revoked in this session: " + id;
        if (!trust.authorized(scope, c)) return "Not TRUSTED for current world and pack";
        if (stages.get(id) == State.INSTALLED || stages.get(id) == State.EXECUTED) return "Already installed: " + id;
        UnitFactory.Image image = images.get(id);
        // A TRUSTED stage restored from an earlier session still needs an experiment here, because
        // images is not persisted.
        if (image == null) return "Experiment not completed in this session";
        try {
            store.write(Path.of("generated", c.subdirectory(), id + ".class"), image.bytes());
            // Defines the image again; the unit returned here is the one that runs, and the
            // experiment's define result was discarded.
            ExecutableUnit unit = UnitFactory.define(image);
            // For log2 the physical activation must succeed; a false result returns before the
            // receipt or registration.
            if ("optimization-mth-log2".equals(id) && !physicalMath.activate()) {
                return "INSTALL_FAILED: physical_math_experiment_or_activation";
            }
            store.text(Path.of("readable", "installed-" + id + ".txt"), "status=CLASS_DEFINED_NOT_YET_EXECUTED\nkind=" + c.kind() + "\nclass=" + image.binaryName() + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n");
            if ("optimization-mth-log2".equals(id)) {
                store.text(Path.of("readable", "optimization-mth-log2.txt"), "status=PHYSICALLY_EXECUTED\nrecipe=MTH_LOG2_GUARDED_INTRINSIC_V1\nrollback=runtime_disable\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n");
            }
            // Registration comes last, so onTickLocked can only run units whose class file and
            // receipt were written.
            installed.put(id, unit); stages.put(id, State.INSTALLED);
            logger.accept("AO_MINIMAL phase=JVM_CLASS_DEFINED id=" + id + " class=" + image.binaryName());
            return "INSTALLED JVM class " + image.binaryName() + "; awaiting tick witness";
        } catch (IOException | RuntimeException failure) {
            // Any exception rolls back the log2 physical activation and removes the installed
            // receipt, so no half-installed state stays visible.
            if ("optimization-mth-log2".equals(id)) physicalMath.rollback();
            installed.remove(id);
            try { Files.deleteIfExists(store.root().resolve("readable/installed-" + id + ".txt")); } catch (IOException ignored) {}
            return "INSTALL_FAILED: " + failure.getClass().getSimpleName();
        }
    }

    /**
     * Revokes the persisted trust first; if that fails, the in-memory session state is left as it
     * was.
     */
    public synchronized String revoke(String id) {
        Candidate c = need(id);
        try { trust.revoke(scope, c); } catch (IOException e) { return "REVOKE_FAILED: " + e.getClass().getSimpleName(); }
        // After this point the id is blocked for the rest of the session, even though its stage
        // returns to DISCOVERED.
        revoked.add(id);
        if ("optimization-mth-log2".equals(id)) {
            physicalMath.rollback();
            // Revoking the log2 candidate also rolls back maintenance, with the reason recorded.
            maintenance.rollback("physical_optimizer_revoked");
        }
        // The loaded class cannot be unloaded, so removing the unit from installed is what stops
        // execution.
        installed.remove(id); images.remove(id); executionCounts.remove(id); stages.put(id, State.DISCOVERED);
        return "Revoked and stopped unit " + id + "; previous class stays loaded but cannot run";
    }

    /**
     * The vector commands delegate without taking this engine's lock.
     */
    public String vectorList() { return vectorActivation.list(); }
    public String vectorTrust(String id) { return vectorActivation.trustedByOperator(id); }
    public String vectorActivate(String id) { return vectorActivation.activate(id); }
    /**
     * Cancels any automatic trial for the id before revoking it.
     */
    public String vectorRevoke(String id) { automaticVectors.cancel(id); return vectorActivation.revoke(id); }
    public String vectorAutoStatus() { return automaticVectors.status(); }
    public String vectorAutoEnable(boolean enabled) { return automaticVectors.changePolicy(enabled); }

    /**
     * Frame timestamps feed the render-interval signal; calls after close are ignored.
     */
    public void onRenderFrame(long monotonicNanos) { if (!closed) renderIntervalSignal.frame(monotonicNanos); }

    /**
     * Enters the monitor, runs the locked tick work and records timings in finally even if that
     * work throws. Slower follow-up work is scheduled after the lock is released.
     */
    public void onTick(long tickNanos) {
        vectorActivation.observeServerThread();
        long lockRequestNanos = System.nanoTime();
        SelfLagInvestigation.Review incident = null;
        synchronized (this) {
            // Lock wait is the time between requesting the monitor and entering it, which shows
            // contention from command threads.
            long lockWaitNanos = Math.max(0L, System.nanoTime() - lockRequestNanos);
            long aoTickStart = System.nanoTime();
            try { onTickLocked(tickNanos); }
            finally {
                long measuredHook = Math.max(0L, System.nanoTime() - aoTickStart);
                maintenance.recordHook(measuredHook, lockWaitNanos, tickNanos);
                // Measured again so that fullHook also includes maintenance.recordHook's own cost,
                // which measuredHook leaves out.
                long fullHook = Math.max(0L, System.nanoTime() - aoTickStart);
                incident = selfLag.observe(tickNanos, fullHook, lockWaitNanos);
                performanceProfile.record(physicalMath.active(), tickNanos, fullHook, lockWaitNanos);
                serverEventSignal.record(tickNanos);
                aoHookSignal.record(fullHook);
            }
        }
        // A returned review is handed off after the lock is released, so report writing does not
        // run under the monitor.
        if (incident != null) {
            // incident is assigned inside finally and is not effectively final, so a final copy is
            // needed for the lambda.
            SelfLagInvestigation.Review review = incident;
            automaticWorker.submit(() -> investigateSelfLag(review));
        }
        // These calls run outside the lock, so command threads are not blocked by them.
        if (vectorActivation.needsWitness()) vectorActivation.pollPhysicalWitness();
        automaticVectors.observeTick(tickNanos);
        scheduleReviewIfDue();
        scheduleCleanupIfDue(tickNanos);
        scheduleMetricResearchIfDue();
        scheduleTypedTrialIfDue();
    }

    /**
     * Queues at most one typed-identity trial when the tick reaches nextTypedTick. A pass slower
     * than 25 ms doubles the spacing up to 3200; otherwise it shrinks by an eighth, down to 80.
     */
    private void scheduleTypedTrialIfDue() {
        long when; synchronized (this) { when = this.tick; }
        // The compareAndSet claims the single slot; a tick that loses the race skips scheduling.
        if (closed || when < nextTypedTick || !typedScheduled.compareAndSet(false, true)) return;
        automaticWorker.submit(() -> {
            long started = System.nanoTime();
            try { typedIdentityActivation.progress(); }
            finally {
                long spent = System.nanoTime() - started;
                // Example: from 160, a fast pass gives 140 and a slow one 320.
                typedSpacing = spent > 25_000_000L ? Math.min(3_200L, typedSpacing * 2L) : Math.max(80L, typedSpacing * 7L / 8L);
                // The next due tick counts from the tick at scheduling time, not from when the
                // pass finished.
                nextTypedTick = MaintenanceEvidenceMath.saturatedAdd(when, typedSpacing);
                // The flag is cleared after the new due tick is stored, so the next scheduler sees
                // the updated value.
                typedScheduled.set(false);
            }
        });
    }

    /**
     * Queues at most one metric pass on its own worker when the tick reaches nextMetricTick, then
     * writes the readable report and any repair needs.
     */
    private void scheduleMetricResearchIfDue() {
        long currentTick; synchronized (this) { currentTick = tick; }
        if (closed || currentTick < nextMetricTick || !metricScheduled.compareAndSet(false, true)) return;
        // Metrics run on their own worker so slower maintenance on the automatic worker does not delay them.
        metricWorker.submit(() -> {
            long started = System.nanoTime();
            try {
                MaintenanceMetricFoundry.Report report = metricFoundry.synthesizeAndMeasure();
                store.text(Path.of("readable", "performance", "self-generated-metrics-latest.txt"), report.readable());
                // Receipt reconciliation is requested after each successful report write; a failed
                // write skips it.
                repairSupervisor.requestReceiptReconciliation();
                String failures = String.join("\n", report.repairRequests());
                // The repair-needs file is written only when the report has at least one repair
                // request.
                if (!failures.isBlank()) {
                    store.text(Path.of("readable", "maintenance", "metrics", "repair-needs-latest.txt"), "AO_METRIC_REPAIR_NEEDS_V1\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n" + failures + "\n");
                }
                logger.accept("AO_MINIMAL phase=METRIC_FOUNDRY_OBSERVED metrics=" + report.metrics().size() + " repair_requests=" + report.repairRequests().size() + " interpretation=OBSERVED_NOT_CAUSAL");
            } catch (IOException | RuntimeException fault) {
                logger.accept("AO_MINIMAL phase=METRIC_FOUNDRY_REPAIR_PENDING reason=" + fault.getClass().getSimpleName());
            } finally {
                // The archive reopen check runs after every metric pass, successful or not.
                requestCleanupOnStorageMilestone();
                long spent = Math.max(0L, System.nanoTime() - started);
                // Back off when a pass took over 50 ms; otherwise tighten the spacing slowly.
                metricSpacingTicks = spent > 50_000_000L ? Math.min(6_400L, metricSpacingTicks * 2L) : Math.max(240L, metricSpacingTicks * 7L / 8L);
                nextMetricTick = MaintenanceEvidenceMath.saturatedAdd(currentTick, metricSpacingTicks);
                metricScheduled.set(false);
            }
        });
    }

    /**
     * Acts only when compaction is exhausted and no cleanup task is in flight. If the compactor
     * needs a rescan, it sets nextCleanupTick to the current tick, so the next onTick schedules
     * compaction again.
     */
    private void requestCleanupOnStorageMilestone() {
        if (closed || nextCleanupTick != Long.MAX_VALUE || !cleanupScheduled.compareAndSet(false, true)) return;
        try { cleanupWorker.submit(() -> {
            // Reopen an exhausted archive when new scoped evidence needs a rescan.
            try { if (!closed && cleanup.needsRescan()) { long now; synchronized (this) { now = tick; } nextCleanupTick = now; logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_REOPENED reason=new_scoped_source_evidence"); } }
            catch (IOException trouble) { logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_REOPEN_PENDING error=" + trouble.getClass().getSimpleName()); }
            finally { cleanupScheduled.set(false); }
        }); } catch (RejectedExecutionException stopped) { cleanupScheduled.set(false); }
    }

    /**
     * Queues one compaction pass with a time budget of half the measured tick, kept between 2 and
     * 12 ms, then derives the spacing from the cost. Unlike the other schedulers, it does not
     * check closed itself.
     */
    private void scheduleCleanupIfDue(long eventNanos) {
        long when; synchronized (this) { when = tick; }
        if (when < nextCleanupTick || !cleanupScheduled.compareAndSet(false, true)) return;
        // Kept at least 1 so the cost division below cannot divide by zero.
        long tickEstimate = Math.max(1L, eventNanos);
        // Compaction gets a bounded share of the measured tick.
        cleanupWorker.submit(() -> {
            try {
                // Example: a 10 ms tick gives a 5 ms budget, a 50 ms tick hits the 12 ms cap, and
                // a 2 ms tick the 2 ms floor.
                long budget = Math.max(2_000_000L, Math.min(12_000_000L, tickEstimate / 2L));
                MaintenanceLegacyLearningCompactor.Result outcome = cleanup.compact(budget);
                // Cost in whole ticks, at least 1; a 5 ms pass on a 10 ms tick rounds down to 0
                // and becomes 1.
                long costTicks = Math.max(1L, outcome.spentNanos() / tickEstimate);
                // The cost is multiplied by 8 when ticks exceed 25 ms and by 3 otherwise, then
                // clamped to 20 to 1200; the example above gives 3, raised to 20.
                cleanupSpacingTicks = Math.max(20L, Math.min(1_200L, MaintenanceEvidenceMath.saturatedMultiply(costTicks, tickEstimate > 25_000_000L ? 8L : 3L)));
                if (outcome.archived() > 0) {
                    store.text(Path.of("readable", "maintenance", "learning", "archive-progress.txt"), cleanup.status() + "last_archived=" + outcome.archived() + "\nlast_archive=" + outcome.archive() + "\n");
                    logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_VERIFIED archived=" + outcome.archived() + " spent_ns=" + outcome.spentNanos() + " exhausted=" + outcome.exhausted());
                }
                // An exhausted archive parks scheduling at Long.MAX_VALUE until
                // requestCleanupOnStorageMilestone reopens it.
                nextCleanupTick = outcome.exhausted() ? Long.MAX_VALUE : MaintenanceEvidenceMath.saturatedAdd(when, cleanupSpacingTicks);
            } catch (IOException | RuntimeException failure) {
                // Retry later after the current spacing instead of on the next tick.
                logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_RETRY_REQUIRED cause=" + failure.getClass().getSimpleName());
                nextCleanupTick = MaintenanceEvidenceMath.saturatedAdd(when, Math.max(20L, cleanupSpacingTicks));
            } finally { cleanupScheduled.set(false); }
        });
    }

    /**
     * Runs on the automatic worker and writes a revision-numbered report plus a latest file
     * pointing at it. A failed write is only logged, and the maintenance review and timing still
     * run.
     */
    private void investigateSelfLag(SelfLagInvestigation.Review review) {
        if (closed) return;
        long started = System.nanoTime();
        String asm = physicalMath.active() ? "active_witness_only_not_causal" : "inactive_or_unverified";
        String plan = review.readable(scope.pack(), scope.world()) + "ASM_status=" + asm + "\nautomatic_installation_completed=" + autoCompleted + "\nmaintenance_installed=" + maintenance.installed() + "\nmaintenance_generations=" + maintenance.generations() + "\nsubsystems_to_investigate=server_tick,AO_lock,AO_hook,installer,maintenance_worker,storage,ASM,external_mods\nrepair_stage=observe_retest_and_iterate;not_a_single_patch\n";
        Path report = Path.of("readable", "maintenance", "self-lag", review.id() + "-revision-" + review.revision() + ".txt");
        try {
            store.text(report, plan);
            store.text(Path.of("readable", "maintenance", "self-lag", review.id() + "-latest.txt"), "latest_revision=" + review.revision() + "\nrevision_file=" + report + "\n" + plan);
        } catch (IOException fail) { logger.accept("AO_MINIMAL phase=SELF_LAG_REPORT_WRITE_RETRY_REQUIRED"); }
        // A maintenance review is triggered only when the review attributes lag to this engine and
        // maintenance reports a review is due.
        if (review.aoEvidence() && maintenance.reviewDue()) maintenance.review();
        logger.accept("AO_MINIMAL phase=SELF_LAG_INVESTIGATED case=" + review.id() + " revision=" + review.revision() + " AO_local=" + review.aoEvidence() + " external_unattributed=" + review.unattributedLag() + " ASM=" + asm + " status=OPEN_ITERATIVE_REPAIR");
        // The time spent here is recorded as worker load for maintenance.
        maintenance.recordWorkerTask(Math.max(0L, System.nanoTime() - started));
    }

    /**
     * reviewScheduled keeps at most one review queued on the automatic worker; the flag is
     * released in finally, so a failed review can be scheduled again.
     */
    private void scheduleReviewIfDue() {
        if (maintenance.reviewDue() && reviewScheduled.compareAndSet(false, true)) automaticWorker.submit(() -> {
            long started = System.nanoTime();
            try { maintenance.review(); } catch (RuntimeException failure) { logger.accept("AO_MINIMAL phase=MAINTENANCE_REVIEW_FAILED error=" + failure.getClass().getSimpleName()); }
            finally { maintenance.recordWorkerTask(Math.max(0L, System.nanoTime() - started)); reviewScheduled.set(false); }
        });
    }

    /**
     * Caller must hold the monitor. It advances the counters, runs the one-shot startup steps and
     * early tick sampling, then runs the installed units only on ticks where maintenance allows
     * optional work.
     */
    private void onTickLocked(long tickNanos) {
        if (closed) return;
        tick++; observedTicks++;
        // observedTicks is already 1 here, so discover's guard passes and it records its
        // milestone.
        if (observedTicks == 1L) discover();
        // The automatic cycle starts on the second observed tick, once, after discover has queued
        // the plans.
        if (observedTicks == 2L && !autoSubmitted) { autoSubmitted = true; automaticWorker.submit(this::automaticCycle); }
        if (earlySampleCount < earlyTickSamples.length) earlyTickSamples[earlySampleCount++] = tickNanos;
        if (!reportedEarlyTicks && earlySampleCount == earlyTickSamples.length) {
            reportedEarlyTicks = true;
            // Sorting a clone leaves the sample buffer unchanged; with 48 samples the median is
            // index 24 and p95 is index floor(47 * 0.95) = 44.
            long[] ordered = earlyTickSamples.clone(); Arrays.sort(ordered);
            long median = ordered[ordered.length / 2], p95 = ordered[(int) Math.floor((ordered.length - 1) * 0.95)];
            writer.submit(() -> safely(() -> store.text(Path.of("readable", "initial-tick-research.txt"), "phase=EARLY_SERVER_TICKS_OBSERVED\ncount=" + ordered.length + "\nmedian_server_tick_elapsed_ns=" + median + "\np95_server_tick_elapsed_ns=" + p95 + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\nwarning=ServerTick START-to-END wall time is not a causal global FPS/mod attribution benchmark\n")));
            logger.accept("AO_MINIMAL phase=TICK_RESEARCH_RECORDED samples=" + ordered.length + " median_ns=" + median + " p95_ns=" + p95);
        }
        long scheduleStart = System.nanoTime();
        // The time spent deciding is measured and passed to recordBatch, so maintenance also sees
        // its own scheduling cost.
        boolean runOptional = maintenance.shouldRun(tick, tickNanos, lastSelfWorkNanos);
        long scheduleNanos = Math.max(0L, System.nanoTime() - scheduleStart);
        if (!runOptional) return;
        // A pending receipt is consumed only on ticks where optional work runs.
        String maintenanceReceipt = maintenance.consumeExecutionReceipt();
        if (maintenanceReceipt != null) writer.submit(() -> safely(() -> store.text(Path.of("readable", "maintenance", "scheduler-adaptive-v1.txt"), maintenanceReceipt)));
        long selfWorkStart = System.nanoTime();
        UnitContext context = new UnitContext(tick, tickNanos, mods, physicalMath.active());
        // Iterates a copy because a failing unit is removed from installed inside the loop.
        for (Map.Entry<String, ExecutableUnit> entry : new ArrayList<>(installed.entrySet())) {
            String id = entry.getKey();
            try {
                int outcome = entry.getValue().execute(context);
                executionCounts.merge(id, 1L, Long::sum);
                // Only the first success per stage change logs and writes an executed receipt;
                // later successes just raise the count.
                if (stages.get(id) != State.EXECUTED) {
                    stages.put(id, State.EXECUTED);
                    logger.accept("AO_MINIMAL phase=EXECUTED id=" + id + " outcome=" + outcome + " tick=" + tick);
                    // context.tick() is captured now, so the receipt records the tick of this
                    // execution even though it is written later.
                    writer.submit(() -> safely(() -> store.text(Path.of("readable", "executed-" + id + ".txt"), "status=EXECUTED\nid=" + id + "\nresult=" + outcome + "\ntick=" + context.tick() + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n")));
                }
            } catch (RuntimeException failure) {
                // A failing unit is unregistered and returned to TRUSTED; its image stays in
                // images, so a later install can define it again.
                installed.remove(id);
                stages.put(id, State.TRUSTED);
                logger.accept("AO_MINIMAL phase=EXECUTION_FAILED id=" + id + " error=" + failure.getClass().getSimpleName());
            }
        }
        // At least 1 ns, so shouldRun never sees 0 once a batch has run.
        lastSelfWorkNanos = Math.max(1L, System.nanoTime() - selfWorkStart);
        maintenance.recordBatch(lastSelfWorkNanos, tickNanos, scheduleNanos);
        // Submitted once, when both named units have executed and physical math is active.
        if (!maintenanceSubmitted && !closed && stages.get("optimization-mth-log2") == State.EXECUTED && stages.get("tool-tick") == State.EXECUTED && physicalMath.active()) {
            maintenanceSubmitted = true;
            // The tick and work values are copied into locals for the lambda at this moment.
            long sampleTickNanos = tickNanos, sampleOwnWorkNanos = lastSelfWorkNanos;
            automaticWorker.submit(() -> {
                long started = System.nanoTime();
                try { maintenance.improve(sampleTickNanos, sampleOwnWorkNanos, mods.size()); }
                catch (RuntimeException failure) { logger.accept("AO_MINIMAL phase=MAINTENANCE_INITIAL_FAILED error=" + failure.getClass().getSimpleName()); }
                finally { maintenance.recordWorkerTask(Math.max(0L, System.nanoTime() - started)); }
            });
            logger.accept("AO_MINIMAL phase=MAINTENANCE_AUTO_SUBMITTED trigger=physical_optimizer_and_tool_executed");
        }
    }

    /**
     * Builds, verifies, trusts and installs a candidate off the tick thread.
     *
     * If the install is neither committed nor already done by a manual install, the trust grant,
     * any physical activation and the install receipt are rolled back.
     */
    private String admitAutomaticOffTick(Candidate candidate) {
        String id = candidate.id();
        // First check under the lock; the slow build below then runs without it, so the tick is
        // not blocked.
        synchronized (this) {
            if (closed || revoked.contains(id) || observedTicks == 0L) return "CANCELLED";
            State state = stages.get(id);
            if (state == State.INSTALLED || state == State.EXECUTED) return "ALREADY_INSTALLED";
        }
        UnitFactory.Image image;
        try {
            image = UnitFactory.build(candidate);
            UnitFactory.define(image);
            // Same log2 requirement as experiment(); a failure here returns before any trust is
            // granted.
            if ("optimization-mth-log2".equals(id) && !physicalMath.experiment()) {
                return "EXPERIMENT_FAILED: physical_asm_patch_not_present_or_unsupported";
            }
        } catch (RuntimeException failure) { return "EXPERIMENT_FAILED: " + failure.getClass().getSimpleName(); }
        logger.accept("AO_MINIMAL phase=EXPERIMENT_OK id=" + id + " image=" + image.hash().substring(0, 12));
        // Checks again after the unlocked build; the two flags start false so the finally block
        // knows what to undo.
        boolean activated, committed; synchronized (this) { if (closed || revoked.contains(id)) return "CANCELLED"; activated = false; committed = false; }
        try {
            trust.grant(scope, candidate);
            // Grant verification failure is raised as an IOException, so it takes the same
            // rollback path as a storage failure.
            if (!trust.authorized(scope, candidate)) throw new IOException("Grant verification failed");
            store.write(Path.of("generated", candidate.subdirectory(), id + ".class"), image.bytes());
            ExecutableUnit unit = UnitFactory.define(image);
            if ("optimization-mth-log2".equals(id)) {
                if (!physicalMath.activate()) throw new IOException("Physical math activation failed");
                activated = true;
            }
            store.text(Path.of("readable", "installed-" + id + ".txt"), "status=CLASS_DEFINED_NOT_YET_EXECUTED\nkind=" + candidate.kind() + "\nclass=" + image.binaryName() + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n");
            if ("optimization-mth-log2".equals(id)) {
                store.text(Path.of("readable", "optimization-mth-log2.txt"), "status=PHYSICALLY_EXECUTED\nrecipe=MTH_LOG2_GUARDED_INTRINSIC_V1\nrollback=runtime_disable\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n");
            }
            // The image was built and written without the lock, so state is checked again here. A
            // concurrent revoke or close turns this into CANCELLED, and the finally block then
            // undoes the trust grant and the receipt. A concurrent manual install owns the shared
            // trust, receipt and activation, so nothing is undone for it.
            synchronized (this) {
                if (closed || revoked.contains(id)) return "CANCELLED";
                if (stages.get(id) == State.INSTALLED || stages.get(id) == State.EXECUTED) { committed = true; return "ALREADY_INSTALLED"; }
                // committed is set only in this block. Any other return or exception leaves it
                // false and triggers the rollback.
                images.put(id, image); installed.put(id, unit); stages.put(id, State.INSTALLED); committed = true;
            }
            // The journal entry is written only after a committed activation; a journal failure is
            // logged and does not undo the install.
            if (activated) try { journal.stage("PHYSICAL_OPTIMIZER_INSTALLED", true); } catch (IOException recordFailure) { logger.accept("AO_MINIMAL phase=SESSION_JOURNAL_UPDATE_PENDING error=" + recordFailure.getClass().getSimpleName()); }
            logger.accept("AO_MINIMAL phase=TRUSTED id=" + id + " scope=" + scope.pack().substring(0, 12) + ":" + scope.world().substring(0, 12));
            logger.accept("AO_MINIMAL phase=JVM_CLASS_DEFINED id=" + id + " class=" + image.binaryName());
            return "INSTALLED JVM class " + image.binaryName();
        } catch (IOException | RuntimeException failure) { return "INSTALL_FAILED: " + failure.getClass().getSimpleName(); }
        finally {
            // The trust revoke and receipt deletion ignore their IOExceptions, so the method's
            // return value stays the one already chosen.
            if (!committed) {
                if (activated) physicalMath.rollback();
                try { trust.revoke(scope, candidate); } catch (IOException ignored) {}
                try { Files.deleteIfExists(store.root().resolve(Path.of("readable", "installed-" + id + ".txt"))); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Walks a sorted snapshot of the candidates and admits those AutomaticPolicy.safe accepts,
     * logging only experiment and install failures; CANCELLED and ALREADY_INSTALLED pass silently.
     * autoCompleted is set in finally even after a failure or interrupt.
     */
    private void automaticCycle() {
        long workerStarted = System.nanoTime();
        try {
            for (Candidate c : candidates()) {
                // shutdownNow on the automatic worker sets this flag and ends the cycle early; the
                // finally block still runs.
                if (Thread.currentThread().isInterrupted()) return;
                if (!AutomaticPolicy.safe(c)) continue;
                String result = admitAutomaticOffTick(c);
                if (result.startsWith("EXPERIMENT_FAILED")) {
                    logger.accept("AO_MINIMAL phase=AUTO_EXPERIMENT_REJECTED id=" + c.id() + " detail=" + result);
                } else if (result.startsWith("INSTALL_FAILED")) {
                    logger.accept("AO_MINIMAL phase=AUTO_INSTALL_REJECTED id=" + c.id() + " detail=" + result);
                }
            }
            // Evaluated only after every candidate has been admitted or rejected.
            investigateOptimizationCapabilityGap();
        }
        catch (RuntimeException error) { logger.accept("AO_MINIMAL phase=AUTO_CYCLE_FAILED error=" + error.getClass().getSimpleName()); }
        finally {
            maintenance.recordWorkerTask(Math.max(0L, System.nanoTime() - workerStarted));
            autoCompleted = true;
            logger.accept("AO_MINIMAL phase=AUTO_CYCLE_COMPLETE");
        }
    }

    /**
     * Opens research on the gap between one physically executed recipe and zero proven gameplay
     * gains, skipped when the refresh gate reports the same evidence and toolchain. It writes a
     * hint file and a content-addressed copy, then completes the gate.
     */
    private void investigateOptimizationCapabilityGap() {
        if (closed || !physicalMath.active()) return;
        try {
            // The recipe hash is fixed for a given recipe name, so it adds nothing that changes
            // from one session to the next.
            String recipe = Digests.sha256("MTH_LOG2_GUARDED_INTRINSIC_V1");
            // Session uptime and verified-witness scheduling cadence are intentionally absent from this fingerprint.
            // Otherwise an unchanged optimization gap would recreate the same research case on every otherwise valid startup.
            String observed = Digests.sha256("optimizer=" + recipe + "|executed=" + physicalMath.active() + "|verified_gameplay_gain=UNMEASURED");
            // Derived from the listed classes, so a change in that machinery yields a new
            // fingerprint and new research.
            String machinery = MaintenanceResearchRefreshGate.machineryFingerprint(
                    MaintenanceResearchLoop.class,
                    MaintenanceCapabilityStudio.class,
                    MaintenanceCapabilityLearner.class,
                    MaintenanceWorkflowPlanner.class,
                    MaintenanceBytecodeToolFoundry.class,
                    PhysicalMathController.class);
            MaintenanceResearchRefreshGate.Request request = new MaintenanceResearchRefreshGate.Request(
                    scope,
                    "observed_gameplay_optimization/physical-optimizer-benefit-evidence",
                    observed,
                    machinery);
            MaintenanceResearchRefreshGate.Status refresh = MaintenanceResearchRefreshGate.status(store, request);
            // With unchanged evidence and machinery, the previous research is reused and nothing
            // is written.
            if (refresh == MaintenanceResearchRefreshGate.Status.REUSE_VALID) {
                logger.accept("AO_MINIMAL phase=CAPABILITY_RESEARCH_REUSED reason=unchanged_evidence_and_toolchain evidence=" + observed.substring(0, 12));
                return;
            }
            new MaintenanceTeachingBook(store).bootstrapOnce();
            MaintenanceResearchLoop research = new MaintenanceResearchLoop(store, scope, logger, repairSupervisor);
            // The counter-evidence pairs one witnessed physical recipe with zero causally proven
            // gains.
            MaintenanceResearchLoop.Finding finding = research.investigate(new MaintenanceResearchLoop.CounterEvidence("physical-optimizer-benefit-evidence", "observed_gameplay_optimization", "physically_executed_recipe_count", 1L, "causally_proven_gameplay_gains", 0L));
            Path hint = Path.of("generated", "maintenance", "knowledge", "external-optimization-progress.hint");
            String observation =
                    "AO_EXTERNAL_OPTIMIZATION_RESEARCH_V3\n" +
                    "pack=" + scope.pack() + "\n" +
                    "world=" + scope.world() + "\n" +
                    "last_recipe=" + recipe + "\n" +
                    "observation_sha256=" + observed + "\n" +
                    "machinery_sha256=" + machinery + "\n" +
                    "research_refresh=" + refresh + "\n" +
                    "physical_recipe_count_witnessed=1\n" +
                    "proven_gameplay_benefits=UNKNOWN_NOT_INSTRUMENTED\n" +
                    "unverified_benefit_claims=" + finding.outstanding() + "\n" +
                    "generated_research_capability=" + finding.imageSha256() + "\n" +
                    "status=" + finding.status() + "\n" +
                    "followup=generate_verified_physical_adapters_and_causal_gameplay_benchmarks\n" +
                    "warning=AO_LOCAL_DIAGNOSTIC_NOT_A_PHYSICAL_OPTIMIZATION\n";
            store.text(hint, observation);
            // The file name is the SHA-256 of the content, so an identical observation maps to the
            // same path.
            store.text(Path.of("readable", "maintenance", "capabilities", "external-progress-" + Digests.sha256(observation) + ".txt"), observation);
            // The gate is completed only after both writes succeed; a storage failure above skips
            // completion.
            MaintenanceResearchRefreshGate.complete(store, request, finding.imageSha256());
            logger.accept("AO_MINIMAL phase=OPTIMIZATION_PROGRESS_DIAGNOSED refresh=" + refresh + " unverified=" + finding.outstanding() + " status=NEW_CAPABILITY_RESEARCH_OPEN");
        } catch (IOException | RuntimeException failure) {
            logger.accept("AO_MINIMAL phase=CAPABILITY_RESEARCH_PENDING error=" + failure.getClass().getSimpleName());
        }
    }

    /**
     * Not synchronized itself; it is called from the synchronized command methods and throws
     * IllegalArgumentException for unknown ids.
     */
    private Candidate need(String id) {
        Candidate c = plans.get(id);
        if (c == null) throw new IllegalArgumentException("Unknown candidate " + id);
        return c;
    }

    @FunctionalInterface private interface Task { void run() throws IOException; }
    /**
     * Only IOException is logged; a RuntimeException escapes into the executor's future.
     */
    private void safely(Task task) { try { task.run(); } catch (IOException ex) { logger.accept("AO_MINIMAL phase=STORAGE_FAILED type=" + ex.getClass().getSimpleName()); } }

    /**
     * Only the first call proceeds, because closed is checked and set under the lock.
     */
    @Override public void close() {
        MaintenanceRuntimeProfile.Summary performance;
        String physicalMethodEvidence;
        String mathMethodEvidence;
        synchronized (this) {
            if (closed) return; closed = true;
            // Snapshot the session's evidence before any worker is stopped.
            performance = performanceProfile.snapshot();
            physicalMethodEvidence = dynamicActivation.trialEvidence();
            mathMethodEvidence = physicalMath.trialEvidence(scope);
        }
        // Stop repair recovery first.
        repairSupervisor.close();
        // shutdownNow interrupts the repair task that is running and drops any queued ones.
        repairWorker.shutdownNow();
        // Cancel automation and research before draining the writer.
        automaticWorker.shutdownNow();
        researchWorker.shutdownNow();
        // shutdown without interrupt lets a running metric pass finish during the grace wait
        // below.
        metricWorker.shutdown();
        // Metric and cleanup workers get a short grace period before being forced down.
        cleanupWorker.shutdown();
        // Gives cleanup three seconds and then forces it down, so close does not wait on a long
        // compaction.
        try { if (!cleanupWorker.awaitTermination(3, TimeUnit.SECONDS)) { cleanupWorker.shutdownNow(); logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_SHUTDOWN_PENDING"); } }
        catch (InterruptedException stop) { Thread.currentThread().interrupt(); cleanupWorker.shutdownNow(); }
        try { if (!metricWorker.awaitTermination(3, TimeUnit.SECONDS)) { metricWorker.shutdownNow(); logger.accept("AO_MINIMAL phase=METRIC_FOUNDRY_SHUTDOWN_PENDING"); } }
        catch (InterruptedException stop) { Thread.currentThread().interrupt(); metricWorker.shutdownNow(); }
        // Close the compactor once its worker has been shut down.
        try { cleanup.close(); } catch (IOException pending) { logger.accept("AO_MINIMAL phase=LEARNING_ARCHIVE_CURSOR_CLOSE_PENDING"); }
        // Wait briefly for research and the installer, and warn rather than hang shutdown.
        try { if (!researchWorker.awaitTermination(3, TimeUnit.SECONDS)) logger.accept("AO_MINIMAL phase=RESEARCH_SHUTDOWN_PENDING reason=worker_busy"); }
        catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        try { if (!automaticWorker.awaitTermination(3, TimeUnit.SECONDS)) logger.accept("AO_MINIMAL phase=INSTALLER_SHUTDOWN_PENDING reason=worker_busy"); }
        catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        maintenance.close();
        // The terminal receipt is taken after maintenance closes, so it reflects the final state.
        String finalReport = maintenance.terminalReceipt("world_closed");
        // Remove associations before waiting for filesystem I/O.
        physicalMath.rollback();
        // Roll back this session's activations.
        typedIdentityActivation.rollback();
        dynamicActivation.rollback();
        automaticVectors.close(); vectorActivation.rollbackAll();
        // Cleared under the lock, so a tick racing with close sees either the full map or an empty
        // one.
        synchronized (this) { installed.clear(); }
        // The millisecond timestamp and the world prefix keep report names distinct between
        // sessions.
        String reportName = "session-" + System.currentTimeMillis() + "-" + scope.world().substring(0, 12) + ".txt";
        // Final self-lag report for this session.
        String incidentReport = selfLag.terminal(scope.pack(), scope.world());
        // The writer is single-threaded, so this final task runs after any reports queued earlier;
        // it also measures the metrics once more before writing.
        writer.submit(() -> safely(() -> { store.text(Path.of("readable", "maintenance", "self-lag", "final-" + reportName), incidentReport); MaintenanceMetricFoundry.Report metrics = metricFoundry.synthesizeAndMeasure(); store.text(Path.of("readable", "performance", "self-generated-metrics-latest.txt"), metrics.readable()); store.text(Path.of("readable", "performance", reportName), performance.readable(scope, performanceSession) + "self_generated_metric_report=readable/performance/self-generated-metrics-latest.txt\nphysical_dynamic_trials=" + (physicalMethodEvidence.isEmpty() ? "NONE" : "RECORDED") + "\n" + physicalMethodEvidence + mathMethodEvidence); store.text(Path.of("readable", "maintenance", reportName), finalReport); store.text(Path.of("readable", "maintenance", "scheduler-adaptive-v1.txt"), "status=CLOSED\nterminal_session=" + reportName + "\n" + finalReport); }));
        writer.shutdown();
        boolean drained = false;
        // Waits three seconds for the final reports; if they are not done, the writer is forced
        // down and drained stays false.
        try { drained = writer.awaitTermination(3, TimeUnit.SECONDS); if (!drained) writer.shutdownNow(); }
        catch (InterruptedException stop) { Thread.currentThread().interrupt(); writer.shutdownNow(); }
        // The journal is told whether physical math is inactive after rollback and whether the
        // final writes finished.
        try { journal.closeAfterRollback(!physicalMath.active(), drained); } catch (IOException writeFailure) { logger.accept("AO_MINIMAL phase=SESSION_JOURNAL_CLOSE_PENDING error=" + writeFailure.getClass().getSimpleName()); }
    }
}
