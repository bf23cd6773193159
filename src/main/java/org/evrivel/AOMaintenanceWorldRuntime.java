/*
 * Drives one maintenance attempt for a scope across two threads. onEndTick runs on the server
 * thread and alone touches the world data, while a single daemon worker reads the program's class
 * bytes, builds plans and writes receipts. The first eligible tick opens the data, takes an
 * observation and submits prepare once; prepare publishes a plan through the volatile pending
 * field, and a later tick commits it. A commit may yield a rollback, reversed on the next tick, or
 * a retryable conflict that leads rebuildAfterConflict to publish a replacement plan. Once
 * completed is set, ticks do nothing.
 */
package org.evrivel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.evrivel.minimal.AOWorldMaintenanceProgram;
import org.evrivel.minimal.Digests;
import org.evrivel.minimal.MaintenanceStateSnapshotFoundry;
import org.evrivel.minimal.MaintenanceStatefulRewriteWorkbench;
import org.evrivel.minimal.MaintenanceWorldCommitBridge;
import org.evrivel.minimal.MaintenanceWorldRouteSelfRepair;
import org.evrivel.minimal.Scope;
import org.evrivel.minimal.Store;

/**
 * Performs the maintenance research on a worker thread while
 * {@code onEndTick} only observes, commits and rolls back the AO-owned world
 * data on the server thread.
 */
public final class AOMaintenanceWorldRuntime implements AutoCloseable {
    private final Path configRoot;
    private final Scope scope;
    private final Consumer<String> logger;
    private final ExecutorService worker;
    /**
     * Set once, so prepare is submitted at most once per runtime.
     */
    private final AtomicBoolean submitted = new AtomicBoolean();
    /**
     * Hand-off from the worker to the server thread: set by prepare or rebuildAfterConflict and
     * cleared by onEndTick before committing.
     */
    private volatile MaintenanceWorldCommitBridge.Plan pending;
    private volatile boolean closed;
    private AOMaintenanceWorldData data;
    private MaintenanceWorldCommitBridge.Rollback rollback;
    private boolean completed;
    private MaintenanceWorldCommitBridge.Observation lastObservation;
    private String phase = "INITIAL";

    public AOMaintenanceWorldRuntime(Path root, Scope scope, Consumer<String> logger) {
        this.configRoot = root;
        this.scope = scope;
        this.logger = logger;
        // One thread runs the submitted tasks in order, so research and receipt writes never
        // overlap; as a daemon it does not keep the JVM alive.
        this.worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "ao-minimal-world-state-research");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void onEndTick(MinecraftServer server) {
        // Nothing runs after close or completion, or when m_18695_ returns false.
        if (closed || completed || !server.m_18695_()) {
            return;
        }
        // The data is opened lazily; a rejection from open ends the runtime for good instead of
        // retrying on every tick.
        if (data == null) {
            try {
                data = AOMaintenanceWorldData.open(server, scope);
            } catch (RuntimeException unsafe) {
                completed = true;
                logger.accept("AO_MINIMAL phase=WORLD_PRIVATE_BRIDGE_REJECTED reason="
                        + unsafe.getClass().getSimpleName());
                return;
            }
        }
        // A rollback kept from the previous commit takes priority over any pending plan and is the
        // final step: it completes the runtime and submits a rollback receipt.
        if (rollback != null) {
            String result = rollback.reverse(scope);
            rollback = null;
            completed = true;
            phase = result;
            logger.accept("AO_MINIMAL phase=" + result
                    + " world_authority=AO_PRIVATE_ONLY");
            writeAsyncRollback(result);
            return;
        }
        // The volatile is read once so the plan committed is the same one that gets cleared.
        MaintenanceWorldCommitBridge.Plan plan = pending;
        if (plan != null) {
            pending = null;
            MaintenanceWorldCommitBridge.Applied result = MaintenanceWorldCommitBridge
                    .commit(plan, data);
            phase = result.receipt().status();
            logger.accept("AO_MINIMAL phase=" + phase + " authority="
                    + result.receipt().authority() + " own_commit_ns="
                    + result.receipt().commitNanos());
            // A rollback is kept for the next tick; either of the two retryable statuses, given a
            // recorded observation, leads to a fresh observe; any other result completes the
            // runtime.
            if (result.rollback() != null) {
                rollback = result.rollback();
            } else if (("WORLD_STALE_STATE_OR_OBSERVATION_RETRYABLE".equals(phase)
                    || "WORLD_ATOMIC_COMMIT_CONFLICT_RETRYABLE".equals(phase))
                    && lastObservation != null) {
                MaintenanceWorldCommitBridge.Observation latest = data.observe();
                // If version and value are unchanged since the observation the plan was built
                // from, a rebuild would see the same evidence, so the runtime stops; otherwise
                // repair research gets both observations and the failed receipt.
                if (latest.version() == lastObservation.version()
                        && latest.value() == lastObservation.value()) {
                    completed = true;
                    logger.accept(
                            "AO_MINIMAL phase=WORLD_PRIVATE_REPAIR_AWAITING_NEW_EVIDENCE");
                } else {
                    worker.submit(() -> rebuildAfterConflict(lastObservation, latest,
                            result.receipt()));
                }
            } else {
                completed = true;
            }
            // A receipt is submitted for every commit result; after close the worker rejects it
            // and only a log line is left.
            try {
                worker.submit(() -> writeReceipt(result.receipt()));
            } catch (RejectedExecutionException shutdown) {
                logger.accept(
                        "AO_MINIMAL phase=WORLD_PRIVATE_RECEIPT_PENDING reason="
                                + "worker_shutdown");
            }
            return;
        }
        // Only the first tick to reach here submits research; later ticks return until a plan
        // appears or the runtime completes.
        if (!submitted.compareAndSet(false, true)) {
            return;
        }
        // Taken here because observe requires the owner thread; it is also kept as lastObservation
        // for conflict handling.
        var snapshot = data.observe();
        lastObservation = snapshot;
        worker.submit(() -> prepare(snapshot));
    }

