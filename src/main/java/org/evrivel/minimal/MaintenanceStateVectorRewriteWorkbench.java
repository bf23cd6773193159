/*
 * Searches one int or long method's bytecode for adjacent identity pairs, such as pushing 0 and
 * then adding, and deletes them. The rewritten class is accepted only after write-site,
 * access-site and alias-origin guards and a probe comparison all pass. explore produces a
 * Proposal, and retain persists a verified proposal as a class file plus a text contract under a
 * hash-derived name. reopen reruns explore with fresh probes, finds the stored pair by recomputing
 * that name, and repeats every check on the stored bytes. Outcomes are status strings, except that
 * explore and retain throw on malformed input.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Explores algebraic identity rewrites of stateful methods and retains lab-verified candidates without granting them game authority. */
public final class MaintenanceStateVectorRewriteWorkbench {
    private MaintenanceStateVectorRewriteWorkbench() {
    }

    /**
     * Outcome of explore; candidate and candidateSha256 are null on every status except the
     * verified one, while removedPairs and witnessSha256 are still reported when a rewrite is
     * rejected.
     */
    public record Proposal(String status, String originalSha256, String candidateSha256, int removedPairs,
                           int witnesses, String witnessSha256, byte[] candidate) {
        /**
         * The array is cloned on the way in and again in the accessor, so neither the caller's
         * array nor one obtained from candidate() can change the held bytes.
         */
        public Proposal { candidate = candidate == null ? null : candidate.clone(); }
        @Override public byte[] candidate() { return candidate == null ? null : candidate.clone(); }
    }

    /**
     * Outcome of reopen; id is null when failure happens before the retained name is known, and
     * candidate is set only on a successful reopening.
     */
    public record Reopened(String status, String id, int compared, byte[] candidate) {
        public Reopened { candidate = candidate == null ? null : candidate.clone(); }
        @Override public byte[] candidate() { return candidate == null ? null : candidate.clone(); }
    }

