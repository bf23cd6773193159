/*
 * Switches staged, dormant method rewrites on and off in live classes by writing private static
 * boolean fields through reflection, and only from the one server thread it first observes.
 * Candidates come from a witness list fetched reflectively from a bootstrap class and filtered to
 * the current pack and world. Each candidate is re-verified through
 * MaintenanceVectorPrearmBridge.reopen before use. Manual activation needs a grant file written
 * earlier in the same session by trustedByOperator, while automatic activation needs a recorded
 * original invocation and no prior revoke. Active entries live in a map that pollPhysicalWitness,
 * revoke and rollbackAll work through.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class MaintenanceVectorPhysicalActivation {
 /**
  * One parsed witness entry; suffix equals the first 20 hex characters of id and picks the field
  * pair in the owner class.
  */
 private record Witness(String id,String owner,String method,String suffix){}
 /**
  * grant is null for automatic activations, which have no grant file.
  */
 private record Active(String id,Field enabled,Field executed,Path grant,boolean automatic){}
 private final Store store; private final Scope scope; private final ClassLoader loader; private final Consumer<String> logger;
 /**
  * Random per-instance value built into every grant token, so a grant file written under another
  * instance never equals a freshly built token.
  */
 private final String session=UUID.randomUUID().toString(); private final Map<String,Active> active=new HashMap<>();
 /**
  * executionWitnessed holds ids whose executed marker was seen true or could not be read.
  * manuallyExcluded is only ever added to, by revoke, so a revoked id stays barred from automatic
  * activation for this instance's life. needsWitness is true while some active id is not yet in
  * executionWitnessed.
  */
 private final Set<String> sessionGrants=new HashSet<>(),executionWitnessed=new HashSet<>(),manuallyExcluded=new HashSet<>(); private volatile boolean needsWitness;
 private volatile Thread serverThread;
 public MaintenanceVectorPhysicalActivation(Store s,Scope scope,ClassLoader l,Consumer<String> log){if(s==null||scope==null||l==null||log==null)throw new IllegalArgumentException("Missing world-scoped vector activation context");store=s;this.scope=scope;loader=l;logger=log;}
 /**
  * The first caller becomes the owner thread and any later call from another thread throws. Until
  * this has run, safePoint is false and every guarded method refuses.
  */
 public void observeServerThread(){Thread now=Thread.currentThread();if(serverThread==null)serverThread=now;else if(serverThread!=now)throw new IllegalStateException("Server owner thread changed");}
 private boolean safePoint(){return Thread.currentThread()==serverThread&&serverThread!=null;}
 /**
  * Relative path under the store, e.g. pack "p" and world "w" give trusted/p/w/vector-<id>.grant.
  */
 private Path grantPath(String id){return Path.of("trusted",scope.pack(),scope.world(),"vector-"+id+".grant");}
 // Witness entries have the form id|pack|world|owner|method|suffix
 private List<Witness> witnesses(){try{Class<?>c=Class.forName("org.evrivel.bootstrap.AODynamicPrearm",false,loader);Object o=c.getMethod("dormantVectorWitnesses").invoke(null);if(!(o instanceof String[]v)||v.length>256)return List.of();List<Witness>r=new ArrayList<>();for(String s:v){String[]p=s.split("\\|",-1);if(p.length==6&&p[0].matches("[0-9a-f]{64}")&&scope.pack().equals(p[1])&&scope.world().equals(p[2])&&p[3].matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")&&p[4].matches("[A-Za-z_$][A-Za-z0-9_$]*")&&p[5].equals(p[0].substring(0,20)))r.add(new Witness(p[0],p[3],p[4],p[5]));}return List.copyOf(r);}catch(ReflectiveOperationException|LinkageError|SecurityException u){return List.of();}}
 /**
  * Each call fetches the witness list again and re-verifies the staged artifacts from disk. The
  * witness is returned only when reopen reports the recheck status and its owner and method agree
  * with the witness; otherwise null.
  */
 private Witness eligible(String id){for(Witness w:witnesses()){if(w.id().equals(id)){var e=MaintenanceVectorPrearmBridge.reopen(store,scope,id);if("VECTOR_STAGE_RECHECKED_NO_AUTHORITY".equals(e.status())&&w.owner().equals(e.owner())&&w.method().equals(e.method()))return w;}}return null;}
 public boolean needsWitness(){return needsWitness;}
 /**
  * witnesses() is fetched twice, once for the emptiness check and once for the report. Each entry
  * is shown as id=status, where status is whatever reopen returned, failure statuses included.
  */
 public synchronized String list(){if(witnesses().isEmpty())return "No BOOT vector branches witnessed for this session/world";ArrayList<String>v=new ArrayList<>();for(Witness w:witnesses()){var e=MaintenanceVectorPrearmBridge.reopen(store,scope,w.id());v.add(w.id()+"="+e.status());}return String.join(", ",v);}
 /**
  * Binds pack, world, id, the trace certificate hash and this session value. activateInternal
  * compares the stored file with a freshly built token, so a change to any of these voids the
  * grant.
  */
 private String token(String id,String certificate){return"AO_VECTOR_TRUSTED_SESSION_V1\npack="+scope.pack()+"\nworld="+scope.world()+"\nid="+id+"\ncertificate="+certificate+"\nsession="+session+"\nauthority=EXPLICIT_OPERATOR_EXACT_SCOPE_REVERSIBLE_TRIAL\n";}
 /**
  * Both the file and the sessionGrants entry are needed later, because manual activation checks
  * the set, the file's existence and its contents. Only the server thread with a currently
  * eligible witness reaches the write.
  */
 public synchronized String trustedByOperator(String id){if(!safePoint())return"VECTOR_TRUST_REFUSED_NOT_SERVER_THREAD";Witness plan=eligible(id);if(plan==null)return"VECTOR_TRUST_REFUSED_NO_CURRENT_BOOT_PROOF";var s=MaintenanceVectorPrearmBridge.reopen(store,scope,id);try{Path g=grantPath(id);store.text(g,token(id,s.certificate()));sessionGrants.add(id);logger.accept("AO_MINIMAL phase=VECTOR_TRUSTED_EXPLICIT id="+id.substring(0,20)+" scope=exact_world_session external_state_unchanged=true");return"VECTOR_TRUSTED_EXPLICIT_CURRENT_SESSION "+id.substring(0,20);}catch(IOException f){return"VECTOR_TRUST_FAILED_"+f.getClass().getSimpleName();}}
 public synchronized String activate(String id){return activateInternal(id,false);}
 public synchronized String activateAutomaticExactIdentity(String id){return activateInternal(id,true);}
 /**
  * Any reflective failure counts as no original call seen.
  */
 private boolean realOriginalCall(String id){try{Class<?>c=Class.forName("org.evrivel.bootstrap.AODynamicPrearm",false,loader);return Boolean.TRUE.equals(c.getMethod("vectorOriginalInvocationSeen",String.class).invoke(null,id));}catch(ReflectiveOperationException|LinkageError|SecurityException u){return false;}}
 /**
  * Skips revoked ids, already active ids and ids that fail re-verification, then sorts them
  * lexicographically for a stable order. Off the server thread the list is empty.
  */
 public synchronized List<String> automaticEligibleIds(){if(!safePoint())return List.of();ArrayList<String>v=new ArrayList<>();for(Witness w:witnesses())if(realOriginalCall(w.id())&&!manuallyExcluded.contains(w.id())&&!active.containsKey(w.id())&&eligible(w.id())!=null)v.add(w.id());v.sort(String::compareTo);return List.copyOf(v);}
 /**
  * Automatic requests are screened before the thread check, so a revoked id, or one with no
  * observed original call, gets this refusal even off the server thread.
  */
 private String activateInternal(String id,boolean automatic){if(automatic&&(manuallyExcluded.contains(id)||!realOriginalCall(id)))return"VECTOR_AUTO_REFUSED_NO_REAL_ORIGINAL_CALL_OR_REVOKED";
  if(!safePoint())return"VECTOR_TRIAL_REFUSED_NOT_SERVER_THREAD";if(active.containsKey(id))return"VECTOR_ALREADY_ACTIVE";Witness plan=eligible(id);if(plan==null)return"VECTOR_TRIAL_REFUSED_NO_CURRENT_BOOT_PROOF";
  // Manual activation needs all three: the in-memory grant, the grant file, and file contents
  // equal to a fresh token. Automatic activation skips this check.
  var s=MaintenanceVectorPrearmBridge.reopen(store,scope,id);try{Path g=grantPath(id);if(!automatic&&(!sessionGrants.contains(id)||!store.exists(g)||!token(id,s.certificate()).equals(store.read(g))))return"VECTOR_TRIAL_REFUSED_NO_EXPLICIT_SESSION_GRANT";
  // The owner's slash-separated internal name is converted to a binary name, and initialize=false
  // keeps static initializers from running here.
  Class<?>owner=Class.forName(plan.owner().replace('/', '.'),false,loader);
  // A missing field throws NoSuchFieldException, which the catch below turns into a refusal
  // status.
  Field e=owner.getDeclaredField("ao$dynamicEnable$"+plan.suffix()),x=owner.getDeclaredField("ao$dynamicExecuted$"+plan.suffix());
  // The enable switch must be private static volatile boolean and the executed marker static
  // boolean, or nothing is written.
  if(!Modifier.isPrivate(e.getModifiers())||!Modifier.isStatic(e.getModifiers())||!Modifier.isVolatile(e.getModifiers())||e.getType()!=boolean.class||!Modifier.isStatic(x.getModifiers())||x.getType()!=boolean.class)return"VECTOR_TRIAL_REFUSED_UNEXPECTED_ASM_FIELD";
  // The steps run in this order: refuse if the switch is already true, clear the executed marker
  // so only later executions count, register in active, then write true. Registering first means a
  // failed write is undone by removing the entry. needsWitness then starts polling.
  e.setAccessible(true);if(e.getBoolean(null))return"VECTOR_TRIAL_REFUSED_ALREADY_ENABLED_EXTERNALLY";x.setBoolean(null,false);active.put(id,new Active(id,e,x,automatic?null:g,automatic));try{e.setBoolean(null,true);}catch(IllegalAccessException ex){active.remove(id);return"VECTOR_TRIAL_REFUSED_SWITCH_UNWRITABLE";}needsWitness=true;logger.accept("AO_MINIMAL phase=VECTOR_PHYSICAL_TRIAL_ACTIVE id="+id.substring(0,20)+" authority="+(automatic?"AUTO_EXACT_IDENTITY_ONLY":"explicit_current_session")+" exact_trace=true causal_gain=UNPROVEN");return"VECTOR_PHYSICAL_TRIAL_ACTIVE_PROVISIONAL_NO_CAUSAL_PROOF";}catch(ReflectiveOperationException|IOException|LinkageError|SecurityException q){return"VECTOR_TRIAL_REFUSED_"+q.getClass().getSimpleName();}}
 public synchronized boolean automaticPause(String id){return automaticToggle(id,false);}
 public synchronized boolean automaticResume(String id){return automaticToggle(id,true);}
 public synchronized boolean automaticWitnessed(String id){return executionWitnessed.contains(id);}
 /**
  * Any failed precondition other than the thread check stops the activation outright through
  * automaticStop, rather than only refusing the toggle.
  */
 private boolean automaticToggle(String id,boolean value){if(!safePoint())return false;Active a=active.get(id);if(a==null||!a.automatic()||manuallyExcluded.contains(id)||eligible(id)==null){automaticStop(id,"VECTOR_AUTO_INVALIDATED");return false;}try{a.enabled().setBoolean(null,value);return true;}catch(IllegalAccessException k){automaticStop(id,"VECTOR_AUTO_SELECTOR_UNWRITABLE");return false;}}
 /**
  * The entry is removed only after the switch is written false; if that write fails, the entry
  * stays active and false is returned. containsAll on an empty key set is true, so needsWitness
  * becomes false once nothing is active.
  */
 public synchronized boolean automaticStop(String id,String reason){if(!safePoint())return false;Active a=active.get(id);if(a==null||!a.automatic())return false;try{a.enabled().setBoolean(null,false);}catch(IllegalAccessException k){logger.accept("AO_MINIMAL phase=VECTOR_ROLLBACK_FAILED id="+id.substring(0,20));return false;}active.remove(id);executionWitnessed.remove(id);needsWitness=!executionWitnessed.containsAll(active.keySet());logger.accept("AO_MINIMAL phase=VECTOR_AUTO_ROLLBACK id="+id.substring(0,20)+" reason="+reason+" shared_state_rollback=NO_WRITES");return true;}
 /**
  * A marker that reads true is logged once and recorded. A marker that cannot be read has its
  * switch disabled and is also recorded, so it is not polled again. needsWitness is recomputed
  * after the loop.
  */
 public synchronized void pollPhysicalWitness(){if(!needsWitness||!safePoint())return;for(Active a:active.values()){if(executionWitnessed.contains(a.id()))continue;try{if(a.executed().getBoolean(null)){logger.accept("AO_MINIMAL phase=VECTOR_PHYSICAL_EXECUTED id="+a.id().substring(0,20)+" proof=JVM_WRAPPER_BRANCH causal_gain=UNPROVEN");executionWitnessed.add(a.id());}}catch(IllegalAccessException k){try{a.enabled().setBoolean(null,false);}catch(IllegalAccessException ignored){}executionWitnessed.add(a.id());}}needsWitness=!executionWitnessed.containsAll(active.keySet());}
 /**
  * Acts whether or not the id is active. If disabling the switch fails, the entry has already left
  * active and the method returns before any grant cleanup. Otherwise it drops the grant, bars
  * automatic reuse and deletes the grant file resolved against the store root.
  */
 public synchronized String revoke(String id){if(!safePoint())return"VECTOR_REVOKE_REFUSED_NOT_SERVER_THREAD";Active a=active.remove(id);if(a!=null){try{a.enabled().setBoolean(null,false);}catch(IllegalAccessException f){logger.accept("AO_MINIMAL phase=VECTOR_ROLLBACK_FAILED id="+id.substring(0,20));return"VECTOR_ROLLBACK_UNCERTAIN";}logger.accept("AO_MINIMAL phase=VECTOR_ROLLBACK id="+id.substring(0,20)+" shared_fields_unmodified_by_rollback=true");}sessionGrants.remove(id);manuallyExcluded.add(id);executionWitnessed.remove(id);needsWitness=!executionWitnessed.containsAll(active.keySet());try{Files.deleteIfExists(store.root().resolve(grantPath(id)));return"VECTOR_DISABLED_AND_SESSION_GRANT_REVOKED";}catch(IOException f){return"VECTOR_GRANT_REVOCATION_IO_ERROR";}}
 /**
  * Runs without the thread check the other mutators use. A failed write is logged and the loop
  * continues. Only grant files for ids in sessionGrants are deleted, and IO errors are ignored.
  */
 public synchronized void rollbackAll(){for(Active a:active.values())try{a.enabled().setBoolean(null,false);}catch(IllegalAccessException f){logger.accept("AO_MINIMAL phase=VECTOR_ROLLBACK_FAILED id="+a.id());}active.clear();executionWitnessed.clear();needsWitness=false;for(String id:sessionGrants)try{Files.deleteIfExists(store.root().resolve(grantPath(id)));}catch(IOException ignored){}sessionGrants.clear();}
}
