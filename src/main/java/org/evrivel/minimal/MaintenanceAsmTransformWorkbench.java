/*
 * Rewrites one pure method in a class image by splicing in the body of a separately proposed
 * compute method, after sample witnesses show that the proposal matches the original. prepare
 * finds the method contract, compares samples, copies the proposed instructions into the target
 * (shifting locals for instance methods) and re-emits the class. The rewritten class must then
 * pass write-site, reference-footprint and alias-origin checks, plus a second sample comparison.
 * Each outcome is a Plan whose status names the stage reached; only the ready status carries
 * images, which applyForLab and rollbackForLab release only against a matching digest.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** ASM-backed lab rewrite of a sample-verified pure method. */
public final class MaintenanceAsmTransformWorkbench {
    private MaintenanceAsmTransformWorkbench() {}

    /**
     * The images are filled in only for LAB_REWRITE_READY_NOT_INSTALLED; every other status leaves
     * them null.
     */
    public record Plan(String status, String className, String originalHash,
                       String candidateHash, String rewrittenHash,
                       byte[] original, byte[] rewritten, int compared,
                       String explanation) {
        public Plan {
            // Arrays are cloned on the way in and on the way out, so a Plan's images cannot be
            // changed through caller-held or returned references.
            original = original == null ? null : original.clone();
            rewritten = rewritten == null ? null : rewritten.clone();
        }

        @Override
        public byte[] original() {
            return original == null ? null : original.clone();
        }

        @Override
        public byte[] rewritten() {
            return rewritten == null ? null : rewritten.clone();
        }
    }

    /** Discovers the pure method in the original image itself. */
    public static Plan prepare(byte[] original, byte[] proposed,
            List<MaintenanceJvmEquivalenceLab.Witness> independent) {
        return prepare(original, proposed, independent, null);
    }

