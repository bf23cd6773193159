/*
 * Stages a field-backed rewrite of one method for later activation, and can re-verify staged
 * artifacts on demand. stage checks that a captured class image and its receipt still agree by
 * hash and class name, and sets aside classes flagged by spongeMixin. It then requires a
 * shadow-verified rewrite proposal and an accepted trace proof before writing the candidate class,
 * original class, contract and selection file under generated/maintenance/prearmed. reopen reads
 * those artifacts back and repeats the hash, field-layout, identity and trace checks. identity
 * hashes scope and evidence into the 64-hex id that both paths use as a file stem.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.ClassReader;

public final class MaintenanceVectorPrearmBridge {
 private MaintenanceVectorPrearmBridge() {}
 /**
  * id is set only on the successful staging path; every failure carries a null id.
  */
 public record Stage(String status, String id, String target, String method) {}
 public static Stage stage(Store store, Scope scope, MaintenancePredefinitionWitnessSource.Captured capture, String method, String descriptor, List<MaintenanceStateVectorFoundry.Sample> probes) throws IOException {
  // Missing arguments or an empty probe list throw instead of returning a status.
  if (store == null || scope == null || capture == null || method == null || descriptor == null || probes == null || probes.isEmpty()) throw new IllegalArgumentException("Missing vector BOOT evidence");
  byte[] original = capture.before(); MaintenancePredefinitionWitnessSource.Receipt receipt = capture.receipt(); String baseline = MaintenanceDynamicPrearmBridge.rawSha(original);
  // Three drift checks: the receipt's before-hash matches the captured original, its after-hash
  // matches the captured after image, and its target equals the class name read from the original
  // bytes.
  if (!baseline.equals(receipt.beforeNodeHash()) || !receipt.afterNodeHash().equals(MaintenanceDynamicPrearmBridge.rawSha(capture.after())) || !receipt.target().equals(new ClassReader(original).getClassName())) return new Stage("VECTOR_CALLBACK_ORIGIN_CHANGED", null, null, null);
  // Such classes are retained for research and never staged.
  if (MaintenanceClassPatchCompatibility.spongeMixin(original)) { MaintenanceClassPatchCompatibility.retainResearch(store,scope,original,receipt.target(),"VECTOR_FIELD_BACKED_PREARM"); return new Stage("VECTOR_MIXIN_SEMANTICS_NEEDS_NEW_METHOD", null, receipt.target(), method); }
  // Only the adapter's field list is used, feeding both the identity and the contract's
  // field_layout line.
  MaintenanceStateVectorFoundry.Adapter adapter = MaintenanceStateVectorFoundry.derive(original, method, descriptor);
  MaintenanceStateVectorRewriteWorkbench.Proposal proposal = MaintenanceStateVectorRewriteWorkbench.explore(original, method, descriptor, probes);
  if (!"VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(proposal.status())) return new Stage("VECTOR_REWRITE_CAPABILITY_INCOMPLETE", null, receipt.target(), method);
  var trace = MaintenanceVectorTraceProof.verify(original, proposal.candidate(), method, descriptor);
  if (!trace.accepted()) return new Stage("VECTOR_TRACE_PROOF_INCOMPLETE", null, receipt.target(), method);
  // The trace proof is retained before any artifact is written, so reopen can later find its
  // certificate.
  MaintenanceVectorTraceProof.retain(store, scope, trace);
  // The id depends on all the evidence, so a changed baseline, candidate, field layout or witness
  // hash gives a new id and a new artifact set.
  String id = identity(scope, receipt.target(), method, descriptor, baseline, proposal.candidateSha256(), adapter.fields(), proposal.witnessSha256()); Path base = Path.of("generated", "maintenance", "prearmed", id);
  // Written as key=value lines that reopen parses; reopen requires this header, this authority
  // value, a matching pack and world, and one of two descriptors.
  String contract="AO_DYNAMIC_VECTOR_PREARM_V1\npack="+scope.pack()+"\nworld="+scope.world()+"\ntarget="+receipt.target()+"\nmethod="+method+"\ndescriptor="+descriptor+"\nbaseline="+baseline+"\ncandidate="+proposal.candidateSha256()+"\nfield_layout="+String.join(",",adapter.fields())+"\nwitness_sha256="+proposal.witnessSha256()+"\nindependent_witnesses="+proposal.witnesses()+"\nauthority=DORMANT_VECTOR_ONLY_NO_EXTERNAL_EXECUTION\nnext=DEVELOP_EXACT_WORLD_FIELD_OWNERSHIP_SAFEPOINT_AND_CONFLICT_SAFE_ROLLBACK\n";
  Path candidate = Path.of(base + ".candidate.class"), manifest = Path.of(base + ".contract"), source = Path.of(base + ".original.class");
  // An existing contract means an earlier stage: the stored candidate, the contract text and any
  // stored original must match exactly, or IOException is thrown and nothing is overwritten.
  if (store.exists(manifest)) { if (!store.exists(candidate) || !Arrays.equals(proposal.candidate(), store.readBytes(candidate)) || !contract.equals(store.read(manifest)) || (store.exists(source) && !Arrays.equals(original, store.readBytes(source)))) throw new IOException("Vector BOOT artifact integrity or evidence drift"); }
  else { store.write(candidate, proposal.candidate()); store.write(source, original); store.text(manifest, contract); }
  // Restores the original image when an earlier stage left the contract but not this file.
  if (!store.exists(source)) store.write(source, original);
  // selector hashes the target name alone, so a later staging for the same target overwrites the
  // same selection file. selectionHash binds id, target, scope, baseline and candidate.
  String selector = MaintenanceDynamicPrearmBridge.rawSha(receipt.target().getBytes(StandardCharsets.UTF_8)), selectionHash = MaintenanceDynamicPrearmBridge.rawSha((id + "|" + receipt.target() + "|" + scope.pack() + "|" + scope.world() + "|" + baseline + "|" + proposal.candidateSha256()).getBytes(StandardCharsets.UTF_8));
  store.text(Path.of("generated", "maintenance", "prearmed", "selection-" + selector + ".selection"), "AO_DYNAMIC_PREARM_SELECTION_V1\nid="+id+"\ntarget="+receipt.target()+"\npack="+scope.pack()+"\nworld="+scope.world()+"\nbaseline="+baseline+"\ncandidate="+proposal.candidateSha256()+"\nintegrity="+selectionHash+"\nauthority=DORMANT_ONLY_NOT_A_GRANT\n");
  return new Stage("VECTOR_BOOT_DORMANT_STAGED_NEEDS_LIVE_TRANSACTION", id, receipt.target(), method);
 }
 /**
  * Failure statuses leave owner, method, descriptor and certificate null; the id is echoed back
  * unless it was rejected as malformed.
  */
 public record Reopened(String status,String id,String owner,String method,String descriptor,String certificate){}
 public static Reopened reopen(Store store,Scope scope,String id){if(store==null||scope==null||id==null||!id.matches("[0-9a-f]{64}"))return new Reopened("VECTOR_STAGE_INVALID_ID",null,null,null,null,null);try{Path base=Path.of("generated","maintenance","prearmed",id);String contract=store.read(Path.of(base+".contract"));if(!contract.startsWith("AO_DYNAMIC_VECTOR_PREARM_V1\n")||contract.length()>4096)return new Reopened("VECTOR_STAGE_CONTRACT_INVALID",id,null,null,null,null);HashMap<String,String>f=new HashMap<>();for(String line:contract.split("\n")){int e=line.indexOf('=');if(e>0&&f.putIfAbsent(line.substring(0,e),line.substring(e+1))!=null)return new Reopened("VECTOR_STAGE_DUPLICATE_FIELD",id,null,null,null,null);}String owner=f.get("target"),method=f.get("method"),desc=f.get("descriptor");if(!scope.pack().equals(f.get("pack"))||!scope.world().equals(f.get("world")))return new Reopened("VECTOR_STAGE_SCOPE_CHANGED",id,null,null,null,null);if(owner==null||!owner.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")||method==null||!method.matches("[A-Za-z_$][A-Za-z0-9_$]*")||!("(II)I".equals(desc)||"(JJ)J".equals(desc))||!"DORMANT_VECTOR_ONLY_NO_EXTERNAL_EXECUTION".equals(f.get("authority")))return new Reopened("VECTOR_STAGE_UNSUPPORTED_CONTRACT",id,null,null,null,null);byte[]before=store.readBytes(Path.of(base+".original.class")),candidate=store.readBytes(Path.of(base+".candidate.class"));if(!MaintenanceDynamicPrearmBridge.rawSha(before).equals(f.get("baseline"))||!MaintenanceDynamicPrearmBridge.rawSha(candidate).equals(f.get("candidate")))return new Reopened("VECTOR_STAGE_IMAGE_DRIFT",id,null,null,null,null);MaintenanceStateVectorFoundry.Adapter adapter=MaintenanceStateVectorFoundry.derive(before,method,desc);if(!String.join(",",adapter.fields()).equals(f.get("field_layout")))return new Reopened("VECTOR_STAGE_FIELD_LAYOUT_CHANGED",id,null,null,null,null);if(!identity(scope,owner,method,desc,f.get("baseline"),f.get("candidate"),adapter.fields(),f.get("witness_sha256")).equals(id))return new Reopened("VECTOR_STAGE_IDENTITY_CHANGED",id,null,null,null,null);var trace=MaintenanceVectorTraceProof.verify(before,candidate,method,desc);if(!trace.accepted())return new Reopened(trace.status(),id,null,null,null,null);if(!"VECTOR_TRACE_REOPENED_EXACT_SCOPE_NO_AUTHORITY".equals(MaintenanceVectorTraceProof.reopen(store,scope,before,candidate,method,desc)))return new Reopened("VECTOR_STAGE_TRACE_CERTIFICATE_UNAVAILABLE",id,null,null,null,null);return new Reopened("VECTOR_STAGE_RECHECKED_NO_AUTHORITY",id,owner,method,desc,trace.certificateSha256());}catch(IOException|RuntimeException|LinkageError u){return new Reopened("VECTOR_STAGE_INCOMPLETE_OR_UNSAFE",id,null,null,null,null);}}
 /**
  * Parts are joined with '|' and fields with ','. stage and reopen must pass identical values in
  * the same order, or the ids differ and reopen reports an identity change.
  */
 public static String identity(Scope scope,String owner,String method,String descriptor,String baseline,String candidate,List<String>fields,String witness){return MaintenanceDynamicPrearmBridge.rawSha(("vector|"+scope.pack()+"|"+scope.world()+"|"+owner+"|"+method+"|"+descriptor+"|"+baseline+"|"+candidate+"|"+String.join(",",fields)+"|"+witness).getBytes(StandardCharsets.UTF_8));}
}
