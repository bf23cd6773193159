/*
 * Changes one long value in world maintenance data in two phases. prepare checks the inputs,
 * obtains a candidate through MaintenanceStateLiveTransaction and runs it once on a shadow ledger
 * seeded with the observed value. It records the expected value, version and read count, plus the
 * resulting state, in a Plan whose id is a digest of its inputs. commit runs on the port's owner
 * thread: it observes again, rejects any drift and writes through compareAndWrite, returning a
 * Receipt and a one-shot Rollback. Every rejection instead returns version -1 and no Rollback.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Prepares, commits and rolls back a verified long-state change to AO-owned world maintenance
 * data through a typed world port.
 */
public final class MaintenanceWorldCommitBridge {
    /**
     * Written as the authority of every Receipt, accepted or rejected.
     */
    public static final String PRIVATE_TARGET = "AO_OWNED_WORLD_MAINTENANCE_DATA_V1";

    private MaintenanceWorldCommitBridge() {
    }

    /**
     * version and reads must be non-negative. commit compares both against the values seen at
     * prepare time.
     */
    public record Observation(Scope scope, long value, long version, long reads, String lastPlanId) {
        public Observation {
            Objects.requireNonNull(scope);
            Objects.requireNonNull(lastPlanId);
            if (version < 0 || reads < 0)
                throw new IllegalArgumentException("Invalid world data generation");
        }
    }

    public interface WorldPort {
        Scope scope();

        boolean isOwnerThread();

        Observation observe();

        /**
         * commit treats false as a retryable conflict, and treats true as having moved the version
         * to expected.version() + 1.
         */
        boolean compareAndWrite(Observation expected, long newValue, String planId);

        /**
         * Rolls back a committed write identified by its committed version, read count and plan id.
         */
        boolean compareAndRollback(long committedVersion, long committedReads, long newValue,
                long previousValue, String planId);
    }

    public static final class Plan {
        private final Scope scope;
        private final String originalHash;
        private final String candidateHash;
        private final String planId;
        private final long expectedState;
        private final long expectedVersion;
        private final long expectedReads;
        private final long newState;
        private final long returnValue;
        private final long workerNanos;
        private final int witnesses;

        /**
         * method, descriptor, witnessHash, primary and secondary are not stored; they only feed
         * planId.
         */
        private Plan(Scope scope, String originalHash, String candidateHash, Observation observed,
                long newState, long returnValue, long workerNanos, int witnesses, String method,
                String descriptor, String witnessHash, long primary, long secondary) {
            this.scope = scope;
            this.originalHash = originalHash;
            this.candidateHash = candidateHash;
            this.expectedState = observed.value();
            this.expectedVersion = observed.version();
            this.expectedReads = observed.reads();
            this.newState = newState;
            this.returnValue = returnValue;
            this.workerNanos = workerNanos;
            this.witnesses = witnesses;
            // The id depends on the code hashes, call inputs and witnesses, but not on the
            // observed value, version or new state.
            this.planId = Digests.sha256("AO_PRIVATE_WORLD_COMMIT_V1|" + scope.pack() + "|"
                    + scope.world() + "|" + originalHash + "|" + candidateHash + "|" + method + "|"
                    + descriptor + "|" + witnessHash + "|" + primary + "|" + secondary);
        }

        public Scope scope() {
            return scope;
        }

        public String originalHash() {
            return originalHash;
        }

        public String candidateHash() {
            return candidateHash;
        }

        public String planId() {
            return planId;
        }

        public long expectedState() {
            return expectedState;
        }

        public long expectedVersion() {
            return expectedVersion;
        }

        public long newState() {
            return newState;
        }

        public long returnValue() {
            return returnValue;
        }

        public int witnesses() {
            return witnesses;
        }

        public long workerNanos() {
            return workerNanos;
        }
    }

    public record Receipt(String status, String planId, long version, long commitNanos,
            long workerNanos, String authority, String note) {
    }

    /**
     * rollback is null whenever the receipt is a rejection.
     */
    public record Applied(Receipt receipt, Rollback rollback) {
    }

    /** One-shot rollback of a committed world write. */
    public static final class Rollback {
        private final WorldPort port;
        private final Plan plan;
        private final long committedVersion;
        private final long committedReads;
        /**
         * Set only after a successful reverse, so a rejected or conflicting attempt can be
         * retried.
         */
        private boolean consumed;

        private Rollback(WorldPort port, Plan plan, long committedVersion, long committedReads) {
            this.port = port;
            this.plan = plan;
            this.committedVersion = committedVersion;
            this.committedReads = committedReads;
        }

        /**
         * synchronized so two concurrent calls cannot both pass the consumed check and roll back
         * twice.
         */
        public synchronized String reverse(Scope currentScope) {
            if (consumed)
                return "WORLD_ROLLBACK_ALREADY_CONSUMED";
            if (!plan.scope.equals(currentScope) || !port.scope().equals(currentScope))
                return "WORLD_ROLLBACK_SCOPE_REJECTED";
            if (!port.isOwnerThread())
                return "WORLD_ROLLBACK_WRONG_THREAD";
            // Restores the value observed at prepare time in place of the committed state, and
            // only for the recorded version, reads and plan id.
            boolean reverted = port.compareAndRollback(committedVersion, committedReads, plan.newState,
                    plan.expectedState, plan.planId);
            if (!reverted)
                return "WORLD_ROLLBACK_CONFLICT_PRESERVED_NEWER_STATE";
            consumed = true;
            return "AO_WORLD_PRIVATE_ROLLBACK_COMMITTED";
        }
    }

