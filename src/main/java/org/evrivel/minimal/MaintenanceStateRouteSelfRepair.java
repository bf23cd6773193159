/*
 * Turns a failed live-transaction receipt into a repair outcome and a write-once report. Where the
 * status allows, it rebuilds a verified replacement Prepared from the witnesses plus the observed
 * counterexample. A counterexample failure yields a freshly explored and retained rewrite when
 * that differs from the failed candidate, and otherwise the original-bytes fallback. A concurrency
 * failure is re-explored and re-prepared, and other statuses only get a blocking status. If
 * exploration, retention or preparation throws IOException or IllegalArgumentException, the
 * outcome is recorded as blocked with no replacement. A rerun of the same incident must reproduce
 * the stored report text exactly.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Investigates failed state-route transactions and records a repair report. */
public final class MaintenanceStateRouteSelfRepair {
    private final Store store;private final Scope scope;private final Consumer<String> logger;
    public MaintenanceStateRouteSelfRepair(Store store,Scope scope,Consumer<String> logger){this.store=Objects.requireNonNull(store);this.scope=Objects.requireNonNull(scope);this.logger=Objects.requireNonNull(logger);}
    public record Resolution(String status,String reportId,MaintenanceStateLiveTransaction.Prepared replacement,int witnesses){}
    public Resolution investigate(byte[] source,String method,String descriptor,List<MaintenanceStateSnapshotFoundry.Sample> independent,MaintenanceStateSnapshotFoundry.Sample observedCounterexample,MaintenanceStateLiveTransaction.Receipt failure)throws IOException{
        if(source==null||method==null||descriptor==null||failure==null||independent==null||independent.isEmpty())throw new IllegalArgumentException("Missing self-repair evidence");
        String currentHash=MaintenanceDynamicPrearmBridge.rawSha(source);
        // Witness order is kept, and the list's text feeds the report id, so the same witnesses in
        // another order produce a different report path.
        var all=new ArrayList<>(independent);
        // The counterexample is added only when no equal sample is present, so one that repeats a
        // witness is not counted twice in witnesses.
        if(observedCounterexample!=null&&!all.contains(observedCounterexample))all.add(observedCounterexample);
        // Deterministic over scope, source hash, method, descriptor, failure status,
        // counterexample and witnesses. A repeat of the same incident with the same witnesses
        // maps to the same report path.
        String id=Digests.sha256(scope.pack()+"|"+scope.world()+"|"+currentHash+"|"+method+"|"+descriptor+"|"+failure.status()+"|"+(observedCounterexample==null?"NONE":observedCounterexample.toString())+"|"+all);
        MaintenanceStateLiveTransaction.Prepared replacement=null;String status;
        if("CURRENT_STATE_COUNTEREXAMPLE_NO_COMMIT".equals(failure.status())){
            try{
                var repaired=MaintenanceStatefulRewriteWorkbench.explore(source,method,descriptor,all);
                // Requiring a hash different from the failed receipt's keeps the candidate that
                // just produced a counterexample from being prepared again. In that case the
                // original bytes serve as both baseline and candidate instead.
                if("STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(repaired.status())&&!repaired.candidateSha256().equals(failure.candidateHash())){
                    // The rewrite is retained in the store before prepare, which reopens the
                    // candidate from that store and rejects it unless it is verified against all
                    // witnesses.
                    MaintenanceStatefulRewriteWorkbench.retain(store,scope,repaired,MaintenanceStateSnapshotFoundry.derive(source,method,descriptor).sourceOwner(),method,descriptor);
                    replacement=MaintenanceStateLiveTransaction.prepare(store,scope,source,method,descriptor,all);status="REPAIRED_WITH_DIFFERENT_FRESHLY_CHECKED_ADAPTER";
                }else{
                    replacement=MaintenanceStateLiveTransaction.baselineFallback(scope,source,method,descriptor,all);status="AO_LOCAL_ORIGINAL_FALLBACK_RESTORED_NOT_OPTIMIZED";
                }
            }catch(IOException|IllegalArgumentException rejected){status="BLOCKED_UNMODELED_EFFECT_NEEDS_NEW_VERIFIER";}
        }else if("CONCURRENT_OBSERVATION_OR_WRITE_RETRYABLE".equals(failure.status())){
            try{
                var repaired=MaintenanceStatefulRewriteWorkbench.explore(source,method,descriptor,all);
                // Throwing here sends a disproved candidate to the same blocked status as a
                // storage or preparation failure.
                if(!"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(repaired.status()))throw new IllegalArgumentException("New evidence disproved candidate");
                MaintenanceStatefulRewriteWorkbench.retain(store,scope,repaired,MaintenanceStateSnapshotFoundry.derive(source,method,descriptor).sourceOwner(),method,descriptor);
                replacement=MaintenanceStateLiveTransaction.prepare(store,scope,source,method,descriptor,all);status="REPAIRED_ROUTE_REVALIDATED_RETRY_FROM_FRESH_VERSION";
            }catch(IOException|IllegalArgumentException rejected){status="BLOCKED_CANDIDATE_CHANGED_NEEDS_FRESH_RESEARCH";}
        }else if("SHADOW_EXECUTION_FAILED_NO_COMMIT".equals(failure.status())){status="BLOCKED_SHADOW_EXECUTION_NEEDS_NEW_CONTRACT";}
        else status="NO_SELF_REPAIR_AUTHORITY_FOR_"+failure.status();
        // The next field follows replacement: a null replacement asks for a verifier before
        // retrying.
        String report="AO_STATE_EXECUTION_ROUTE_REPAIR_V1\npack="+scope.pack()+"\nworld="+scope.world()+"\nsource_sha256="+currentHash+"\nmethod="+method+"\ndescriptor="+descriptor+"\nincident="+failure.status()+"\nfailed_candidate="+failure.candidateHash()+"\nwitnesses="+all.size()+"\nstatus="+status+"\nauthority=AO_LOCAL_SHADOW_LEDGER_ONLY_NO_GAME_PATCH\nequivalence=PER_INVOCATION_ONLY_NOT_UNIVERSAL\nnext="+(replacement==null?"CONSTRUCT_MISSING_VERIFIER_AND_RETRY":"RECHECK_FRESH_STATE_BEFORE_EACH_AO_LOCAL_COMMIT")+"\n";
        Path path=Path.of("readable","maintenance","state-route-repairs",id+".txt");
        // The id leaves out the outcome. If the same incident later ends in a different status,
        // the report text differs, and this throws IOException instead of overwriting, before
        // anything is logged or returned.
        if(!store.exists(path))store.text(path,report);else if(!store.read(path).equals(report))throw new IOException("Prior repair report changed; do not trust historical evidence");
        logger.accept("AO_MINIMAL phase=STATE_ROUTE_SELF_REPAIR status="+status+" incident="+failure.status()+" authority=AO_LOCAL_ONLY");
        return new Resolution(status,id,replacement,all.size());
    }
}
