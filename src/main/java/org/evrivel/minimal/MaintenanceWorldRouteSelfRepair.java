/*
 * Decides whether a failed world-commit receipt may be replaced by a newly prepared plan, then
 * records the outcome. The checks run in a fixed order, and the first that fails returns a status
 * with no report id and no plan: both observations in the requested scope, a retryable failure
 * status, a fresh observation that differs in version or value, and a non-empty witness list. Once
 * all of them pass, the method tries to re-derive and prepare a plan. It then writes a receipt
 * named by a content hash, which is written once and afterwards only re-confirmed.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/** Regenerates one fresh world-route plan after typed drift; an existing receipt is never overwritten. */
public final class MaintenanceWorldRouteSelfRepair {
    private MaintenanceWorldRouteSelfRepair() {}

    /**
     * Status is set in every case; reportId and replacement are null for the early rejections, and
     * replacement is also null when the rebuild attempt fails.
     */
    public record Resolution(String status, String reportId, MaintenanceWorldCommitBridge.Plan replacement) {}

    /** Rebuilds a plan only for retryable failures with changed world state and independent witnesses. */
    public static Resolution investigate(Store store, Scope scope, byte[] observedSource, String method, String descriptor,
            List<MaintenanceStateSnapshotFoundry.Sample> independent, MaintenanceWorldCommitBridge.Observation oldObservation,
            MaintenanceWorldCommitBridge.Observation freshObservation, MaintenanceWorldCommitBridge.Receipt failed,
            long first, long second) throws IOException {
        Objects.requireNonNull(store); Objects.requireNonNull(scope); Objects.requireNonNull(failed);
        Objects.requireNonNull(oldObservation); Objects.requireNonNull(freshObservation);
        if (!scope.equals(oldObservation.scope()) || !scope.equals(freshObservation.scope())) {
            return new Resolution("REPAIR_SCOPE_REJECTED", null, null);
        }
        boolean stale = failed.status().equals("WORLD_STALE_STATE_OR_OBSERVATION_RETRYABLE")
                || failed.status().equals("WORLD_ATOMIC_COMMIT_CONFLICT_RETRYABLE");
        if (!stale) return new Resolution("REPAIR_REQUIRES_NEW_AUTHORITY_OR_CONTRACT", null, null);
        // Only a change in version or value counts as new evidence: old version 7 and value 3
        // against fresh version 7 and value 3 waits, while fresh version 8 and value 3 proceeds.
        if (freshObservation.version() == oldObservation.version()
                && freshObservation.value() == oldObservation.value()) {
            return new Resolution("REPAIR_WAIT_FOR_NEW_WORLD_STATE_EVIDENCE", null, null);
        }
        // This check also guarantees the list is non-null when its size is written into the
        // receipt below.
        if (independent == null || independent.isEmpty()) {
            return new Resolution("REPAIR_MISSING_INDEPENDENT_WITNESSES", null, null);
        }
        String sourceHash = MaintenanceDynamicPrearmBridge.rawSha(observedSource);
        // The old observation, the witnesses and the two long arguments are not hashed, so calls
        // that differ only in those share one report path and must then yield identical receipt
        // text.
        String id = Digests.sha256("AO_WORLD_ROUTE_REPAIR_V1|" + scope.pack() + "|" + scope.world() + "|" + sourceHash
                + "|" + method + "|" + descriptor + "|" + failed.status() + "|" + freshObservation.version()
                + "|" + freshObservation.value());
        MaintenanceWorldCommitBridge.Plan next = null;
        String status;
        try {
            MaintenanceStatefulRewriteWorkbench.Proposal proposal =
                    MaintenanceStatefulRewriteWorkbench.explore(observedSource, method, descriptor, independent);
            // A proposal with any other status becomes an IllegalArgumentException, so it reaches
            // the same catch as generator and preparation failures.
            if (!"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(proposal.status())) {
                throw new IllegalArgumentException("Generator no longer proves this rewrite");
            }
            MaintenanceStateSnapshotFoundry.Adapter adapter =
                    MaintenanceStateSnapshotFoundry.derive(observedSource, method, descriptor);
            // Retaining happens before prepare, so a prepare that throws still leaves the proposal
            // stored while the status reports a failure.
            MaintenanceStatefulRewriteWorkbench.retain(store, scope, proposal, adapter.sourceOwner(), method, descriptor);
            next = MaintenanceWorldCommitBridge.prepare(store, scope, observedSource, method, descriptor,
                    independent, freshObservation, first, second);
            status = "REPAIR_REBUILT_VERIFIED_PRIVATE_WORLD_PLAN";
        } catch (IllegalArgumentException | LinkageError e) {
            status = "REPAIR_UNMODELED_EFFECT_REQUIRES_NEW_VERIFIER";
        }
        // The receipt includes the status, so the same id reached with a different outcome
        // produces different text.
        String receipt = "AO_WORLD_ROUTE_SELF_REPAIR_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
                + "\nsource_sha256=" + sourceHash + "\nmethod=" + method + "\ndescriptor=" + descriptor
                + "\nprevious_failure=" + failed.status() + "\nold_generation=" + oldObservation.version()
                + "\nfresh_generation=" + freshObservation.version() + "\nwitnesses=" + independent.size()
                + "\nstatus=" + status + "\nauthority=AO_PRIVATE_WORLD_DATA_ONLY_NO_GAME_PATCH\n"
                + "next=" + (next == null ? "GENERATE_NEW_TYPED_EFFECT_VERIFIER" : "RECHECK_ON_OWNER_THREAD") + "\n";
        Path report = Path.of("readable", "maintenance", "world-route-repairs", id + ".txt");
        // An absent report is created; a present one must equal the newly built text, otherwise an
        // IOException is thrown and no Resolution is returned.
        if (!store.exists(report)) store.text(report, receipt);
        else if (!receipt.equals(store.read(report))) throw new IOException("Previously written repair receipt was changed");
        return new Resolution(status, id, next);
    }
}