    public static Plan prepare(Store store, Scope scope, byte[] original, String method,
            String descriptor, List<MaintenanceStateSnapshotFoundry.Sample> independentWitnesses,
            Observation initial, long primary, long secondary) throws IOException {
        if (store == null || scope == null || initial == null || !scope.equals(initial.scope()))
            throw new IllegalArgumentException("Scope mismatch in world research");
        // Only the JVM descriptor of a method taking two longs and returning a long is accepted.
        if (!"(JJ)J".equals(descriptor))
            throw new IllegalArgumentException("World storage needs an explicit typed long-state adapter");
        if (independentWitnesses == null || independentWitnesses.isEmpty())
            throw new IllegalArgumentException("Independent state and return witnesses required");
        // The owner is a slash-separated internal class name, so only classes under this package's
        // path qualify.
        String owner = MaintenanceStateSnapshotFoundry.derive(original, method, descriptor).sourceOwner();
        if (!owner.startsWith("org/evrivel/minimal/"))
            throw new IllegalArgumentException("Foreign source cannot acquire AO-owned world-data authority");

        // This interval covers preparation and the shadow run; it becomes workerNanos.
        long started = System.nanoTime();
        MaintenanceStateLiveTransaction.Prepared prepared = MaintenanceStateLiveTransaction.prepare(
                store, scope, original, method, descriptor, independentWitnesses);
        if (prepared.candidateHash().equals(MaintenanceDynamicPrearmBridge.rawSha(original)))
            throw new IllegalArgumentException("Unchanged code is not a promoted optimization");

        // The shadow ledger is seeded with the observed value, so the trial run does not touch the
        // world.
        MaintenanceStateLiveTransaction.Ledger shadow = new MaintenanceStateLiveTransaction.Ledger(
                scope, initial.value());
        MaintenanceStateLiveTransaction.Applied applied = MaintenanceStateLiveTransaction.attempt(
                prepared, shadow, primary, secondary);
        // Any status other than this exact single-call witnessed commit aborts the preparation.
        if (!"AO_LOCAL_TRANSACTION_COMMITTED_SINGLE_CALL_WITNESSED".equals(applied.receipt().status()))
            throw new IllegalArgumentException("Shadow result disagrees with current original behavior: "
                    + applied.receipt().status());

        return new Plan(scope, MaintenanceDynamicPrearmBridge.rawSha(original), prepared.candidateHash(),
                initial, applied.receipt().after(), applied.receipt().returnValue(),
                System.nanoTime() - started, independentWitnesses.size(), method, descriptor,
                Digests.sha256(independentWitnesses.toString()), primary, secondary);
    }

    public static Applied commit(Plan plan, WorldPort port) {
        // Timing starts before validation, so every receipt, including rejections, reports elapsed
        // time.
        long started = System.nanoTime();
        if (plan == null || port == null)
            throw new IllegalArgumentException("No prepared world plan");
        if (!plan.scope.equals(port.scope()))
            return rejected("WORLD_SCOPE_REJECTED", plan, started);
        if (!port.isOwnerThread())
            return rejected("WORLD_WRONG_THREAD_REJECTED", plan, started);

        Observation current = port.observe();
        if (!plan.scope.equals(current.scope()))
            return rejected("WORLD_PORT_SCOPE_DRIFT", plan, started);
        // A matching last plan id means this plan's write is already in place.
        if (current.lastPlanId().equals(plan.planId))
            return rejected("WORLD_PLAN_ALREADY_APPLIED", plan, started);
        // Needs the same value and version and exactly one more read than at prepare time. A plan
        // prepared at reads 7 commits only when the port now reports 8.
        if (current.value() != plan.expectedState || current.version() != plan.expectedVersion
                || current.reads() != plan.expectedReads + 1)
            return rejected("WORLD_STALE_STATE_OR_OBSERVATION_RETRYABLE", plan, started);
        // Guards the version + 1 below against overflow.
        if (current.version() == Long.MAX_VALUE)
            return rejected("WORLD_VERSION_EXHAUSTED", plan, started);
        if (!port.compareAndWrite(current, plan.newState, plan.planId))
            return rejected("WORLD_ATOMIC_COMMIT_CONFLICT_RETRYABLE", plan, started);

        long committedVersion = current.version() + 1;
        Receipt receipt = new Receipt("AO_WORLD_PRIVATE_STATE_COMMITTED", plan.planId,
                committedVersion, System.nanoTime() - started, plan.workerNanos,
                PRIVATE_TARGET,
                "Physical AO-owned SavedData only; no foreign field access or causal FPS claim");
        // The Rollback keeps the committed version and this observation's read count, which
        // compareAndRollback later matches.
        return new Applied(receipt, new Rollback(port, plan, committedVersion, current.reads()));
    }

    private static Applied rejected(String status, Plan plan, long started) {
        return new Applied(new Receipt(status, plan.planId, -1, System.nanoTime() - started,
                plan.workerNanos, PRIVATE_TARGET, "No world state changed; no external permission"), null);
    }
}
