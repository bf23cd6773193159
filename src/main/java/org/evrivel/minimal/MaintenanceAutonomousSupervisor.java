/*
 * Keeps one repair route per subsystem name in an immutable map held by an AtomicReference. Each
 * change replaces the whole map through compare-and-set, so readers such as evaluate, status and
 * summary need no lock, while writers coordinate on the supervisor monitor. evaluate answers each
 * call from the active route, or from the contract's independent oracle when no route is active,
 * and turns mismatches or unseen inputs into evidence slots queued for recovery on the host
 * Executor. adoptVerifiedTool and adoptVerifiedRework stage candidates outside the lock and
 * publish them only if the slots they observed are still in place, rolling back the routes they
 * displace. Coordinated receipts whose write fails are retried until their members change, and
 * close rolls back every active route and empties all state.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class MaintenanceAutonomousSupervisor implements AutoCloseable {
    /**
     * Every change to a subsystem's contract builds a new Slot, so the code detects a changed slot
     * by comparing Slot references. The flags and status belong to that one instance and start
     * fresh in each replacement.
     */
    private static final class Slot {
        final MaintenanceAutonomousRepair.Contract contract;
        final MaintenanceAutonomousRepair route;
        /**
         * Set when a recovery is due and cleared in the worker's finally block. investigated stays
         * true once set, except when the worker rejects the task, so a given slot is queued at
         * most once; after that only a replacement slot can be queued again.
         */
        final AtomicBoolean queued = new AtomicBoolean();
        final AtomicBoolean investigated = new AtomicBoolean();
        /**
         * Volatile so that status() sees writes made by the worker and by callers without a lock;
         * the last writer wins.
         */
        volatile String status = "AWAITING_REAL_OBSERVATION";

        Slot(MaintenanceAutonomousRepair.Contract contract,
            MaintenanceAutonomousRepair route) {
            this.contract = contract;
            this.route = route;
        }
    }

    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;
    /**
     * Receives recovery and receipt-retry tasks; the constructor rejects null so scheduling always
     * has a target.
     */
    private final Executor offTickWorker;
    /**
     * Always holds an immutable snapshot; writers copy it, modify the copy and swap it in with
     * compareAndSet.
     */
    private final AtomicReference<Map<String, Slot>> registered =
        new AtomicReference<>(Map.of());

    /**
     * Lock-free read of the current snapshot; returns null for an unregistered subsystem.
     */
    private Slot slot(String subsystem) {
        return registered.get().get(subsystem);
    }
    /**
     * Unconditional put, retried until the compare-and-set wins against concurrent writers. It
     * returns the displaced slot so the caller can roll back its route.
     */
    private Slot publishOne(String subsystem, Slot updated) {
        while (true) {
            Map<String, Slot> current = registered.get();
            Map<String, Slot> next = new HashMap<>(current);
            Slot prior = next.put(subsystem, updated);
            if (registered.compareAndSet(current, Map.copyOf(next))) return prior;
        }
    }
    /**
     * Publishes only while the subsystem still maps to expectedReplaced by reference, and a null
     * expectedReplaced means the subsystem must still be absent. It returns false without writing
     * when that check fails, and loops only when another writer changed the map in between.
     */
    private boolean publishIfUnchanged(String subsystem, Slot expectedReplaced,
        Slot updated) {
        while (true) {
            Map<String, Slot> current = registered.get();
            if (current.get(subsystem) != expectedReplaced) return false;
            Map<String, Slot> next = new HashMap<>(current);
            next.put(subsystem, updated);
            if (registered.compareAndSet(current, Map.copyOf(next))) return true;
        }
    }
    /**
     * Same reference check as publishIfUnchanged. evaluate uses it to swap in an evidence slot
     * only if nobody replaced the slot first; a caller that loses keeps using the old slot.
     */
    private boolean replaceSlot(String subsystem, Slot expected,
        Slot replacement) {
        while (true) {
            Map<String, Slot> current = registered.get();
            if (current.get(subsystem) != expected) return false;
            Map<String, Slot> next = new HashMap<>(current);
            next.put(subsystem, replacement);
            if (registered.compareAndSet(current, Map.copyOf(next))) return true;
        }
    }
    /**
     * A coordinated receipt not yet written: the target path, the exact payload, each member Slot
     * captured by reference at commit, and the status members receive once the write succeeds.
     */
    private record PendingGroupReceipt(Path path, String payload,
        Map<String, Slot> members, String completedStatus) {
    }
    /**
     * Guarded by the monitor. Insertion order fixes the retry order, and keying by path means an
     * identical body replaces its earlier entry instead of duplicating it.
     */
    private final Map<Path, PendingGroupReceipt> pendingGroupReceipts =
        new LinkedHashMap<>();
    /**
     * Volatile mirror of the map size, so pendingReworkReceipts and summary can read it without
     * the lock.
     */
    private volatile int pendingReceiptCount;

    /**
     * Retries coordinated confirmation receipts whose members are still
     * published; receipts of replaced or inactive members are abandoned.
     */
    public synchronized int reconcilePendingReworkReceipts() {
        // After close the receipts have already been cleared, so there is nothing to retry.
        if (closed) return 0;
        int completed = 0;
        Iterator<Map.Entry<Path, PendingGroupReceipt>> iterator =
            pendingGroupReceipts.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingGroupReceipt receipt = iterator.next().getValue();
            // Re-read for every receipt, so a replacement made by evaluate between iterations is
            // noticed.
            Map<String, Slot> current = registered.get();
            boolean liveMember = true;
            for (Map.Entry<String, Slot> member : receipt.members().entrySet()) {
                Slot currentSlot = current.get(member.getKey());
                // A member is live only if its exact Slot is still published and still active. One
                // stale member abandons the whole receipt, because the receipt names every
                // member's image hash together.
                if (currentSlot != member.getValue()
                    || !currentSlot.route.active()) {
                    liveMember = false;
                    break;
                }
            }
            if (!liveMember) {
                iterator.remove();
                logger.accept("AO_MINIMAL phase=STALE_COORDINATED_RECEIPT_ABANDONED");
                continue;
            }
            try {
                // A file that already holds the exact payload is left alone, so a retry after an
                // earlier successful write does no extra I/O.
                if (!store.exists(receipt.path())
                    || !store.read(receipt.path()).equals(receipt.payload())) {
                    store.text(receipt.path(), receipt.payload());
                }
                for (Slot member : receipt.members().values()) {
                    // Only members still marked as receipt-pending receive the completed status; a
                    // member whose status has since moved on keeps it.
                    if ("ACTIVE_REWORK_RECEIPT_PENDING".equals(member.status)) {
                        member.status = receipt.completedStatus();
                    }
                }
                iterator.remove();
                completed++;
            } catch (IOException io) {
                logger.accept("AO_MINIMAL phase=COORDINATED_REWORK_RECEIPT_PENDING error="
                    + io.getClass().getSimpleName());
            }
        }
        // Refreshes the lock-free count after removals.
        pendingReceiptCount = pendingGroupReceipts.size();
        return completed;
    }
    public int pendingReworkReceipts() {
        return pendingReceiptCount;
    }
    /**
     * Ensures at most one receipt-retry task is outstanding at a time.
     */
    private final AtomicBoolean receiptReconciliationScheduled =
        new AtomicBoolean();
    /** Schedules a receipt retry on the asynchronous worker instead of doing it inline. */
    public void requestReceiptReconciliation() {
        // Returns early when closed, when no receipts are pending, or when a retry task is already
        // scheduled.
        if (closed || pendingReworkReceipts() == 0
            || !receiptReconciliationScheduled.compareAndSet(false, true)) return;
        try {
            offTickWorker.execute(() -> {
                try {
                    reconcilePendingReworkReceipts();
                } finally {
                    // Reset in finally so that a reconcile which throws does not block later
                    // requests.
                    receiptReconciliationScheduled.set(false);
                }
            });
        } catch (RejectedExecutionException stopped) {
            // The flag is cleared on rejection so that a later request can try again.
            receiptReconciliationScheduled.set(false);
            logger.accept("AO_MINIMAL phase=REWORK_RECEIPT_WORKER_UNAVAILABLE");
        }
    }
    /**
     * Plays the same role for recoverObservedFailures: at most one recovery task is outstanding.
     */
    private final AtomicBoolean recoveryScheduled = new AtomicBoolean();
    /**
     * Volatile and rechecked after every stretch of unlocked work, so staging and recovery notice
     * a close that happens midway.
     */
    private volatile boolean closed;

    public MaintenanceAutonomousSupervisor(Store store,
        Scope scope,
        Consumer<String> logger,
        Executor worker) {
        if (worker == null) {
            throw new IllegalArgumentException(
                "An asynchronous host worker is required");
        }
        this.store = store;
        this.scope = scope;
        this.logger = logger;
        this.offTickWorker = worker;
    }

    /**
     * Registers a contract, keeping an existing one that already holds the
     * same or stronger evidence confirmed by the oracle.
     */
    public synchronized void register(
        MaintenanceAutonomousRepair.Contract contract) {
        // Synchronized, so registration is serialized with adoption commits, receipt
        // reconciliation and close.
        if (closed) throw new IllegalStateException("Supervisor is closed");
        if (contract == null) throw new IllegalArgumentException(
            "Missing repair contract");
        Slot existing = slot(contract.subsystem());
        if (existing != null) {
            // The existing slot is kept when the incoming contract adds nothing. For example,
            // existing observed rows [([1,2],3), ([4,5],9)] with incoming [([4,5],9)] and the same
            // shape keep the old slot if the oracle still reproduces the incoming rows. Any new
            // row or any change in shape builds a new slot.
            if (sameOrStrongerEvidence(existing.contract, contract)
                && freshOracleAgrees(contract)) return;
        }
        // The new route is built even when the existing route is active; the old route is rolled
        // back only after the new slot is visible, so the subsystem never disappears from the map
        // during the swap.
        Slot next = new Slot(contract, new MaintenanceAutonomousRepair(
            store, scope, logger, contract));
        Slot prior = publishOne(contract.subsystem(), next);
        if (prior != null && prior.route.active()) {
            prior.route.rollback("CONTRACT_REPLACED_BY_FRESH_EVIDENCE");
        }
    }

    /** Stages a verified AO tool and publishes it if the observed slot is unchanged. */
    public MaintenanceAutonomousRepair.Outcome adoptVerifiedTool(
        MaintenanceAutonomousRepair.Contract contract,
        MaintenanceCapabilityStudio.Result verified) throws IOException {
        if (closed) throw new IllegalStateException("Supervisor is closed");
        if (contract == null || verified == null)
            throw new IllegalArgumentException("Missing verified repair");
        // Retries pending receipts before this adoption can replace their members, which would
        // otherwise cause those receipts to be abandoned.
        reconcilePendingReworkReceipts();
        Slot observed;
        synchronized (this) {
            if (closed) throw new IllegalStateException("Supervisor is closed");
            observed = slot(contract.subsystem());
            // Reuse requires an active route, the same image hash, identical evidence in the same
            // order, and an oracle that still agrees. When all hold, nothing is staged and no new
            // slot is made.
            if (observed != null && observed.route.active()
                && verified.hash().equals(observed.route.activeImageHash())
                && sameEvidence(observed.contract, contract)
                && freshOracleAgrees(contract)) {
                // Retries a receipt left unwritten earlier. A failure keeps the route active and
                // records the pending state in the status only.
                if (observed.route.receiptPending()) {
                    try {
                        observed.route.confirmStagedReceipt();
                        observed.status =
                            "UNCHANGED_VERIFIED_AO_TOOL_RECEIPT_RECOVERED";
                    } catch (IOException pending) {
                        observed.status = "ACTIVE_RECEIPT_PENDING";
                        logger.accept("AO_MINIMAL phase=AO_LOCAL_ROUTE_RECEIPT_PENDING subsystem="
                            + contract.subsystem() + " error="
                            + pending.getClass().getSimpleName());
                    }
                } else {
                    observed.status = "UNCHANGED_VERIFIED_AO_TOOL_REUSED";
                }
                // The outcome reports the route as active even when the receipt is still pending.
                return new MaintenanceAutonomousRepair.Outcome(observed.status,
                    verified.hash(), true, "same_world_same_image_fresh_oracle_witnesses");
            }
        }
        // Built and staged outside the monitor, so that slow staging does not block register,
        // close or the other adoptions.
        Slot candidate = new Slot(contract, new MaintenanceAutonomousRepair(
            store, scope, logger, contract));
        // Staging runs outside the supervisor monitor; publication is
        // re-checked against the observed slot under the monitor.
        MaintenanceAutonomousRepair.Outcome published = candidate.route
            .stageVerifiedTool(verified);
        // A staging result that is not active is returned unchanged, and nothing is published.
        if (!published.active()) return published;
        synchronized (this) {
            if (closed) {
                // If the supervisor closed while staging ran, the staged candidate is rolled back
                // instead of being published into an emptied map.
                candidate.route.rollback("SCOPE_CLOSED_DURING_ADOPTION");
                return new MaintenanceAutonomousRepair.Outcome(
                    "SCOPE_CLOSED_DURING_ADOPTION", "", false,
                    "verification_only_no_publication");
            }
            // Publication requires the subsystem to still map to the observed slot, which may be
            // null, meaning the subsystem must still be absent. A register or adoption in between
            // makes this fail, and the candidate is rolled back.
            if (!publishIfUnchanged(contract.subsystem(), observed, candidate)) {
                candidate.route.rollback("CONTRACT_CHANGED_DURING_ADOPTION");
                return new MaintenanceAutonomousRepair.Outcome(
                    "CONTRACT_DRIFT_RETRY_WITH_NEW_EVIDENCE", "", false,
                    "stale_observed_contract_not_published");
            }
            // The status is set before confirming the receipt, so that a receipt failure can
            // override it.
            candidate.status = "GENERATED_AO_TOOL_INSTALLED_AND_EXECUTED";
            // The previous route is rolled back only after the candidate is published.
            if (observed != null && observed.route.active()) {
                observed.route.rollback("REPLACED_BY_VERIFIED_GENERATION");
            }
            try {
                candidate.route.confirmStagedReceipt();
            } catch (IOException pending) {
                candidate.status = "ACTIVE_RECEIPT_PENDING";
                logger.accept("AO_MINIMAL phase=AO_LOCAL_ROUTE_RECEIPT_PENDING subsystem="
                    + contract.subsystem() + " error="
                    + pending.getClass().getSimpleName());
            }
        }
        return new MaintenanceAutonomousRepair.Outcome(candidate.status,
            verified.hash(), true, "fresh_oracle_witness_and_runtime_execution");
    }

    /**
     * True when the shapes match and every incoming row, in the observed list and in the
     * independent list, also appears in the existing contract. Order is ignored and repeated rows
     * match the same owned row.
     */
    private static boolean sameOrStrongerEvidence(
        MaintenanceAutonomousRepair.Contract existing,
        MaintenanceAutonomousRepair.Contract incoming) {
        return sameContractShape(existing, incoming)
            && containsExamples(existing.observed(), incoming.observed())
            && containsExamples(existing.independent(), incoming.independent());
    }

    /**
     * Example: superset [([1,2],3), ([4,5],9)] with subset [([4,5],9)] gives true; subset
     * [([4,5],8)] gives false because the output differs. An empty subset always gives true.
     */
    private static boolean containsExamples(
        List<MaintenanceCapabilityLearner.Example> superset,
        List<MaintenanceCapabilityLearner.Example> subset) {
        for (MaintenanceCapabilityLearner.Example wanted : subset) {
            boolean found = false;
            for (MaintenanceCapabilityLearner.Example owned : superset) {
                if (owned.output() == wanted.output()
                    && Arrays.equals(owned.inputs(), wanted.inputs())) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Inventories are compared with equals, but currentImplementation and independentOracle are
     * compared by reference, so a distinct but equivalent oracle object counts as a different
     * shape.
     */
    private static boolean sameContractShape(
        MaintenanceAutonomousRepair.Contract left,
        MaintenanceAutonomousRepair.Contract right) {
        return left.arity() == right.arity() && left.depth() == right.depth()
            && left.subsystem().equals(right.subsystem())
            && left.inputInventory().equals(right.inputInventory())
            && left.constantInventory().equals(right.constantInventory())
            && left.operatorInventory().equals(right.operatorInventory())
            && left.currentImplementation() == right.currentImplementation()
            && left.independentOracle() == right.independentOracle();
    }

    /**
     * Stricter than sameOrStrongerEvidence: both example lists must have the same length and the
     * same rows in the same positions.
     */
    private static boolean sameEvidence(
        MaintenanceAutonomousRepair.Contract left,
        MaintenanceAutonomousRepair.Contract right) {
        if (!sameContractShape(left, right)) return false;
        return equalExamples(left.observed(), right.observed())
            && equalExamples(left.independent(), right.independent());
    }

    /**
     * Example: [a,b] against [b,a] gives false, although containsExamples would accept either as a
     * subset of the other.
     */
    private static boolean equalExamples(
        List<MaintenanceCapabilityLearner.Example> left,
        List<MaintenanceCapabilityLearner.Example> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            if (left.get(index).output() != right.get(index).output()
                || !Arrays.equals(left.get(index).inputs(),
                right.get(index).inputs())) return false;
        }
        return true;
    }

    /**
     * Recomputes every observed and independent row with the contract's oracle. Any mismatch or
     * RuntimeException gives false, and a contract with no rows gives true.
     */
    private static boolean freshOracleAgrees(
        MaintenanceAutonomousRepair.Contract contract) {
        try {
            for (MaintenanceCapabilityLearner.Example row : contract.observed()) {
                if (contract.independentOracle().compute(row.inputs())
                    != row.output()) return false;
            }
            for (MaintenanceCapabilityLearner.Example row : contract.independent()) {
                if (contract.independentOracle().compute(row.inputs())
                    != row.output()) return false;
            }
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /**
     * Matches on pack and world only; a null candidate never matches.
     */
    public boolean matchesScope(Scope candidate) {
        return candidate != null
            && scope.pack().equals(candidate.pack())
            && scope.world().equals(candidate.world());
    }

    public record VerifiedChange(
        MaintenanceAutonomousRepair.Contract contract,
        MaintenanceCapabilityStudio.Result program) {
        /**
         * Rejects a missing contract or program at construction, so adoptVerifiedRework can
         * dereference both without further checks.
         */
        public VerifiedChange {
            if (contract == null || program == null)
                throw new IllegalArgumentException("Incomplete repair change");
        }
    }
    public record ReworkOutcome(String status, boolean active,
        Map<String, String> decisions) {
        public ReworkOutcome {
            // Map.copyOf makes the decisions immutable and throws NullPointerException for a null
            // map, key or value.
            decisions = Map.copyOf(decisions);
        }
    }
    /** Token tying a recovery rework to its worker thread and the slots it observed. */
    static final class ReworkCheckpoint {
        private final MaintenanceAutonomousSupervisor owner;
        private final Thread worker;
        /**
         * Copied, so later changes to the caller's due map do not alter the frozen set.
         */
        private final Map<String, Slot> snapshot;
        private ReworkCheckpoint(MaintenanceAutonomousSupervisor owner,
            Map<String, Slot> snapshot) {
            this.owner = owner;
            // The thread is captured when the checkpoint is made, and adoptVerifiedRework accepts
            // the checkpoint only on that same thread.
            this.worker = Thread.currentThread();
            this.snapshot = Map.copyOf(snapshot);
        }
    }
    private ReworkCheckpoint checkpoint(Map<String, Slot> active) {
        return new ReworkCheckpoint(this, active);
    }
    /**
     * Verifies a multi-subsystem AO-local rework as one transaction.  Active
     * routes remain untouched while the candidates are staged; only after all
     * candidates pass are they published together.
     */
    public ReworkOutcome adoptVerifiedRework(
        Map<String, VerifiedChange> verified) throws IOException {
        // Without a checkpoint, the commit refuses to replace any slot that is currently queued
        // for recovery.
        return adoptVerifiedRework(verified, null);
    }
    /** Commits only if every observed component still belongs to the frozen set. */
    ReworkOutcome adoptVerifiedRework(Map<String, VerifiedChange> verified,
        ReworkCheckpoint checkpoint) throws IOException {
        if (verified == null || verified.isEmpty())
            throw new IllegalArgumentException("Empty AO rework");
        // Retries pending receipts before the expected snapshot is taken, so they are handled
        // against the slots that are published now.
        reconcilePendingReworkReceipts();
        // A checkpoint must come from this supervisor, be used on the thread that made it, and
        // cover exactly the requested subsystems.
        if (checkpoint != null
            && (checkpoint.owner != this
            || checkpoint.worker != Thread.currentThread()
            || !checkpoint.snapshot.keySet().equals(verified.keySet())))
            throw new IllegalArgumentException("Foreign or stale recovery checkpoint");
        // Captured without the lock, before staging; the commit compares each candidate's current
        // slot against it by reference.
        Map<String, Slot> expected = registered.get();
        if (closed) throw new IllegalStateException("Supervisor closed");
        // Checks up front that every slot frozen by the checkpoint is still published, so no
        // staging work is spent on a set that has already drifted.
        if (checkpoint != null) {
            for (String subsystem : verified.keySet()) {
                if (expected.get(subsystem) != checkpoint.snapshot.get(subsystem))
                    return new ReworkOutcome(
                        "REWORK_CONTRACT_DRIFT_RETRY_WITH_FRESH_EVIDENCE",
                        false, Map.of());
            }
        }
        // Filled in staging order. Unless committed is set, the finally block rolls back every
        // candidate whose route is active, including those staged before a rejection or an
        // exception.
        Map<String, Slot> candidates = new LinkedHashMap<>();
        Map<String, String> decisions = new LinkedHashMap<>();
        boolean committed = false;
        try {
            // Stage every candidate in deterministic order.
        for (Map.Entry<String, VerifiedChange> entry :
            new TreeMap<>(verified).entrySet()) {
            String subsystem = entry.getKey();
            VerifiedChange change = entry.getValue();
            // Each map key must equal its contract's subsystem, otherwise a change could be
            // published under the wrong name.
            if (subsystem == null || change == null
                || !subsystem.equals(change.contract().subsystem()))
                throw new IllegalArgumentException("Rework identity mismatch");
            Slot candidate = new Slot(change.contract(),
                new MaintenanceAutonomousRepair(store, scope, logger,
                change.contract()));
            // Recorded before staging, so the finally block also sees a candidate whose staging
            // throws.
            candidates.put(subsystem, candidate);
            MaintenanceAutonomousRepair.Outcome staged = candidate
                .route.stageVerifiedTool(change.program());
            candidate.status = staged.status();
            decisions.put(subsystem, staged.status());
            // The first rejection stops staging; decisions hold the rows up to and including the
            // rejected one.
            if (!staged.active()) {
                return new ReworkOutcome("REWORK_REJECTED_NO_PARTIAL_PUBLICATION",
                    false, decisions);
            }
        }
            // Commit all prepared images together.
        synchronized (this) {
            if (closed) return new ReworkOutcome("REWORK_SCOPE_CLOSED", false, decisions);
            Map<String, Slot> current = registered.get();
            for (String subsystem : candidates.keySet()) {
                Slot initial = expected.get(subsystem);
                // A candidate drifts when its slot changed since staging began. It also drifts
                // when its slot is queued for recovery and the checkpoint does not own that slot:
                // with no checkpoint, a queued initial slot always drifts, while a checkpoint
                // whose snapshot holds that same slot lets it through.
                if (current.get(subsystem) != initial
                    || (initial != null && initial.queued.get()
                    && (checkpoint == null || checkpoint.snapshot.get(subsystem) != initial))) {
                    return new ReworkOutcome(
                        "REWORK_CONTRACT_DRIFT_RETRY_WITH_FRESH_EVIDENCE",
                        false, decisions);
                }
            }
            // All candidates go into one copy and one compare-and-set, so either every candidate
            // becomes visible or none does.
            Map<String, Slot> replacement = new HashMap<>(current);
            replacement.putAll(candidates);
            // Can fail only if a writer outside the monitor, such as evaluate's replaceSlot,
            // swapped the map after current was read.
            if (!registered.compareAndSet(current, Map.copyOf(replacement)))
                return new ReworkOutcome("REWORK_CONCURRENT_EVIDENCE_RETRY",
                    false, decisions);
            // From here the candidates are published, so the finally block must not roll them
            // back.
            committed = true;
            String activeStatus = checkpoint == null
                ? "VERIFIED_AO_LOCAL_REWORK_INSTALLED"
                : "NATURAL_FAILURE_COORDINATED_REWORK_INSTALLED";
            for (Slot staged : candidates.values()) {
                staged.status = activeStatus;
            }
            // Previous routes are taken from the snapshot that was just replaced and are rolled
            // back after the new ones are visible.
            for (String subsystem : candidates.keySet()) {
                Slot previous = current.get(subsystem);
                if (previous != null && previous.route.active()) {
                    previous.route.rollback("REPLACED_BY_VERIFIED_MULTI_COMPONENT_REWORK");
                }
            }
            // One coordinated confirmation names every final image hash.
            StringBuilder text = new StringBuilder("AO_INTERNAL_COORDINATED_REWORK_V1\n")
                .append("pack=").append(scope.pack()).append('\n')
                .append("world=").append(scope.world()).append('\n')
                .append("status=PUBLISHED_IN_ACTIVE_WORLD\n");
            // Components are sorted by name, so the same set of images always produces the same
            // body.
            for (Map.Entry<String, Slot> entry : new TreeMap<>(candidates).entrySet()) {
                text.append("component=").append(entry.getKey()).append(" image_sha256=")
                    .append(entry.getValue().route.activeImageHash()).append('\n');
            }
            String body = text.toString();
            // The path is generated/maintenance/repairs/<pack>/<world>/coordinated-<first 24
            // characters of the body digest>.route, so an identical body maps to the same file.
            Path receipt = Path.of("generated", "maintenance", "repairs",
                scope.pack(), scope.world(), "coordinated-"
                + Digests.sha256(body).substring(0, 24) + ".route");
            // The checksum line covers the body only, not itself.
            String payload = body + "checksum=" + Digests.sha256(body) + "\n";
            PendingGroupReceipt pending = new PendingGroupReceipt(
                receipt, payload, Map.copyOf(candidates), activeStatus);
            // Registered before the write, so a failed write remains for
            // reconcilePendingReworkReceipts to retry.
            pendingGroupReceipts.put(receipt, pending);
            pendingReceiptCount = pendingGroupReceipts.size();
            try {
                store.text(receipt, payload);
                pendingGroupReceipts.remove(receipt);
                pendingReceiptCount = pendingGroupReceipts.size();
            } catch (IOException receiptFailure) {
                // Members stay published and active; reconcile later moves them from this pending
                // status to activeStatus.
                for (Slot active : candidates.values()) {
                    active.status = "ACTIVE_REWORK_RECEIPT_PENDING";
                }
                logger.accept("AO_MINIMAL phase=COORDINATED_REWORK_RECEIPT_PENDING error="
                    + receiptFailure.getClass().getSimpleName());
                return new ReworkOutcome(
                    "VERIFIED_AO_LOCAL_REWORK_RECEIPT_PENDING", true, decisions);
            }
            return new ReworkOutcome(
                "VERIFIED_AO_LOCAL_REWORK_INSTALLED", true, decisions);
        }
        } finally {
            if (!committed) {
                // Rolls back only candidates that are active, so a candidate that never finished
                // staging is left as it is.
                for (Slot candidate : candidates.values()) {
                    if (candidate.route.active()) {
                        candidate.route.rollback(
                            "REWORK_ABORTED_WITHOUT_PARTIAL_PUBLICATION");
                    }
                }
            }
        }
    }

    public long witnessedCalls(String subsystem) {
        // Returns zero for an unregistered subsystem.
        Slot existing = slot(subsystem);
        return existing == null ? 0
            : existing.route.witnessedCalls();
    }

    /** Executes the active route, or returns the independent oracle's answer when none is active. */
    public long evaluate(String subsystem, long... input) {
        // The lookup comes before the closed check; after close the map is empty, so callers get
        // IllegalArgumentException instead.
        Slot existing = slot(subsystem);
        if (existing == null) {
            throw new IllegalArgumentException(
                "Unregistered internal contract: " + subsystem);
        }
        if (closed) throw new IllegalStateException("Supervisor is closed");
        if (input == null || input.length != existing.contract.arity()) {
            throw new IllegalArgumentException("Internal slot input arity changed");
        }
        // Cloned so that a caller changing its array later cannot alter recorded evidence; the
        // oracle and the implementation each get their own further clone.
        long[] safeInput = input.clone();
        if (existing.route.active()) {
            long answer = existing.route.compute(safeInput);
            // compute can leave the route inactive; that answer is still returned, but the input
            // becomes a new observed row.
            if (!existing.route.active()) {
                existing.status = "LIVE_ROUTE_ROLLED_BACK_AWAIT_NEW_EVIDENCE";
                // The rolled-back slot is replaced by one carrying this live
                // observation as additional evidence.
                Slot evidenceAware = extendEvidence(existing, safeInput, answer);
                // The evidence slot is published only if the input was unseen and nobody replaced
                // the slot first; losing the race is silent.
                if (evidenceAware != existing) {
                    replaceSlot(subsystem, existing, evidenceAware);
                }
            }
            return answer;
        }
        long verifiedFallback = existing.contract
            .independentOracle().compute(safeInput.clone());
        long current;
        // The independent oracle supplies the returned answer; the current
        // implementation is only compared against it.
        boolean missingOrMismatch =
            existing.contract.currentImplementation() == null;
        if (!missingOrMismatch) {
            try {
                current = existing.contract.currentImplementation()
                    .compute(safeInput.clone());
                missingOrMismatch = current != verifiedFallback;
            } catch (RuntimeException ignored) {
                missingOrMismatch = true;
            }
        }
        // Trace for a first unseen input of a missing capability: a new slot with that row is
        // published, and its fresh flags are false, so the reopen branch below is skipped and the
        // slot is queued at the end.
        if (missingOrMismatch && existing.contract.currentImplementation() == null
            && !existing.investigated.get() && !existing.queued.get()) {
            Slot firstEvidence = extendEvidence(
                existing, safeInput, verifiedFallback,
                "FIRST_LIVE_EVIDENCE_FOR_MISSING_CAPABILITY");
            if (firstEvidence != existing
                && replaceSlot(subsystem, existing, firstEvidence)) {
                existing = firstEvidence;
            }
        }
        // An already investigated missing capability is reopened when a new
        // live observation arrives.
        if (missingOrMismatch && existing.contract.currentImplementation() == null
            && existing.investigated.get() && !existing.queued.get()) {
            // An investigated slot only reopens on an input not yet in its evidence; a repeated
            // input returns the same slot, so nothing is queued again.
            Slot reopened = extendEvidence(
                existing, safeInput, verifiedFallback,
                "NEW_LIVE_EVIDENCE_REOPENED_MISSING_CAPABILITY");
            if (reopened != existing
                && replaceSlot(subsystem, existing, reopened)) {
                existing = reopened;
            }
        }
        // Applies to an implementation that disagrees, but only on a slot not yet investigated and
        // only for an input absent from both example lists.
        if (missingOrMismatch
            && existing.contract.currentImplementation() != null
            && !existing.investigated.get()
            && existing.contract.observed().stream().noneMatch(
            row -> Arrays.equals(row.inputs(), safeInput))
            && existing.contract.independent().stream().noneMatch(
            row -> Arrays.equals(row.inputs(), safeInput))) {
            List<MaintenanceCapabilityLearner.Example> grown =
                new ArrayList<>(existing.contract.observed());
            grown.add(new MaintenanceCapabilityLearner.Example(
                safeInput, verifiedFallback));
            MaintenanceAutonomousRepair.Contract fresh =
                new MaintenanceAutonomousRepair.Contract(
                existing.contract.subsystem(), existing.contract.arity(),
                existing.contract.independentOracle(),
                existing.contract.currentImplementation(), grown,
                existing.contract.independent(), existing.contract.inputInventory(),
                existing.contract.constantInventory(),
                existing.contract.operatorInventory(), existing.contract.depth());
            Slot revised = new Slot(fresh, new MaintenanceAutonomousRepair(
                store, scope, logger, fresh));
            if (replaceSlot(subsystem, existing, revised)) existing = revised;
        }
        Slot due = existing;
        // The compare-and-set lets only one concurrent caller queue this slot; every replacement
        // slot made above starts uninvestigated, so it qualifies.
        if (missingOrMismatch && due.investigated.compareAndSet(false, true)) {
            due.queued.set(true);
            scheduleRecovery();
        }
        // On this path the oracle's answer is always the one returned, whatever the implementation
        // produced.
        return verifiedFallback;
    }

    private void scheduleRecovery() {
        // Returns early when closed or when a recovery task is already outstanding.
        if (closed || !recoveryScheduled.compareAndSet(false, true)) return;
        try {
            offTickWorker.execute(this::recoverObservedFailures);
        } catch (RejectedExecutionException unavailable) {
            recoveryScheduled.set(false);
            // On rejection, every queued slot is unqueued and marked uninvestigated, so the next
            // mismatching evaluate call can queue it again.
            for (Slot pending : registered.get().values()) {
                if (pending.queued.compareAndSet(true, false)) {
                    pending.investigated.set(false);
                    pending.status = "WORKER_UNAVAILABLE_RETRY_ON_NEXT_OBSERVATION";
                }
            }
        }
    }
    private void recoverObservedFailures() {
        // Frozen list of the slots this run handles; the finally block clears the flags of exactly
        // these.
        Map<String, Slot> due =
            new LinkedHashMap<>();
        try {
            if (closed) return;
            // Retries pending receipts first, so that they are handled before this run may replace
            // their members.
            reconcilePendingReworkReceipts();
            for (Map.Entry<String, Slot> entry :
                registered.get().entrySet()) {
                if (entry.getValue().queued.get()) {
                    due.put(entry.getKey(), entry.getValue());
                }
            }
            // Example: two queued subsystems, a and b, get one grouped rebuild first; if that
            // rebuild publishes, the run ends here. A single queued slot goes straight to
            // individual repair.
            if (due.size() > 1) {
                Map<String, MaintenanceAutonomousRepair.Contract> request =
                    new LinkedHashMap<>();
                for (Map.Entry<String, Slot> entry : due.entrySet()) {
                    request.put(entry.getKey(), entry.getValue().contract);
                }
                try {
                    ReworkOutcome grouped = new MaintenanceCapabilityAutobuilder(
                        store, scope, logger)
                        .rebuildObservedRework(request, this,
                        checkpoint(due));
                    if (grouped.active()) return;
                    logger.accept("AO_MINIMAL phase=COORDINATED_REWORK_PENDING reason="
                        + grouped.status());
                } catch (IOException | RuntimeException failed) {
                    logger.accept("AO_MINIMAL phase=COORDINATED_REWORK_PENDING error="
                        + failed.getClass().getSimpleName());
                }
            }
            for (Map.Entry<String, Slot> entry : due.entrySet()) {
                String subsystem = entry.getKey();
                Slot observed = entry.getValue();
                // Skips a slot already replaced by evaluate or by an adoption, because its
                // contract is out of date.
                if (closed || slot(subsystem) != observed) continue;
                try {
                    MaintenanceAutonomousRepair.Outcome outcome =
                        observed.route.investigateAndInstall();
                    // Rechecks after the install, because the slot may have changed while
                    // investigateAndInstall ran outside any lock.
                    if (closed || slot(subsystem) != observed) {
                        observed.route.rollback(
                            "SCOPE_OR_CONTRACT_CHANGED_DURING_REPAIR");
                    } else observed.status = outcome.status();
                } catch (IOException | RuntimeException failed) {
                    // The failure is kept in the status; investigated stays true, so only new
                    // evidence reopens the slot.
                    observed.status = "RESEARCH_PENDING_"
                        + failed.getClass().getSimpleName();
                    logger.accept("AO_MINIMAL phase=AUTO_REPAIR_WORKER_PENDING subsystem="
                        + subsystem + " error=" + failed.getClass().getSimpleName());
                }
            }
        } finally {
            // Only slots from this run are unqueued; slots queued after the snapshot keep their
            // flag and trigger the reschedule below.
            for (Slot observed : due.values()) {
                observed.queued.set(false);
            }
            recoveryScheduled.set(false);
            if (!closed && registered.get().values().stream()
                    .anyMatch(pending -> pending.queued.get())) {
                // Observations may have arrived while draining a completed group.
                scheduleRecovery();
            }
        }
    }

    /**
     * Uses the counterexample status when a live route rolled back on this input.
     */
    private Slot extendEvidence(Slot existing, long[] safeInput,
        long verifiedFallback) {
        return extendEvidence(existing, safeInput, verifiedFallback,
            "NEW_LIVE_COUNTEREXAMPLE_RESEARCH_AVAILABLE");
    }
    private Slot extendEvidence(Slot existing, long[] safeInput,
        long verifiedFallback, String status) {
        // A row is added only when the input appears in neither example list; otherwise the same
        // instance is returned, which callers treat as nothing to publish.
        if (!existing.contract.observed().stream().anyMatch(row ->
            Arrays.equals(row.inputs(), safeInput))
            && !existing.contract.independent().stream().anyMatch(row ->
            Arrays.equals(row.inputs(), safeInput))) {
            List<MaintenanceCapabilityLearner.Example> grown =
                new ArrayList<>(existing.contract.observed());
            // The new row joins the observed list; the independent list is carried over unchanged.
            grown.add(new MaintenanceCapabilityLearner.Example(
                safeInput, verifiedFallback));
            MaintenanceAutonomousRepair.Contract fresh =
                new MaintenanceAutonomousRepair.Contract(
                existing.contract.subsystem(), existing.contract.arity(),
                existing.contract.independentOracle(),
                existing.contract.currentImplementation(), grown,
                existing.contract.independent(), existing.contract.inputInventory(),
                existing.contract.constantInventory(),
                existing.contract.operatorInventory(), existing.contract.depth());
            // A fresh route and fresh flags, so the new slot can be investigated and queued again.
            Slot revised = new Slot(fresh, new MaintenanceAutonomousRepair(
                store, scope, logger, fresh));
            revised.status = status;
            return revised;
        }
        return existing;
    }

    public String summary() {
        Map<String, Slot> slots = registered.get();
        long active = 0;
        long pending = 0;
        long queued = 0;
        for (Slot registeredSlot : slots.values()) {
            // pending here counts inactive routes; pending receipts are reported separately.
            if (registeredSlot.route.active()) active++;
            else pending++;
            if (registeredSlot.queued.get()) queued++;
        }
        return "routes=" + slots.size()
            + ",active=" + active + ",pending=" + pending
            + ",queued=" + queued
            + ",pending_rework_receipts=" + pendingReworkReceipts();
    }
    public String status(String subsystem) {
        Slot existing = slot(subsystem);
        // Returns NOT_REGISTERED for an unknown subsystem, which is also the answer for every
        // subsystem after close.
        return existing == null ? "NOT_REGISTERED" : existing.status;
    }
    public boolean active(String subsystem) {
        Slot existing = slot(subsystem);
        return existing != null && existing.route.active();
    }
    public boolean queued(String subsystem) {
        Slot existing = slot(subsystem);
        return existing != null && existing.queued.get();
    }
    @Override
    public synchronized void close() {
        // Set first, so that unlocked work rechecking closed stops publishing. Active routes are
        // then rolled back, the map is emptied, and pending receipts are dropped without being
        // written.
        closed = true;
        for (Slot existing : registered.get().values()) {
            if (existing.route.active()) existing.route.rollback("SCOPE_CLOSED");
        }
        registered.set(Map.of());
        pendingGroupReceipts.clear();
        pendingReceiptCount = 0;
    }
}
