package org.evrivel.minimal;

import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Exact typed bytecode identity proposer; emitted candidates are not installed. */
public final class MaintenanceAlgebraicIdentityFoundry {
    private MaintenanceAlgebraicIdentityFoundry() {}

    public record Proposal(
            String status, byte[] image, int removedPairs, String rule, int independentWitnesses) {
        public Proposal {
            // The image is cloned on the way in and again on the way out, so a caller's array
            // cannot alter the Proposal's bytes.
            image = image == null ? null : image.clone();
        }

        public byte[] image() {
            return image == null ? null : image.clone();
        }
    }

    public static Proposal propose(
            MaintenancePureMethodContract.Observed observed,
            List<MaintenanceJvmEquivalenceLab.Witness> holdout) {
        // This check is outside the try, so missing inputs throw IllegalArgumentException instead
        // of becoming a pending status.
        if (observed == null || holdout == null || holdout.isEmpty())
            throw new IllegalArgumentException("Exact observed pure method and independent witnesses required");
        try {
            byte[] baseline = observed.normalized();
            ClassNode isolated = new ClassNode();
            new ClassReader(baseline).accept(isolated, 0);
            // The normalized class must hold exactly one method, named compute; otherwise nothing
            // is rewritten.
            if (isolated.methods.size() != 1 || !"compute".equals(isolated.methods.get(0).name))
                return new Proposal("UNSUPPORTED_ISOLATED_CONTRACT", null, 0, "none", 0);
            MethodNode method = isolated.methods.get(0);
            boolean ints = "(II)I".equals(observed.descriptor()), longs = "(JJ)J".equals(observed.descriptor());
            if (!ints && !longs) return new Proposal("UNSUPPORTED_TYPED_METHOD", null, 0, "none", 0);
            int removed = 0;
            AbstractInsnNode current = method.instructions.getFirst();
            while (current != null) {
                // The successor is taken before any removal, because removed nodes are detached
                // from the list.
                AbstractInsnNode next = current.getNext();
                if (current instanceof InsnNode && next instanceof InsnNode) {
                    int left = current.getOpcode(), right = next.getOpcode();
                    // Only a constant immediately followed by its operator is matched, so x
                    // ICONST_0 IADD leaves x; a label or line-number node between them is not an
                    // InsnNode and blocks the match.
                    boolean identity = (ints && ((left == Opcodes.ICONST_0 && (right == Opcodes.IADD || right == Opcodes.ISUB))
                                    || (left == Opcodes.ICONST_1 && right == Opcodes.IMUL)))
                            || (longs && ((left == Opcodes.LCONST_0 && (right == Opcodes.LADD || right == Opcodes.LSUB))
                                    || (left == Opcodes.LCONST_1 && right == Opcodes.LMUL)));
                    if (identity) {
                        // Scanning resumes after the removed pair, so a pair formed by its
                        // neighbours is not rechecked: ICONST_0 ICONST_0 IADD IADD removes only
                        // the inner pair, leaving ICONST_0 IADD.
                        AbstractInsnNode following = next.getNext();
                        method.instructions.remove(next);
                        method.instructions.remove(current);
                        removed++;
                        current = following;
                        continue;
                    }
                }
                current = next;
            }
            // With no pair removed there is nothing to compare, so no image is returned.
            if (removed == 0) return new Proposal("NO_VERIFIED_IDENTITY_REWRITE", null, 0, "none", 0);
            // COMPUTE_MAXS recomputes max stack and locals for the shortened body.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            isolated.accept(writer);
            byte[] candidate = writer.toByteArray();
            var compared = MaintenanceJvmEquivalenceLab.compare(baseline, candidate, holdout);
            // Any other comparison status discards the image but still reports the removed count
            // and the number of compared witnesses.
            if (!"SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(compared.status()))
                return new Proposal(
                        "INDEPENDENT_EXECUTION_REJECTED_" + compared.status(),
                        null, removed, "add_zero_subtract_zero_multiply_one", compared.compared());
            // Even on success the bytes are only returned; nothing here loads or installs them.
            return new Proposal(
                    "EXACT_ALGEBRAIC_CANDIDATE_VERIFIED_NOT_INSTALLED", candidate, removed,
                    "add_zero_subtract_zero_multiply_one", compared.compared());
        } catch (RuntimeException | LinkageError invalid) {
            // Malformed bytecode and linkage failures become a status ending in the exception's
            // simple name, for example ALGEBRAIC_RESEARCH_PENDING_ArrayIndexOutOfBoundsException.
            return new Proposal("ALGEBRAIC_RESEARCH_PENDING_" + invalid.getClass().getSimpleName(), null, 0, "none", 0);
        }
    }
}