    /**
     * The target must match by name and descriptor exactly once, and the class name must equal the
     * owner that derive reports.
     */
    public static Proposal explore(byte[] original, String method, String descriptor,
                                   List<MaintenanceStateVectorFoundry.Sample> probes) {
        if (probes == null || probes.isEmpty()) throw new IllegalArgumentException("Independent vector witnesses required");
        var baseline = MaintenanceStateVectorFoundry.derive(original, method, descriptor);
        // Each probe must carry exactly as many initial cells as derive found fields; one mismatch
        // rejects the whole call.
        for (var probe : probes) {
            if (probe.initial().size() != baseline.fields().size()) throw new IllegalArgumentException("Probe cell count differs from observed bytecode");
        }
        // Each probe becomes initial:first:second, and the strings are sorted and folded after a
        // leading separator, so probes b then a hash as ";a;b". The hash ignores probe order but
        // not duplicates.
        var witness = Digests.sha256(probes.stream().map(p -> p.initial().toString() + ":" + p.first() + ":" + p.second()).sorted().reduce("", (a,b) -> a + ";" + b));
        var sourceHash = MaintenanceDynamicPrearmBridge.rawSha(original);
        var node = new ClassNode(Opcodes.ASM9);
        new ClassReader(original).accept(node, 0);
        var matches = node.methods.stream().filter(m -> method.equals(m.name) && descriptor.equals(m.desc)).toList();
        if (matches.size() != 1 || !node.name.equals(baseline.sourceOwner())) throw new IllegalArgumentException("Stateful target identity drift");
        var target = matches.get(0);
        int removed = 0;
        // next is read before any removal. After a pair is deleted the scan resumes at the
        // instruction that followed it, so a pair made adjacent only by a deletion is not
        // examined. Example: x ICONST_0 IADD IRETURN becomes x IRETURN with removed = 1.
        for (AbstractInsnNode now = target.instructions.getFirst(); now != null;) {
            var next = now.getNext();
            // Both nodes must be zero-operand InsnNodes, so constants loaded through BIPUSH or LDC
            // never match.
            if (now instanceof InsnNode && next instanceof InsnNode && algebraicIdentity(now.getOpcode(), next.getOpcode(), descriptor)) {
                var after = next.getNext(); target.instructions.remove(next); target.instructions.remove(now); removed++; now = after;
            } else now = next;
        }
        // With no pair removed, no class is written and no guard runs.
        if (removed == 0) return new Proposal("VECTOR_NO_ALGEBRAIC_REWRITE_FOUND", sourceHash, null, 0, 0, witness, null);
        // The pair's net stack effect is zero, so stack map frames read with flags 0 stay valid.
        // The writer only needs to recompute max stack and locals, which the dropped constant may
        // lower.
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS); node.accept(writer); var candidate = writer.toByteArray();
        // Guards run in this order and the first failing one names the status; none of them uses
        // the probes.
        if (!"WRITE_SITES_PRESERVED_ONLY".equals(MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(original, candidate).status()))
            return new Proposal("VECTOR_REWRITE_REJECTED_WRITE_SITE_DRIFT", sourceHash, null, removed, 0, witness, null);
        if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(original, candidate).status()))
            return new Proposal("VECTOR_REWRITE_REJECTED_REFERENCE_FOOTPRINT_DRIFT", sourceHash, null, removed, 0, witness, null);
        if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(original, candidate).status()))
            return new Proposal("VECTOR_REWRITE_REJECTED_ALIAS_PROVENANCE_DRIFT", sourceHash, null, removed, 0, witness, null);
        // Only after the static guards pass are original and candidate run against the same
        // probes.
        var comparison = MaintenanceStateVectorFoundry.compare(original, candidate, method, descriptor, probes);
        if (!"VECTOR_SAMPLES_MATCH_LAB_ONLY_NO_EXTERNAL_AUTHORITY".equals(comparison.status()))
            return new Proposal("VECTOR_REWRITE_REJECTED_" + comparison.status(), sourceHash, null, removed, comparison.witnesses(), witness, null);
        return new Proposal("VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY", sourceHash,
                MaintenanceDynamicPrearmBridge.rawSha(candidate), removed, comparison.witnesses(), witness, candidate);
    }

    // An identity constant followed by the operation it leaves unchanged: x + 0, x - 0, x * 1.
    private static boolean algebraicIdentity(int a, int b, String desc) {
        if ("(II)I".equals(desc)) return (a == Opcodes.ICONST_0 && (b == Opcodes.IADD || b == Opcodes.ISUB))
                || (a == Opcodes.ICONST_1 && b == Opcodes.IMUL);
        if ("(JJ)J".equals(desc)) return (a == Opcodes.LCONST_0 && (b == Opcodes.LADD || b == Opcodes.LSUB))
                || (a == Opcodes.LCONST_1 && b == Opcodes.LMUL);
        return false;
    }

    /**
     * The name hashes scope, target and the three evidence hashes. removedPairs and the witness
     * count are left out, but they appear in the contract and are checked there.
     */
    private static String id(Scope scope, Proposal p, String owner, String method, String descriptor) {
        return Digests.sha256(scope.pack()+"|"+scope.world()+"|"+owner+"|"+method+"|"+descriptor+"|"+
                p.originalSha256()+"|"+p.candidateSha256()+"|"+p.witnessSha256());
    }
    /**
     * The path is relative; retain and reopen append .class and .contract to its string form.
     */
    private static Path base(String id) {
        return Path.of("generated", "maintenance", "vector-state-candidates", id);
    }

    /**
     * Retain and reopen compare the contract as an exact string, so changing any value here, or
     * the text itself, makes an existing record mismatch.
     */
    private static String contract(Scope scope, Proposal p, String owner, String method, String descriptor) {
        return "AO_STATE_VECTOR_REWRITE_LAB_V1\n"+
                "pack="+scope.pack()+"\nworld="+scope.world()+"\nowner="+owner+"\nmethod="+method+"\ndescriptor="+descriptor+"\n"+
                "source_sha256="+p.originalSha256()+"\ncandidate_sha256="+p.candidateSha256()+"\n"+
                "independent_vector_witnesses="+p.witnesses()+"\nwitness_sha256="+p.witnessSha256()+"\n"+
                "removed_identity_pairs="+p.removedPairs()+"\n"+
                "authority=NONE_AO_ISOLATED_JVM_LAB_ONLY_NO_MINECRAFT_WRITE\n"+
                "evidence=JVM_IDENTITY_GRAMMAR_PLUS_INDEPENDENT_VECTOR_PROBES_NOT_GAMEPLAY_EQUIVALENCE\n"+
                "next=DEVELOP_EFFECT_TRANSACTION_CONTRACT_CONCURRENCY_ROLLBACK_AND_PHYSICAL_TRIAL\n";
    }

    /**
     * Only a shadow-verified proposal with bytes may be stored. Storing is idempotent because the
     * manifest acts as the marker: when it exists, the class file and text must match exactly
     * instead of being rewritten.
     */
    public static String retain(Store store, Scope scope, Proposal p, String owner, String method, String descriptor) throws IOException {
        if (store == null || scope == null || p == null || owner == null || method == null || descriptor == null
                || !"VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(p.status()) || p.candidate() == null)
            throw new IllegalArgumentException("Vector proposal has no local validation");
        var retained = id(scope, p, owner, method, descriptor);
        var file = Path.of(base(retained) + ".class"); var manifest = Path.of(base(retained) + ".contract");
        var expected = contract(scope, p, owner, method, descriptor);
        if (store.exists(manifest)) {
            if (!store.exists(file) || !Arrays.equals(store.readBytes(file), p.candidate()) || !expected.equals(store.read(manifest)))
                throw new IOException("Persisted vector candidate has altered evidence or bytecode");
        } else { store.write(file, p.candidate()); store.text(manifest, expected); }
        return retained;
    }

    /**
     * The proposal is rebuilt from original and fresh probes, and the id is derived from that
     * result. Because the id includes the witness hash, the record is found only when the fresh
     * probes reduce to the same sorted strings used at retain time.
     */
    public static Reopened reopen(Store store, Scope scope, byte[] original, String method, String descriptor,
                                  List<MaintenanceStateVectorFoundry.Sample> fresh) {
        if (store == null || scope == null || fresh == null || fresh.isEmpty()) return new Reopened("VECTOR_INVALID_RECHECK_EVIDENCE", null, 0, null);
        try {
            var expected = explore(original, method, descriptor, fresh);
            if (!"VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(expected.status()))
                return new Reopened("VECTOR_REWRITE_NOT_REPRODUCIBLE", null, 0, null);
            // getClassName gives the internal slash-separated name, which must equal the owner
            // given to retain for id and contract to match.
            var owner = new ClassReader(original).getClassName();
            var retained = id(scope, expected, owner, method, descriptor);
            var stored = store.readBytes(Path.of(base(retained)+".class"));
            // The stored bytes must equal the rebuilt candidate, and the stored contract must
            // equal the rebuilt text.
            if (!Arrays.equals(stored, expected.candidate()) || !contract(scope, expected, owner, method, descriptor).equals(store.read(Path.of(base(retained)+".contract"))))
                return new Reopened("VECTOR_INTEGRITY_OR_SCOPE_REJECTED", retained, 0, null);
            // The guards and the probe comparison are repeated on the stored bytes themselves.
            if (!"WRITE_SITES_PRESERVED_ONLY".equals(MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(original, stored).status()))
                return new Reopened("VECTOR_WRITE_SITES_DRIFT", retained, 0, null);
            if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(original, stored).status()))
                return new Reopened("VECTOR_CANDIDATE_REFERENCE_FOOTPRINT_DRIFT", retained, 0, null);
            if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(original, stored).status()))
                return new Reopened("VECTOR_CANDIDATE_ALIAS_PROVENANCE_DRIFT", retained, 0, null);
            var comparison = MaintenanceStateVectorFoundry.compare(original, stored, method, descriptor, fresh);
            if (!"VECTOR_SAMPLES_MATCH_LAB_ONLY_NO_EXTERNAL_AUTHORITY".equals(comparison.status()))
                return new Reopened("VECTOR_RECHECK_REJECTED_" + comparison.status(), retained, comparison.witnesses(), null);
            return new Reopened("VECTOR_CANDIDATE_REOPENED_AO_LOCAL_LAB_ONLY", retained, comparison.witnesses(), stored);
        } catch (IOException | RuntimeException | LinkageError invalid) {
            return new Reopened("VECTOR_CANDIDATE_INCOMPLETE_OR_UNSAFE", null, 0, null);
        }
    }
}