    /**
     * Runs on the worker. A non-null replacement becomes the next pending plan with fresh as its
     * baseline, unless close has happened. Every other outcome, including an IOException or
     * runtime failure, completes the runtime.
     */
    private void rebuildAfterConflict(
            MaintenanceWorldCommitBridge.Observation oldObservation,
            MaintenanceWorldCommitBridge.Observation fresh,
            MaintenanceWorldCommitBridge.Receipt failure) {
        try {
            byte[] source = readSource();
            MaintenanceWorldRouteSelfRepair.Resolution result = MaintenanceWorldRouteSelfRepair
                    .investigate(new Store(configRoot), scope, source,
                            "advance", "(JJ)J", examples(), oldObservation, fresh,
                            failure, 1L, 0L);
            logger.accept("AO_MINIMAL phase=" + result.status());
            if (!closed && result.replacement() != null) {
                lastObservation = fresh;
                pending = result.replacement();
            } else {
                completed = true;
            }
        } catch (IOException | RuntimeException error) {
            completed = true;
            logger.accept("AO_MINIMAL phase=WORLD_PRIVATE_REPAIR_PENDING reason="
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Loads the bytes of the AOWorldMaintenanceProgram class from the classpath; a missing
     * resource is raised as IOException so callers handle it like a read failure.
     */
    private static byte[] readSource() throws IOException {
        String name = "/org/evrivel/minimal/"
                + "AOWorldMaintenanceProgram.class";
        try (InputStream in = AOWorldMaintenanceProgram.class
                .getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Source image absent");
            }
            return in.readAllBytes();
        }
    }

    /**
     * Fixed sample inputs shared by exploration and repair, including the extremes Long.MAX_VALUE
     * and Long.MIN_VALUE.
     */
    private static List<MaintenanceStateSnapshotFoundry.Sample> examples() {
        return List.of(
                new MaintenanceStateSnapshotFoundry.Sample(0L, 1L, 4L),
                new MaintenanceStateSnapshotFoundry.Sample(-51L, 39L, 7L),
                new MaintenanceStateSnapshotFoundry.Sample(Long.MAX_VALUE, 1L, 0L),
                new MaintenanceStateSnapshotFoundry.Sample(Long.MIN_VALUE, -1L, 0L),
                new MaintenanceStateSnapshotFoundry.Sample(1000L, -900L, 1L));
    }

    /**
     * Runs on the worker: explores a rewrite of advance with descriptor (JJ)J, which must report
     * STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY. It then retains the proposal in the store
     * and prepares a commit plan from the snapshot. Any other status throws and is caught below,
     * completing the runtime with phase WORLD_PRIVATE_RESEARCH_PENDING.
     */
    private void prepare(
            MaintenanceWorldCommitBridge.Observation snapshot) {
        long started = System.nanoTime();
        try {
            byte[] source = readSource();
            var examples = examples();
            Store store = new Store(configRoot);
            String method = "advance";
            String descriptor = "(JJ)J";
            var proposal = MaintenanceStatefulRewriteWorkbench.explore(
                    source, method, descriptor, examples);
            if (!"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
                    .equals(proposal.status())) {
                throw new IllegalStateException(
                        "No verified AO-owned world-data adapter: "
                                + proposal.status());
            }
            MaintenanceStatefulRewriteWorkbench.retain(store, scope, proposal,
                    MaintenanceStateSnapshotFoundry.derive(
                            source, method, descriptor).sourceOwner(),
                    method, descriptor);
            MaintenanceWorldCommitBridge.Plan planned =
                    MaintenanceWorldCommitBridge.prepare(store, scope, source, method,
                            descriptor, examples, snapshot, 1L, 0L);
            // A plan finished after close is dropped rather than published.
            if (closed) {
                return;
            }
            phase = "WORLD_PRIVATE_PREPARED_NO_GAME_AUTHORITY";
            pending = planned;
            logger.accept("AO_MINIMAL phase=WORLD_PRIVATE_PREPARED_NO_GAME_AUTHORITY"
                    + " witnesses=" + planned.witnesses() + " research_ns="
                    + (System.nanoTime() - started));
        } catch (IOException | RuntimeException error) {
            completed = true;
            phase = "WORLD_PRIVATE_RESEARCH_PENDING";
            logger.accept("AO_MINIMAL phase=" + phase + " reason="
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * The rollback receipt is written on the worker; a submission rejected after close and a
     * failed write both only log ROLLBACK_RECEIPT_PENDING.
     */
    private void writeAsyncRollback(String result) {
        try {
            worker.submit(() -> {
                try {
                    writeImmutableReceipt(
                            "AO_PRIVATE_WORLD_ROLLBACK_V1\npack="
                            + scope.pack() + "\nworld=" + scope.world()
                            + "\nstatus=" + result + "\nauthority="
                            + "AO_PRIVATE_ONLY_NO_EXTERNAL_PATCH\n");
                } catch (IOException failure) {
                    logger.accept("AO_MINIMAL phase="
                            + "WORLD_PRIVATE_ROLLBACK_RECEIPT_PENDING");
                }
            });
        } catch (RejectedExecutionException ignored) {
            logger.accept("AO_MINIMAL phase=WORLD_PRIVATE_ROLLBACK_RECEIPT_PENDING"
                    + " reason=worker_shutdown");
        }
    }

    /**
     * Content-addressed write: the file name is the SHA-256 of the text, so identical receipts
     * share one file. A new key is written; an existing file must hold exactly the same text,
     * otherwise IOException is thrown.
     */
    private void writeImmutableReceipt(String content) throws IOException {
        Store store = new Store(configRoot);
        String key = Digests.sha256(content);
        Path path = Path.of("readable", "maintenance",
                "world-private-transactions", key + ".txt");
        if (!store.exists(path)) {
            store.text(path, content);
        } else if (!store.read(path).equals(content)) {
            throw new IOException("Previously written world receipt was altered");
        }
    }

    /**
     * Builds a transaction receipt from the commit result; a write failure is logged, not
     * rethrown, so the worker thread carries on.
     */
    private void writeReceipt(
            MaintenanceWorldCommitBridge.Receipt receipt) {
        try {
            writeImmutableReceipt(
                    "AO_PRIVATE_WORLD_TRANSACTION_V1\npack=" + scope.pack()
                    + "\nworld=" + scope.world() + "\nplan="
                    + receipt.planId() + "\nstatus=" + receipt.status()
                    + "\nworld_state_ownership=AO_ONLY\nworker_ns="
                    + receipt.workerNanos() + "\ncommit_ns="
                    + receipt.commitNanos() + "\ncausal_fps_mspt_gain="
                    + "UNMEASURED\nrollback=OBSERVE_WORLD_PRIVATE_ROLLBACK_LOG\n");
        } catch (IOException ignored) {
            logger.accept("AO_MINIMAL phase=WORLD_PRIVATE_RECEIPT_PENDING "
                    + "reason=IOException");
        }
    }

    public String phase() {
        return phase;
    }

    /**
     * Stops new submissions, but tasks already queued still run; research in flight checks closed
     * before publishing a plan.
     */
    @Override
    public void close() {
        closed = true;
        worker.shutdown();
    }
}
