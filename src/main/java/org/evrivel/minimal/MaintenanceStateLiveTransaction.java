/*
 * Runs a candidate method rewrite next to its baseline on the ledger's current state, and commits
 * the candidate's final state only when both results agree and nothing touched the ledger in
 * between. prepare or baselineFallback builds a Prepared pair of adapters. attempt then captures a
 * Snapshot without counting it as a read, samples both adapters, runs a caller hook, and re-checks
 * version and read count under the ledger lock before writing. A commit returns a Rollback that
 * can undo it once, and only while the ledger still shows that commit's version and read count.
 * Rejections leave the ledger untouched and carry a null rollback.
 */
package org.evrivel.minimal;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/** AO-local live transactions over a scoped ledger, with shadow-checked commits and rollback. */
public final class MaintenanceStateLiveTransaction {
    private MaintenanceStateLiveTransaction() {}
    /**
     * Every write (owner change, commit, rollback) bumps version, and every observe bumps
     * observations. attempt and Rollback compare both counters to detect interference, and they
     * lock on this same instance that the synchronized methods use.
     */
    public static final class Ledger {
        private final Scope scope;
        private long state,version,observations;
        private final AtomicLong nextTransactionId=new AtomicLong();
        public Ledger(Scope scope,long state){this.scope=Objects.requireNonNull(scope);this.state=state;}
        public Scope scope(){return scope;}
        /**
         * This counts as a read: an observe between an attempt's capture and its commit makes that
         * commit fail as retryable, and an observe after a commit blocks its rollback.
         */
        public synchronized Snapshot observe(Scope requested){exactScope(requested);observations++;return snapshot();}
        public synchronized Snapshot changeByOwner(Scope requested,long value){exactScope(requested);state=value;version++;return snapshot();}
        private void exactScope(Scope requested){if(!scope.equals(requested))throw new IllegalArgumentException("AO-owned ledger scope differs");}
        private Snapshot snapshot(){return new Snapshot(state,version,observations);}
        /**
         * Unlike observe, this leaves the read counter alone, so attempt's own capture cannot fail
         * its later re-check.
         */
        private synchronized Snapshot capture(Scope requested){exactScope(requested);return snapshot();}
    }
    public record Snapshot(long state,long version,long reads){}
    public static final class Prepared {
        private final Scope scope;
        private final String originalHash,candidateHash;
        private final String method,descriptor;
        private final MaintenanceStateSnapshotFoundry.Adapter baseline;
        private final MaintenanceStateSnapshotFoundry.Adapter candidate;
        /**
         * Counts attempts where both adapters ran without throwing, whether or not their outcomes
         * matched or were committed.
         */
        private final AtomicLong executions=new AtomicLong();
        private Prepared(Scope scope,String original,String candidate,String method,String descriptor,MaintenanceStateSnapshotFoundry.Adapter baseline,MaintenanceStateSnapshotFoundry.Adapter adapter){this.scope=scope;this.originalHash=original;this.candidateHash=candidate;this.method=method;this.descriptor=descriptor;this.baseline=baseline;this.candidate=adapter;}
        public Scope scope(){return scope;}
        public String candidateHash(){return candidateHash;}
        public long executions(){return executions.get();}
    }
    /**
     * Both gates must pass: the workbench must report the reopened candidate as verified, and the
     * foundry comparison of original against proposed bytes must match on the independent
     * witnesses. Either failure throws rather than returning a Prepared.
     */
    public static Prepared prepare(Store store,Scope scope,byte[] original,String method,String descriptor,List<MaintenanceStateSnapshotFoundry.Sample> independent){
        if(independent==null||independent.isEmpty())throw new IllegalArgumentException("Independent state witnesses required");
        var reopened=MaintenanceStatefulRewriteWorkbench.reopen(store,scope,original,method,descriptor,independent);
        if(!"STATE_CANDIDATE_REOPENED_LAB_ONLY".equals(reopened.status()))throw new IllegalArgumentException("Unverified state candidate: "+reopened.status());
        byte[] proposed=reopened.candidate();
        var comparison=MaintenanceStateSnapshotFoundry.compare(original,proposed,method,descriptor,independent);
        if(!"SHADOW_STATE_AND_RETURN_SAMPLES_MATCH_NO_RUNTIME_AUTHORITY".equals(comparison.status()))throw new IllegalArgumentException("Independent comparison failed");
        return new Prepared(scope,comparison.originalHash(),comparison.proposedHash(),method,descriptor,MaintenanceStateSnapshotFoundry.derive(original,method,descriptor),MaintenanceStateSnapshotFoundry.derive(proposed,method,descriptor));
    }
    /** Fallback that runs the current bytes as both baseline and candidate. */
    public static Prepared baselineFallback(Scope scope,byte[] currentSource,String method,String descriptor,List<MaintenanceStateSnapshotFoundry.Sample> independent){
        if(scope==null||independent==null||independent.isEmpty())throw new IllegalArgumentException("Original fallback needs exact scope and witnesses");
        var adapter=MaintenanceStateSnapshotFoundry.derive(currentSource,method,descriptor);
        // Each witness is sampled so that a source failing on one throws here. The outcomes are
        // not kept or compared, since both sides use this one adapter.
        for(var witness:independent)MaintenanceStateSnapshotFoundry.sample(adapter,witness);
        String hash=MaintenanceDynamicPrearmBridge.rawSha(currentSource);
        return new Prepared(scope,hash,hash,method,descriptor,adapter,adapter);
    }
    public record Receipt(String status,long before,long after,long version,long returnValue,long ownNanos,String candidateHash){}
    public record Applied(Receipt receipt,Rollback rollback){}
    public static Applied attempt(Prepared prepared,Ledger ledger,long state,long order){return attempt(prepared,ledger,state,order,()->{});}
    /** beforeCommit runs after the shadow check and before the ledger is re-checked and written. */
    public static Applied attempt(Prepared prepared,Ledger ledger,long state,long order,Runnable beforeCommit){
        long started=System.nanoTime();
        if(prepared==null||ledger==null||beforeCommit==null)throw new IllegalArgumentException("Missing AO-local transaction contract");
        // This rejects before any capture, so the receipt reports before as 0 rather than a ledger
        // value.
        if(!prepared.scope.equals(ledger.scope))return rejected("SCOPE_MISMATCH_NO_EXECUTION",started,prepared,0);
        var snapshot=ledger.capture(prepared.scope);
        // Pairs the captured ledger state with the caller's state and order arguments as one
        // sample fed to both adapters.
        var sample=new MaintenanceStateSnapshotFoundry.Sample(snapshot.state(),state,order);
        MaintenanceStateSnapshotFoundry.Outcome baseline,candidate;
        try{
            baseline=MaintenanceStateSnapshotFoundry.sample(prepared.baseline,sample);
            candidate=MaintenanceStateSnapshotFoundry.sample(prepared.candidate,sample);
        }catch(LinkageError|RuntimeException thrown){
            return rejected("SHADOW_EXECUTION_FAILED_NO_COMMIT",started,prepared,snapshot.state());
        }
        prepared.executions.incrementAndGet();
        if(!baseline.equals(candidate))return rejected("CURRENT_STATE_COUNTEREXAMPLE_NO_COMMIT",started,prepared,snapshot.state());
        // The hook runs outside the ledger lock. A hook that calls observe or changeByOwner on
        // this ledger makes the re-check below refuse the commit.
        beforeCommit.run();
        synchronized(ledger){
            // Example: capture saw version 3 and 2 reads. If another caller has since observed (3
            // reads) or written (version 4), the commit is refused and the ledger keeps its value.
            if(ledger.version!=snapshot.version()||ledger.observations!=snapshot.reads())return rejected("CONCURRENT_OBSERVATION_OR_WRITE_RETRYABLE",started,prepared,snapshot.state());
            ledger.state=candidate.finalState();ledger.version++;long id=ledger.nextTransactionId.incrementAndGet();
            // The rollback records the post-commit version (4 in the example) and the read count.
            // It therefore works only if nothing has read or written the ledger since this commit.
            var rollback=new Rollback(ledger,prepared.scope,snapshot.state(),ledger.version,ledger.observations,id);
            return new Applied(new Receipt("AO_LOCAL_TRANSACTION_COMMITTED_SINGLE_CALL_WITNESSED",snapshot.state(),candidate.finalState(),ledger.version,candidate.result(),System.nanoTime()-started,prepared.candidateHash),rollback);
        }
    }
    /**
     * Rejections report after equal to before, version -1, return value 0 and a null rollback, so
     * callers must check rollback before reversing.
     */
    private static Applied rejected(String status,long started,Prepared prepared,long before){return new Applied(new Receipt(status,before,before,-1,0,System.nanoTime()-started,prepared.candidateHash),null);}
    public static final class Rollback {
        private final Ledger ledger;private final Scope scope;private final long before,committedVersion,observationsAtCommit,transactionId;private boolean consumed;
        private Rollback(Ledger ledger,Scope scope,long before,long version,long observations,long id){this.ledger=ledger;this.scope=scope;this.before=before;this.committedVersion=version;this.observationsAtCommit=observations;this.transactionId=id;}
        /**
         * Locks this rollback and then the ledger, so two reverse calls on one Rollback cannot
         * both pass the consumed check.
         */
        public synchronized String reverse(Scope requested){
            if(!scope.equals(requested))return "ROLLBACK_REJECTED_DIFFERENT_SCOPE";
            synchronized(ledger){if(consumed)return "ROLLBACK_ALREADY_CONSUMED";
                if(ledger.version!=committedVersion||ledger.observations!=observationsAtCommit)return "ROLLBACK_CONFLICT_PRESERVED_NEWER_EVIDENCE";
                // Restoring bumps the version again (4 to 5), so any attempt that captured the
                // committed version can no longer commit.
                ledger.state=before;ledger.version++;consumed=true;return "AO_LOCAL_ROLLBACK_CONFIRMED";}
        }
        public long transactionId(){return transactionId;}
    }
}
