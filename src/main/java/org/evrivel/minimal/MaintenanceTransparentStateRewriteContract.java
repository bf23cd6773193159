/*
 * Decides whether a candidate class image is an accepted state-writing rewrite of one method in a
 * baseline class. It parses the baseline with ASM and requires exactly one method with the given
 * name and descriptor. That method must pass the name, flag and exception-handler filters and
 * contain no allocation, throw, locking, subroutine or dynamic constant, and it must contain at
 * least one field or array store. The method must then pass the callee-effect inspection, and the
 * candidate must equal byte for byte the image the identity foundry proposes for that method.
 * Finally three site checks must each report their preserved status, and any runtime or linkage
 * error turns into false.
 */
package org.evrivel.minimal;

import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;

/** Verifies every currently supported strict envelope-preserving, component-local state rewrite. */
public final class MaintenanceTransparentStateRewriteContract {
    private MaintenanceTransparentStateRewriteContract() {}

    public static boolean verifies(
            byte[] baseline, byte[] candidate, String method, String descriptor) {
        // Null input of any kind is answered with false before any parsing, so the method never
        // throws for missing arguments.
        if (baseline == null || candidate == null || method == null || descriptor == null) {
            return false;
        }
        try {
            // Reading with flags 0 keeps code, debug information and frames, so every instruction
            // of the selected method is visible to the scan below.
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(baseline).accept(node, 0);
            MethodNode selected = null;
            for (MethodNode current : node.methods) {
                if (current.name.equals(method) && current.desc.equals(descriptor)) {
                    // A second method with the same name and descriptor makes the selection
                    // ambiguous, so the whole check fails instead of picking one.
                    if (selected != null) {
                        return false;
                    }
                    selected = current;
                }
            }
            // Names starting with "<" are constructors and static initializers; abstract and
            // native methods have no body to rewrite, and any exception-handler table also rejects
            // the method.
            if (selected == null
                    || method.startsWith("<")
                    || method.startsWith("ao$typed")
                    || (selected.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                            | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNCHRONIZED)) != 0
                    || (selected.tryCatchBlocks != null && !selected.tryCatchBlocks.isEmpty())) {
                return false;
            }
            boolean hasStateMutation = false;
            // Labels, line numbers and frames report opcode -1, so they pass through every opcode
            // test below without effect.
            for (var iterator = selected.instructions.iterator(); iterator.hasNext(); ) {
                AbstractInsnNode instruction = iterator.next();
                // Because && binds tighter than ||, the last clause only matches an LDC whose
                // constant is a dynamic constant; plain LDC constants are allowed.
                if (instruction instanceof InvokeDynamicInsnNode
                        || instruction instanceof MultiANewArrayInsnNode
                        || instruction instanceof LdcInsnNode constant
                                && constant.cst instanceof ConstantDynamic) {
                    return false;
                }
                int opcode = instruction.getOpcode();
                // Object and array allocation, explicit throws, monitor entry and exit, and the
                // JSR/RET subroutine pair each end the check with false.
                if (opcode == Opcodes.NEW
                        || opcode == Opcodes.NEWARRAY
                        || opcode == Opcodes.ANEWARRAY
                        || opcode == Opcodes.ATHROW
                        || opcode == Opcodes.MONITORENTER
                        || opcode == Opcodes.MONITOREXIT
                        || opcode == Opcodes.JSR
                        || opcode == Opcodes.RET) {
                    return false;
                }
                // Only PUTFIELD and PUTSTATIC count as state writes; field reads do not set the
                // flag.
                if (instruction instanceof FieldInsnNode field
                        && (field.getOpcode() == Opcodes.PUTFIELD
                                || field.getOpcode() == Opcodes.PUTSTATIC)) {
                    hasStateMutation = true;
                }
                // IASTORE through SASTORE is the contiguous JVM opcode range of the eight
                // array-store instructions, from int to short elements.
                if (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                    hasStateMutation = true;
                }
            }
            // A method without any field or array store is rejected here, so this contract only
            // accepts state-writing methods.
            if (!hasStateMutation
                    || !MaintenanceObservedCalleeEffectContract.inspect(node, selected)
                            .verified()) {
                return false;
            }
            MaintenanceGeneralIdentityFoundry.Proposal proposed =
                    MaintenanceGeneralIdentityFoundry.propose(
                            baseline, method, descriptor);
            // A null proposed image, or any byte difference from the candidate, fails the check.
            if (proposed.image() == null
                    || !Arrays.equals(proposed.image(), candidate)) {
                return false;
            }
            // The three status strings must match exactly; && short-circuits, so later site checks
            // run only after the earlier ones have passed.
            return "WRITE_SITES_PRESERVED_ONLY"
                            .equals(MaintenanceStateWriteWitnessFoundry
                                    .verifyCandidateWriteSites(baseline, candidate)
                                    .status())
                    && "REFERENCE_SITES_PRESERVED_ONLY"
                            .equals(MaintenanceReferenceFootprintFoundry
                                    .verifyCandidateAccessSites(baseline, candidate)
                                    .status())
                    && "ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY"
                            .equals(MaintenanceAliasProvenanceFoundry
                                    .verifyCandidateOrigins(baseline, candidate)
                                    .status());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