    /** Runtime discovery may supply the selected bytecode method directly. */
    public static Plan prepare(byte[] original, byte[] proposed,
            List<MaintenanceJvmEquivalenceLab.Witness> independent,
            MaintenancePureMethodContract.Observed selected) {
        // Missing inputs, or an empty witness list, throw instead of producing a Plan.
        if (original == null || proposed == null || independent == null ||
                independent.isEmpty()) {
            throw new IllegalArgumentException("Missing proposal or independent witnesses");
        }
        MaintenancePureMethodContract.Observed shape;
        try {
            // Without a selection the contract locates the method itself; a selection narrows the
            // search to that name and descriptor.
            shape = selected == null ?
                    MaintenancePureMethodContract.discover(original) :
                    MaintenancePureMethodContract.discover(original,
                            selected.methodName(), selected.descriptor());
        } catch (IllegalArgumentException notSupported) {
            // An unsupported method becomes a pending Plan with no images. digest runs outside the
            // try block here, so an oversized image throws to the caller.
            return new Plan("RESEARCH_PENDING_PURE_METHOD_CONTRACT", null,
                    digest(original), digest(proposed), null, null, null, 0,
                    "Need a broader typed safety envelope");
        }
        // Only SAMPLES_MATCH_NOT_FORMAL_PROOF continues; any other comparison status is folded
        // into the returned status.
        var samples = MaintenanceJvmEquivalenceLab.compare(shape.normalized(),
                proposed, independent);
        String originalHash = digest(original);
        if (!"SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(samples.status())) {
            return new Plan("RESEARCH_PENDING_" + samples.status(), null,
                    originalHash, samples.proposedHash(), null, null, null,
                    samples.compared(), samples.detail());
        }
        try {
            var originalReader = new ClassReader(original);
            var proposedReader = new ClassReader(proposed);
            var target = new ClassNode(Opcodes.ASM9);
            // EXPAND_FRAMES puts every frame in F_NEW form, which the receiver-slot rewrite below
            // depends on.
            originalReader.accept(target, ClassReader.EXPAND_FRAMES);
            var pure = new ClassNode(Opcodes.ASM9);
            proposedReader.accept(pure, ClassReader.EXPAND_FRAMES);
            // A proposal with any other method layout throws, and the catch below reports that as
            // an ASM pending status.
            if (pure.methods.size() != 1 ||
                    !"compute".equals(pure.methods.get(0).name) ||
                    !shape.descriptor().equals(pure.methods.get(0).desc)) {
                throw new IllegalArgumentException("Wrong verified candidate method");
            }
            MethodNode replacement = pure.methods.get(0);
            int replaced = 0;
            for (MethodNode method : target.methods) {
                if (shape.methodName().equals(method.name) &&
                        shape.descriptor().equals(method.desc)) {
                    replaced++;
                    // clone needs a map that covers every label an instruction refers to, so fresh
                    // labels are created first; jumps and frames in the copy then point into the
                    // new list.
                    var labels = new HashMap<LabelNode, LabelNode>();
                    for (AbstractInsnNode one : replacement.instructions) {
                        if (one instanceof LabelNode label) labels.put(label, new LabelNode());
                    }
                    InsnList transformed = new InsnList();
                    for (AbstractInsnNode one : replacement.instructions) {
                        AbstractInsnNode copy = one.clone(labels);
                        if (shape.instanceMethod()) {
                            // Shift every local past the implicit receiver
                            // slot that an instance method reserves.
                            if (copy instanceof VarInsnNode variable) {
                                variable.var += 1;
                            } else if (copy instanceof IincInsnNode increment) {
                                increment.var += 1;
                            } else if (copy instanceof FrameNode frame) {
                                // Each frame of an instance method must list the receiver first,
                                // so the target's internal name is prepended: static frame locals
                                // [INTEGER] become [target, INTEGER], matching ILOAD 0 becoming
                                // ILOAD 1.
                                if (frame.type != Opcodes.F_NEW) {
                                    throw new IllegalArgumentException(
                                            "Non-expanded instance frame");
                                }
                                var locals = new ArrayList<>();
                                locals.add(target.name);
                                if (frame.local != null) locals.addAll(frame.local);
                                List<Object> stack = frame.stack == null ?
                                        List.of() : frame.stack;
                                copy = new FrameNode(Opcodes.F_NEW, locals.size(),
                                        locals.toArray(), stack.size(), stack.toArray());
                            }
                        }
                        transformed.add(copy);
                    }
                    method.instructions = transformed;
                    // The target's old handler and local-variable entries refer to labels that are
                    // no longer in the method, so they are cleared.
                    method.tryCatchBlocks = new ArrayList<>();
                    method.localVariables = null;
                    method.visibleLocalVariableAnnotations = null;
                    method.invisibleLocalVariableAnnotations = null;
                    method.maxStack = replacement.maxStack;
                    // One extra slot is reserved for the receiver.
                    method.maxLocals = replacement.maxLocals +
                            (shape.instanceMethod() ? 1 : 0);
                }
            }
            // Exactly one method must have been replaced, and the proposal must have a body.
            if (replaced != 1 || replacement.instructions.size() == 0) {
                return new Plan("NO_REWRITABLE_METHOD", null, originalHash,
                        samples.proposedHash(), null, null, null,
                        samples.compared(), "Missing pure method");
            }
            // COMPUTE_MAXS recomputes stack and local sizes but not frames, so the expanded frames
            // copied above are written as they stand.
            var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            byte[] transformed = writer.toByteArray();
            // Byte-identical output returns no image.
            if (Arrays.equals(original, transformed)) {
                return new Plan("LAB_NO_CHANGE_NOT_AN_OPTIMIZATION", null,
                        originalHash, samples.proposedHash(), null, null, null,
                        samples.compared(),
                        "Equivalent bytecode does not establish a new optimization");
            }
            // A method-shaped rewrite may still delete or replace a persistent
            // write.  Prove that the re-emitted class preserves the exact
            // independent state-write site set before returning any image.
            var writeSites = MaintenanceStateWriteWitnessFoundry
                    .verifyCandidateWriteSites(original, transformed);
            if (!"WRITE_SITES_PRESERVED_ONLY".equals(writeSites.status())) {
                return new Plan("REWRITE_REJECTED_WRITE_SITE_DRIFT", null,
                        originalHash, samples.proposedHash(), null, null, null,
                        samples.compared(), "Independent state-write footprint changed");
            }
            // Each footprint check compares the emitted bytes with the original and must return
            // its single accepting status; the first check that fails sets the rejection status.
            var references = MaintenanceReferenceFootprintFoundry
                    .verifyCandidateAccessSites(original, transformed);
            if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(references.status())) {
                return new Plan("REWRITE_REJECTED_REFERENCE_FOOTPRINT_DRIFT", null,
                        originalHash, samples.proposedHash(), null, null, null,
                        samples.compared(), "Independent read/write/reference/monitor footprint changed");
            }
            var aliases = MaintenanceAliasProvenanceFoundry
                    .verifyCandidateOrigins(original, transformed);
            if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(aliases.status())) {
                return new Plan("REWRITE_REJECTED_ALIAS_PROVENANCE_DRIFT", null,
                        originalHash, samples.proposedHash(), null, null, null,
                        samples.compared(), "Conservative reference producers changed or were inconclusive");
            }
            // The rewritten method is rediscovered and sampled against the original on the same
            // witnesses, so the returned image is validated after splicing and re-emission.
            var rewrittenShape = MaintenancePureMethodContract.discover(
                    transformed, shape.methodName(), shape.descriptor());
            var rewrittenSamples = MaintenanceJvmEquivalenceLab.compare(
                    shape.normalized(), rewrittenShape.normalized(), independent);
            if (!"SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(rewrittenSamples.status())) {
                return new Plan("REWRITE_VALIDATION_FAILED_" + rewrittenSamples.status(),
                        null, originalHash, samples.proposedHash(), null, null, null,
                        rewrittenSamples.compared(), rewrittenSamples.detail());
            }
            // Only this status fills in the class name, both images and the rewritten digest.
            return new Plan("LAB_REWRITE_READY_NOT_INSTALLED", originalReader.getClassName(),
                    originalHash, samples.proposedHash(), digest(transformed),
                    original, transformed, rewrittenSamples.compared(),
                    "Original image preserved; sample equivalence is not formal proof; no GAME/SERVICE authority");
        } catch (RuntimeException | LinkageError problem) {
            // A failure in parsing, the checks that throw above, rediscovery or writing becomes a
            // status named after the exception, such as
            // ASM_RESEARCH_PENDING_IllegalArgumentException.
            return new Plan("ASM_RESEARCH_PENDING_" +
                    problem.getClass().getSimpleName(), null, originalHash,
                    samples.proposedHash(), null, null, null,
                    samples.compared(), "No physical installation or permission granted");
        }
    }

    /** Capture the caller-owned image; do not ask a ClassLoader for bytes. */
    public static byte[] applyForLab(Plan plan, byte[] currentlyLoaded) {
        // The plan must be ready, and the caller's current image must hash to its original digest;
        // the return is a fresh copy.
        if (plan == null || !"LAB_REWRITE_READY_NOT_INSTALLED".equals(plan.status()) ||
                currentlyLoaded == null || !digest(currentlyLoaded).equals(plan.originalHash())) {
            throw new IllegalArgumentException("Stale or unauthorized bytecode image");
        }
        return plan.rewritten();
    }

    /** Rollback names the exact observed image rather than guessing from names. */
    public static byte[] rollbackForLab(Plan plan, byte[] currentlyTransformed) {
        // The original is handed back only when the current image hashes to the rewritten digest
        // recorded by this plan.
        if (plan == null || !"LAB_REWRITE_READY_NOT_INSTALLED".equals(plan.status()) ||
                currentlyTransformed == null ||
                !digest(currentlyTransformed).equals(plan.rewrittenHash())) {
            throw new IllegalArgumentException("Rollback image differs from verified replacement");
        }
        return plan.original();
    }

    private static String digest(byte[] bytes) {
        // Images over 8,388,608 bytes are rejected with IllegalArgumentException.
        if (bytes.length > 8_388_608) {
            throw new IllegalArgumentException("Oversized class image");
        }
        // The hash covers the lowercase hex text of the bytes, not the raw bytes, so these digests
        // match only other values made by this method.
        return Digests.sha256(HexFormat.of().formatHex(bytes));
    }
}
