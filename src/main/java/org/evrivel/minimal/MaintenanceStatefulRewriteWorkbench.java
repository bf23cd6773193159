/*
 * Proposes and checks a bytecode rewrite of one method. explore deletes adjacent
 * constant-and-operation pairs that leave an int or long unchanged, rebuilds the class, then runs
 * write-site, reference-site and alias-provenance guards and finally a sampled state comparison,
 * stopping at the first failure. retain stores a verified candidate with a text manifest under a
 * content-derived id, and reopen rebuilds the proposal from current source with fresh samples and
 * accepts the stored files only if they still match exactly and pass the same checks.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MaintenanceStatefulRewriteWorkbench {
    private MaintenanceStatefulRewriteWorkbench() {}

    /**
     * Outcome of explore. The candidate bytes and their hash are non-null only on the verified
     * status. witnesses is the number of compared samples, and it stays 0 when rejection comes
     * before the sample comparison.
     */
    public record Proposal(
        String status,
        String originalSha256,
        String candidateSha256,
        int removedInstructionPairs,
        int witnesses,
        String witnessDigest,
        byte[] candidate
    ) {
        /**
         * The array is copied on the way in, and the accessor copies it on the way out. Neither
         * the caller's array nor a returned one can then change the bytes the record holds.
         */
        public Proposal {
            candidate = candidate == null ? null : candidate.clone();
        }

        public byte[] candidate() {
            return candidate == null ? null : candidate.clone();
        }
    }

    public static Proposal explore(
        byte[] original,
        String method,
        String descriptor,
        List<MaintenanceStateSnapshotFoundry.Sample> independent
    ) {
        if (independent == null || independent.isEmpty()) {
            throw new IllegalArgumentException("Independent state witnesses required");
        }
        // The return value is discarded, so this call matters only for what it checks or throws.
        // An exception here stops before the class is parsed.
        MaintenanceStateSnapshotFoundry.derive(original, method, descriptor);
        // The digest ignores list order. Each sample becomes "initial:first:second", and the
        // strings are sorted and joined with ";" before hashing. Reordered samples give the same
        // digest, while a duplicated sample changes it.
        String witnessDigest = Digests.sha256(independent.stream()
            .map(s -> s.initialState() + ":" + s.first() + ":" + s.second())
            .sorted().collect(Collectors.joining(";")));
        ClassNode node = new ClassNode(Opcodes.ASM9);
        // Flags 0 keep the stack map frames. They stay valid because a removed pair pushes one
        // operand and consumes it, so the stack height around the pair is unchanged.
        new ClassReader(original).accept(node, 0);
        List<MethodNode> matched = node.methods.stream()
            .filter(m -> m.name.equals(method) && m.desc.equals(descriptor)).toList();
        if (matched.size() != 1) {
            throw new IllegalArgumentException("Method identity drift");
        }
        InsnList instructions = matched.get(0).instructions;
        int removed = 0;
        // This is a single forward pass. Only two directly adjacent InsnNode instances qualify, so
        // no label can sit between them and no branch can land between constant and operation. The
        // scan never looks back: for ICONST_0 ICONST_0 IADD IADD the inner pair is removed, and
        // the remaining ICONST_0 IADD is kept.
        AbstractInsnNode now = instructions.getFirst();
        while (now != null) {
            AbstractInsnNode next = now.getNext();
            if (next instanceof InsnNode
                && now instanceof InsnNode
                && isIdentityPair(now.getOpcode(), next.getOpcode(), descriptor)) {
                // The successor is read before removal because InsnList.remove clears the removed
                // node's links.
                AbstractInsnNode after = next.getNext();
                instructions.remove(next);
                instructions.remove(now);
                removed++;
                now = after;
            } else {
                now = next;
            }
        }
        String originalHash = MaintenanceDynamicPrearmBridge.rawSha(original);
        if (removed == 0) {
            return new Proposal("NO_VERIFIED_ALGEBRAIC_REWRITE_FOUND", originalHash,
                null, 0, 0, witnessDigest, null);
        }
        // COMPUTE_MAXS recomputes max stack and locals without recomputing frames. It therefore
        // needs no class loading to find common supertypes.
        var output = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(output);
        byte[] candidate = output.toByteArray();
        // Each guard rejection keeps the removed count but returns no candidate bytes or candidate
        // hash.
        var writeGuard =
            MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(original, candidate);
        if (!"WRITE_SITES_PRESERVED_ONLY".equals(writeGuard.status())) {
            return new Proposal("STATE_REWRITE_REJECTED_WRITE_SITE_DRIFT", originalHash,
                null, removed, 0, witnessDigest, null);
        }
        var referenceGuard =
            MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(
                original, candidate);
        if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(referenceGuard.status())) {
            return new Proposal("STATE_REWRITE_REJECTED_REFERENCE_FOOTPRINT_DRIFT",
                originalHash, null, removed, 0, witnessDigest, null);
        }
        var provenanceGuard =
            MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(
                original, candidate);
        if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(provenanceGuard.status())) {
            return new Proposal("STATE_REWRITE_REJECTED_ALIAS_PROVENANCE_DRIFT",
                originalHash, null, removed, 0, witnessDigest, null);
        }
        // Only this check reports a sample count, and its own status is appended to the rejection
        // status.
        var comparison = MaintenanceStateSnapshotFoundry.compare(
            original, candidate, method, descriptor, independent);
        if (!"SHADOW_STATE_AND_RETURN_SAMPLES_MATCH_NO_RUNTIME_AUTHORITY"
            .equals(comparison.status())) {
            return new Proposal("STATE_REWRITE_REJECTED_" + comparison.status(),
                originalHash, null, removed, comparison.compared(), witnessDigest, null);
        }
        return new Proposal("STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY",
            originalHash, MaintenanceDynamicPrearmBridge.rawSha(candidate), removed,
            comparison.compared(), witnessDigest, candidate);
    }

    private static boolean isIdentityPair(int first, int second, String signature) {
        if ("(II)I".equals(signature)) {
            return first == Opcodes.ICONST_0
                && (second == Opcodes.IADD || second == Opcodes.ISUB)
                || first == Opcodes.ICONST_1 && second == Opcodes.IMUL;
        }
        if ("(JJ)J".equals(signature)) {
            return first == Opcodes.LCONST_0
                && (second == Opcodes.LADD || second == Opcodes.LSUB)
                || first == Opcodes.LCONST_1 && second == Opcodes.LMUL;
        }
        return false;
    }

    /**
     * Outcome of reopen. id is set once the storage location is known, and candidate holds the
     * stored bytes only on the reopened status.
     */
    public record Reopened(
        String status,
        String id,
        int compared,
        byte[] candidate
    ) {
        public Reopened {
            candidate = candidate == null ? null : candidate.clone();
        }

        public byte[] candidate() {
            return candidate == null ? null : candidate.clone();
        }
    }

    /**
     * The storage key is SHA-256 over the pipe-joined scope, target, method, both hashes and the
     * witness digest. The same candidate retained with different samples or in another scope
     * therefore gets a different id.
     */
    private static String id(
        Scope scope,
        Proposal proposal,
        String target,
        String method,
        String descriptor
    ) {
        return Digests.sha256(scope.pack() + "|" + scope.world() + "|" + target
            + "|" + method + "|" + descriptor + "|" + proposal.originalSha256()
            + "|" + proposal.candidateSha256() + "|"
            + proposal.witnessDigest());
    }

    /**
     * This exact text is compared by string equality on both retain and reopen. Any differing
     * field, including the sample count, makes an existing receipt fail.
     */
    private static String manifest(
        Scope scope,
        Proposal proposal,
        String target,
        String method,
        String descriptor
    ) {
        return "AO_STATE_REWRITE_EXPERIMENT_V1\npack=" + scope.pack()
            + "\nworld=" + scope.world() + "\ntarget=" + target + "\nmethod="
            + method + "\ndescriptor=" + descriptor + "\noriginal_sha256="
            + proposal.originalSha256() + "\ncandidate_sha256="
            + proposal.candidateSha256() + "\nindependent_state_samples="
            + proposal.witnesses() + "\nwitnesses_sha256="
            + proposal.witnessDigest() + "\nrewrite_pairs="
            + proposal.removedInstructionPairs()
            + "\nauthority=NONE_LAB_ONLY_NOT_INSTALLABLE"
            + "\nnext=GENERATE_LIVE_TRANSACTION_CONCURRENCY_AND_ROLLBACK_BRIDGE\n";
    }

    /**
     * The id depends on the fresh samples' digest. The stored files are found only when
     * freshWitnesses hold the same samples as at retain time, in any order.
     */
    public static Reopened reopen(
        Store store,
        Scope scope,
        byte[] currentSource,
        String method,
        String descriptor,
        List<MaintenanceStateSnapshotFoundry.Sample> freshWitnesses
    ) {
        if (store == null || scope == null || freshWitnesses == null
            || freshWitnesses.isEmpty()) {
            return new Reopened("INVALID_STATE_RECHECK_CONTRACT",
                null, 0, null);
        }
        try {
            // Rebuilding from current source ties the stored candidate to the class as it is now.
            // A changed source yields different hashes and a different id.
            Proposal rebuilt = explore(currentSource, method, descriptor,
                freshWitnesses);
            if (!"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
                .equals(rebuilt.status())) {
                return new Reopened("STATE_CANDIDATE_NO_LONGER_REPRODUCIBLE",
                    null, 0, null);
            }
            String target = new ClassReader(currentSource).getClassName();
            String id = id(scope, rebuilt, target, method, descriptor);
            var base = Path.of("generated", "maintenance", "state-candidates", id);
            byte[] stored = store.readBytes(Path.of(base + ".class"));
            String existing = store.read(Path.of(base + ".contract"));
            // The id is returned on rejection so the caller can locate the entry that failed.
            if (!manifest(scope, rebuilt, target, method, descriptor)
                .equals(existing)
                || !Arrays.equals(stored, rebuilt.candidate())) {
                return new Reopened(
                    "STATE_CANDIDATE_INTEGRITY_OR_SCOPE_REJECTED",
                    id, 0, null);
            }
            // The guards and the comparison run again with the stored bytes as the candidate, so
            // the bytes returned are the ones just checked.
            var writes =
                MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(
                    currentSource, stored);
            if (!"WRITE_SITES_PRESERVED_ONLY".equals(writes.status())) {
                return new Reopened("STATE_CANDIDATE_WRITE_SITES_DRIFT",
                    id, 0, null);
            }
            var references =
                MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(
                    currentSource, stored);
            if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(references.status())) {
                return new Reopened(
                    "STATE_CANDIDATE_REFERENCE_FOOTPRINT_DRIFT",
                    id, 0, null);
            }
            var provenance =
                MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(
                    currentSource, stored);
            if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY"
                .equals(provenance.status())) {
                return new Reopened(
                    "STATE_CANDIDATE_ALIAS_PROVENANCE_DRIFT",
                    id, 0, null);
            }
            var comparison = MaintenanceStateSnapshotFoundry.compare(
                currentSource, stored, method, descriptor, freshWitnesses);
            if (!"SHADOW_STATE_AND_RETURN_SAMPLES_MATCH_NO_RUNTIME_AUTHORITY"
                .equals(comparison.status())) {
                return new Reopened("STATE_RECHECK_REJECTED_"
                    + comparison.status(), id, comparison.compared(), null);
            }
            return new Reopened("STATE_CANDIDATE_REOPENED_LAB_ONLY",
                id, comparison.compared(), stored);
        } catch (IOException | IllegalArgumentException | LinkageError problem) {
            return new Reopened("STATE_CANDIDATE_UNSAFE_OR_INCOMPLETE",
                null, 0, null);
        }
    }

    public static String retain(
        Store store,
        Scope scope,
        Proposal proposal,
        String target,
        String method,
        String descriptor
    ) throws IOException {
        if (store == null || scope == null || proposal == null
            || !"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
            .equals(proposal.status()) || target == null || method == null
            || descriptor == null) {
            throw new IllegalArgumentException("No verified experimental transaction candidate");
        }
        String id = id(scope, proposal, target, method, descriptor);
        var base = Path.of("generated", "maintenance", "state-candidates", id);
        Path candidate = Path.of(base + ".class");
        Path receipt = Path.of(base + ".contract");
        String expected = manifest(scope, proposal, target, method, descriptor);
        // An existing receipt marks a finished entry. Both files must already match, or an
        // IOException is thrown without touching them.
        if (store.exists(receipt)) {
            if (!store.exists(candidate)
                || !Arrays.equals(store.readBytes(candidate), proposal.candidate())
                || !expected.equals(store.read(receipt))) {
                throw new IOException("Previously committed state candidate failed integrity recheck");
            }
        } else {
            // The candidate is written before the receipt. An interruption between the two leaves
            // no receipt, so the next call writes both again.
            store.write(candidate, proposal.candidate());
            store.text(receipt, expected);
        }
        return id;
    }
}
