/*
 * Works out, for one class-file image, where each reference or array-index operand may come from,
 * and turns the result into evidence backed by digests. verify parses the image with ASM and
 * passes the tree to verifyFromTree. That method checks the image hash, the owner and the method
 * set against a Study, then runs a SourceInterpreter dataflow per method. For each field, array,
 * return, monitor, throw, cast, branch and call site, expand traces the relevant stack operand
 * backward into a sorted set of labels, and the sites and their counts become a Witness whose
 * certificate hashes the image digest, owner and facts digest. verifyCandidateOrigins runs this on
 * two images and compares per-method digests to grade a rewrite, while retain writes a text
 * receipt through Store and reopen re-verifies an image against a receipt that must already exist.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Holder of static methods only: the private constructor blocks instances and there are no fields,
 * so calls share no state and every entry point takes its inputs as arguments.
 */
public final class MaintenanceAliasProvenanceFoundry {
    /**
     * One observed operand. instruction is the instruction's index in the method's instruction
     * list, with labels and other pseudo-instructions counted, or -1 for a method whose analysis
     * failed. possibleSources is the sorted, semicolon-joined label set built by sources, or an
     * exception class name for a failed method.
     */
    public record Site(String method, String descriptor, int instruction, String operation, String target, String possibleSources) {}
    /**
     * Summary of one verification. sites counts every Site, including the -1 placeholders.
     * unresolvedSites counts sites whose source string mentions UNRESOLVED or UNKNOWN_ALIAS.
     * certificateSha256 digests the version tag, image hash, owner and facts digest together.
     */
    public record Witness(String imageSha256, String owner, String factsSha256, int sites, int inconclusiveMethods, int unresolvedSites, String certificateSha256) {}
    /**
     * The compact constructor copies the evidence into an unmodifiable list, so later changes to
     * the caller's ArrayList do not reach the Result; List.copyOf also rejects null elements.
     */
    public record Result(Witness witness, List<Site> siteEvidence) { public Result { siteEvidence = List.copyOf(siteEvidence); } }

    private MaintenanceAliasProvenanceFoundry() {}

    // Length-prefixed encoding so concatenated fields stay unambiguous.
    private static String enc(String value) { return value.length() + ":" + value; }

    /**
     * Serializes sites in list order, so the facts digest depends on method order and instruction
     * order. Example: Site("m", "()V", 3, "OP", "", "X") becomes 1:m3:()V3:2:OP0:1:X. The
     * instruction number is written bare and closed by the colon.
     */
    private static String canonical(List<Site> sites) {
        StringBuilder result = new StringBuilder();
        for (Site site : sites) {
            result.append(enc(site.method()))
                    .append(enc(site.descriptor()))
                    .append(site.instruction())
                    .append(':')
                    .append(enc(site.operation()))
                    .append(enc(site.target()))
                    .append(enc(site.possibleSources()));
        }
        return result.toString();
    }

    /**
     * IALOAD through SALOAD are the eight contiguous array-load opcodes, AALOAD and BALOAD among
     * them.
     */
    private static boolean arrayLoad(int op) { return op >= Opcodes.IALOAD && op <= Opcodes.SALOAD; }

    /**
     * IASTORE through SASTORE are likewise the eight contiguous array-store opcodes.
     */
    private static boolean arrayStore(int op) { return op >= Opcodes.IASTORE && op <= Opcodes.SASTORE; }

    /**
     * Object and array types are references; every primitive sort, and void, is not.
     */
    private static boolean reference(Type type) { return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY; }

    // Names the value a local slot holds on method entry (receiver or parameter).
    private static String initialLocal(MethodNode method, int slot) {
        // Walks the slot layout of the method's entry frame. Example, for an instance method with
        // descriptor (JLjava/lang/String;)V: slot 0 is RECEIVER_THIS, slots 1 and 2 both fall
        // inside the long and give PRIMITIVE_PARAMETER_0, slot 3 gives PARAMETER_1, and slot 4
        // lies past all parameters and gives UNRESOLVED_LOCAL_4.
        int current = 0;
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            if (slot == 0) return "RECEIVER_THIS";
            current = 1;
        }
        int parameter = 0;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            // getSize is 2 for long and double, so both halves of a wide parameter map to the same
            // parameter number.
            if (slot >= current && slot < current + argument.getSize()) {
                return reference(argument)
                        ? "PARAMETER_" + parameter
                        : "PRIMITIVE_PARAMETER_" + parameter;
            }
            current += argument.getSize();
            parameter++;
        }
        return "UNRESOLVED_LOCAL_" + slot;
    }

    /**
     * Wraps expand with a fresh sorted set and a fresh path set, so the returned string is
     * deduplicated and does not depend on the order in which producers are found. The empty-set
     * fallback keeps the result from ever being an empty string.
     */
    private static String sources(
            SourceValue value,
            MethodNode method,
            Frame<SourceValue>[] frames,
            Map<AbstractInsnNode, Integer> instructions,
            Map<AbstractInsnNode, Integer> producerIds) {
        TreeSet<String> found = new TreeSet<>();
        // Holds the producers on the current recursion path, compared by object identity, so a
        // value that feeds back into its own computation stops instead of recursing forever.
        Set<AbstractInsnNode> visiting = Collections.newSetFromMap(new IdentityHashMap<>());
        expand(value, method, frames, instructions, producerIds, visiting, found);
        if (found.isEmpty()) {
            found.add("UNRESOLVED_EMPTY_SOURCE");
        }
        // Joined in sorted order, for example NULL_LITERAL;PARAMETER_0 for a reference that is
        // null on one branch and the first parameter on another.
        return String.join(";", found);
    }

    // Recursively traces the producing instructions of a value back to its possible origins.
    private static void expand(
            SourceValue value,
            MethodNode method,
            Frame<SourceValue>[] frames,
            Map<AbstractInsnNode, Integer> instructions,
            Map<AbstractInsnNode, Integer> producerIds,
            Set<AbstractInsnNode> visiting,
            Set<String> result) {
        // A value with no recorded producer cannot be traced further, so it gets a label rather
        // than being dropped.
        if (value == null || value.insns == null || value.insns.isEmpty()) {
            result.add("UNRESOLVED_INITIAL_OR_MERGED");
            return;
        }
        // Each producer of a merged value adds its own labels, so a value assigned on two branches
        // yields the union of both.
        for (AbstractInsnNode producer : value.insns) {
            Integer position = instructions.get(producer);
            // A null position means the producer is not in this method's index map. A failed add
            // means the producer is already on the current path, as when a loop feeds a value back
            // into itself.
            if (position == null || !visiting.add(producer)) {
                result.add("UNRESOLVED_CYCLE_OR_SOURCE");
                continue;
            }
            try {
                int op = producer.getOpcode();
                // frames[position] is the frame before the load runs, so the local's SourceValue
                // there lists the instructions that last wrote the slot. Under SourceInterpreter
                // these are store or IINC instructions, which the branches below follow to the
                // stored value. Only ALOAD and ILOAD are handled here; other loads such as LLOAD
                // go on to the final UNRESOLVED_OPCODE branch.
                if (
                        (op == Opcodes.ALOAD || op == Opcodes.ILOAD) &&
                                producer instanceof VarInsnNode local
                ) {
                    Frame<SourceValue> before = frames[position];
                    // A null frame marks an instruction the analyzer never reached.
                    if (before == null || local.var >= before.getLocals()) {
                        result.add("UNRESOLVED_LOCAL_FRAME");
                        // A continue inside the try still runs the finally block, so the producer
                        // comes off the path either way.
                        continue;
                    }
                    SourceValue origin = before.getLocal(local.var);
                    // If nothing wrote the slot before the load, the slot still holds its entry
                    // value, so the label comes from the method's parameter layout.
                    if (origin == null || origin.insns.isEmpty()) {
                        result.add(initialLocal(method, local.var));
                    } else {
                        expand(
                                origin,
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                result
                        );
                    }
                } else if (op == Opcodes.ASTORE || op == Opcodes.ISTORE) {
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() == 0) {
                        result.add("UNRESOLVED_STORE_FRAME");
                    } else {
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                result
                        );
                    }
                } else if (
                        op == Opcodes.NEW ||
                                op == Opcodes.NEWARRAY ||
                                op == Opcodes.ANEWARRAY ||
                                op == Opcodes.MULTIANEWARRAY
                ) {
                    // Allocations end the trace. The number is this allocation's ordinal among
                    // instructions with the same opcode, taken from producerIds.
                    result.add("ALLOCATION_SITE_" + producerIds.getOrDefault(producer, position));
                } else if (op == Opcodes.ACONST_NULL) {
                    result.add("NULL_LITERAL");
                } else if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) {
                    // ICONST_M1 through ICONST_5 are contiguous, so subtracting ICONST_0 recovers
                    // the pushed value: ICONST_M1 gives INDEX_INT_LITERAL_-1 and ICONST_5 gives
                    // INDEX_INT_LITERAL_5.
                    result.add("INDEX_INT_LITERAL_" + (op - Opcodes.ICONST_0));
                } else if (
                        (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) &&
                                producer instanceof IntInsnNode number
                ) {
                    // The operand of BIPUSH or SIPUSH is the pushed value itself.
                    result.add("INDEX_INT_LITERAL_" + number.operand);
                } else if (
                        op == Opcodes.LDC &&
                                producer instanceof LdcInsnNode constant &&
                                constant.cst instanceof Integer constantInt
                ) {
                    // Only integer constants are labelled here. An LDC of a string, float or class
                    // reaches the final branch and gives UNRESOLVED_OPCODE_18.
                    result.add("INDEX_INT_LITERAL_" + constantInt);
                } else if (
                        op == Opcodes.IADD ||
                                op == Opcodes.ISUB ||
                                op == Opcodes.IMUL ||
                                op == Opcodes.IDIV ||
                                op == Opcodes.IREM ||
                                op == Opcodes.IAND ||
                                op == Opcodes.IOR ||
                                op == Opcodes.IXOR ||
                                op == Opcodes.ISHL ||
                                op == Opcodes.ISHR ||
                                op == Opcodes.IUSHR
                ) {
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() < 2) {
                        result.add("UNRESOLVED_INDEX_BINARY_FRAME");
                    } else {
                        // The left operand is second from the top and the right operand is on top.
                        // Each is traced into its own set and nested with enc, so the label keeps
                        // the two sides apart. Example: in a static (I)V method, ILOAD 0,
                        // ICONST_1, IADD gives
                        // INDEX_BINARY_96:21:PRIMITIVE_PARAMETER_019:INDEX_INT_LITERAL_1, where 96
                        // is the IADD opcode.
                        TreeSet<String> left = new TreeSet<>();
                        TreeSet<String> right = new TreeSet<>();
                        expand(
                                before.getStack(before.getStackSize() - 2),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                left
                        );
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                right
                        );
                        result.add(
                                "INDEX_BINARY_" +
                                        op +
                                        ":" +
                                        enc(String.join(";", left)) +
                                        enc(String.join(";", right))
                        );
                    }
                } else if (
                        op == Opcodes.IINC &&
                                producer instanceof IincInsnNode increment
                ) {
                    // IINC pushes nothing, but SourceInterpreter records it as the writer of its
                    // local, so it appears when a later load is traced. The frame before it gives
                    // the slot's previous writers. In a loop whose counter is written only by an
                    // initial store and this IINC, those writers include this same IINC, which is
                    // already on the path and adds UNRESOLVED_CYCLE_OR_SOURCE to the nested set.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || increment.var >= before.getLocals()) {
                        result.add("UNRESOLVED_INDEX_INCREMENT_FRAME");
                    } else {
                        TreeSet<String> previous = new TreeSet<>();
                        SourceValue previousValue = before.getLocal(increment.var);
                        if (previousValue == null || previousValue.insns == null || previousValue.insns.isEmpty()) {
                            // A slot with no earlier writer is named from the parameter layout, as
                            // in the load branch.
                            previous.add(initialLocal(method, increment.var));
                        } else {
                            expand(
                                    previousValue,
                                    method,
                                    frames,
                                    instructions,
                                    producerIds,
                                    visiting,
                                    previous
                            );
                        }
                        result.add(
                                "INDEX_INCREMENT_" +
                                        increment.incr +
                                        ":" +
                                        enc(String.join(";", previous))
                        );
                    }
                } else if (
                        op == Opcodes.I2B ||
                                op == Opcodes.I2C ||
                                op == Opcodes.I2S ||
                                op == Opcodes.I2L ||
                                op == Opcodes.L2I
                ) {
                    // Conversions keep the operand's origins and record the raw conversion opcode.
                    // I2L and L2I are included, so an index that passed through a long is still
                    // traced.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() == 0) {
                        result.add("UNRESOLVED_INDEX_CONVERSION_FRAME");
                    } else {
                        TreeSet<String> operand = new TreeSet<>();
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                operand
                        );
                        result.add("INDEX_CONVERSION_" + op + ":" + enc(String.join(";", operand)));
                    }
                } else if (op == Opcodes.INEG) {
                    // Negation has a single operand, the top of the stack.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() < 1) {
                        result.add("UNRESOLVED_INDEX_UNARY_FRAME");
                    } else {
                        TreeSet<String> operand = new TreeSet<>();
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                operand
                        );
                        result.add("INDEX_NEGATE:" + enc(String.join(";", operand)));
                    }
                } else if (op == Opcodes.ARRAYLENGTH) {
                    // The array whose length is taken is on top of the stack; its origins are
                    // nested after the ARRAYLENGTH ordinal.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() == 0) {
                        result.add("UNRESOLVED_ARRAY_LENGTH_RECEIVER");
                    } else {
                        TreeSet<String> arrays = new TreeSet<>();
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                arrays
                        );
                        result.add("INDEX_ARRAY_LENGTH_SITE_" + producerIds.getOrDefault(producer, position) + ":" + enc(String.join(";", arrays)));
                    }
                } else if (
                        producer instanceof FieldInsnNode field
                ) {
                    // A field is identified by its length-prefixed owner, name and descriptor, so
                    // two distinct fields never share an identity string.
                    String identity = enc(field.owner)
                            + enc(field.name)
                            + enc(field.desc);
                    // A GETFIELD value is keyed by field and read site and carries the origins of
                    // the object it was read from.
                    if (op == Opcodes.GETFIELD) {
                        Frame<SourceValue> before = frames[position];
                        if (before == null || before.getStackSize() < 1) {
                            result.add("UNRESOLVED_FIELD_RECEIVER:" + identity);
                        } else {
                            TreeSet<String> receivers = new TreeSet<>();
                            expand(
                                    before.getStack(before.getStackSize() - 1),
                                    method,
                                    frames,
                                    instructions,
                                    producerIds,
                                    visiting,
                                    receivers
                            );
                            result.add(
                                    "FIELD_VALUE_FROM:" +
                                            identity +
                                            ":READ_SITE_" +
                                            producerIds.getOrDefault(producer, position) +
                                            ":" +
                                            enc(String.join(";", receivers))
                            );
                        }
                    } else {
                        // Field writes push nothing, so reaching this branch as a producer means
                        // GETSTATIC. The value is tied only to the static field and its read
                        // ordinal.
                        result.add(
                                "STATE_VALUE:" +
                                        identity +
                                        ":READ_SITE_" +
                                        producerIds.getOrDefault(producer, position)
                        );
                    }
                } else if (
                        producer instanceof MethodInsnNode call
                ) {
                    // A call's result ends the trace at the call site. Argument origins are not
                    // folded into the label, because verifyFromTree records call arguments as
                    // sites of their own.
                    result.add(
                            "CALL_RESULT_SITE_" +
                                    producerIds.getOrDefault(producer, position) +
                                    ":" +
                                    enc(call.owner) +
                                    enc(call.name) +
                                    enc(call.desc)
                    );
                } else if (
                        producer instanceof InvokeDynamicInsnNode dynamicCall
                ) {
                    // invokedynamic has no owner, so only its name and descriptor identify it.
                    result.add(
                            "DYNAMIC_RESULT_SITE_" +
                                    producerIds.getOrDefault(producer, position) +
                                    ":" +
                                    enc(dynamicCall.name) +
                                    enc(dynamicCall.desc)
                    );
                } else if (
                        op == Opcodes.AALOAD
                ) {
                    // The element's own origin is unknown, so the label carries UNKNOWN_ALIAS,
                    // which makes any site reading it count as unresolved. The origins of the
                    // array (second from top) and of the index (top) are kept for comparison.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() < 2) {
                        result.add("UNRESOLVED_ARRAY_RECEIVER");
                    } else {
                        TreeSet<String> arrays = new TreeSet<>();
                        TreeSet<String> indices = new TreeSet<>();
                        expand(
                                before.getStack(before.getStackSize() - 2),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                arrays
                        );
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                indices
                        );
                        result.add(
                                "ARRAY_ELEMENT_UNKNOWN_ALIAS_FROM:" +
                                        enc(String.join(";", arrays)) +
                                        ":ARRAY_ELEMENT_SITE_" +
                                        producerIds.getOrDefault(producer, position) +
                                        ":INDEX:" +
                                        enc(String.join(";", indices))
                        );
                    }
                } else if (op == Opcodes.CHECKCAST || op == Opcodes.DUP) {
                    // CHECKCAST and DUP pass their operand through, so the trace continues from
                    // the entry that was on top of the stack beforehand.
                    Frame<SourceValue> before = frames[position];
                    if (before == null || before.getStackSize() == 0) {
                        result.add("UNRESOLVED_STACK_FRAME");
                    } else {
                        expand(
                                before.getStack(before.getStackSize() - 1),
                                method,
                                frames,
                                instructions,
                                producerIds,
                                visiting,
                                result
                        );
                    }
                } else {
                    // Any other producer, for example a non-integer LDC, a long load or long
                    // arithmetic, is named by its opcode number.
                    result.add("UNRESOLVED_OPCODE_" + op);
                }
            } finally {
                // Removing the producer on exit keeps visiting limited to the current path, so the
                // same producer reached along two sibling branches is expanded both times.
                visiting.remove(producer);
            }
        }
    }

    /**
     * fromTop counts from the top, 1 being the top entry. A missing frame, a depth of zero or
     * less, or a stack shorter than the depth all give UNRESOLVED_STACK_HEIGHT instead of an
     * exception.
     */
    private static String stack(
            Frame<SourceValue> frame,
            int fromTop,
            MethodNode method,
            Frame<SourceValue>[] frames,
            Map<AbstractInsnNode, Integer> instructions,
            Map<AbstractInsnNode, Integer> producerIds) {
        if (frame == null || fromTop <= 0 || frame.getStackSize() < fromTop) {
            return "UNRESOLVED_STACK_HEIGHT";
        }
        return sources(
                frame.getStack(frame.getStackSize() - fromTop),
                method,
                frames,
                instructions,
                producerIds
        );
    }

    /**
     * Accepts images from 8 bytes up to 8 MiB. Debug data and stack map frames are skipped at
     * parse time, and the Analyzer computes its own frames. Site indices and digests are therefore
     * computed over an instruction list without line-number or frame nodes.
     */
    public static Result verify(byte[] exactImage, MaintenanceMethodEffectAnalyzer.Study study) {
        if (
                exactImage == null ||
                        study == null ||
                        exactImage.length < 8 ||
                        exactImage.length > 8 * 1024 * 1024
        ) {
            // The size bounds are checked before parsing, so an image outside them never reaches
            // ClassReader.
            throw new IllegalArgumentException("Missing scoped provenance image");
        }
        ClassNode tree = new ClassNode();
        new ClassReader(exactImage).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return verifyFromTree(exactImage, study, tree);
    }

    static Result verifyFromTree(
            byte[] exactImage,
            MaintenanceMethodEffectAnalyzer.Study study,
            ClassNode tree
    ) {
        // The tree may arrive already parsed, so the checks against the study are repeated here:
        // rawSha of the bytes must equal the study's recorded hash, and the tree's internal class
        // name must equal the study owner.
        if (
                exactImage == null ||
                        study == null ||
                        tree == null ||
                        exactImage.length < 8 ||
                        exactImage.length > 8 * 1024 * 1024 ||
                        !MaintenanceDynamicPrearmBridge.rawSha(exactImage).equals(study.imageSha256()) ||
                        !tree.name.equals(study.owner())
        ) {
            throw new IllegalArgumentException("Provenance origin mismatch");
        }
        // Each claimed method is keyed as its name, a NUL character, then its descriptor; a study
        // that names the same method twice is rejected before any analysis.
        HashSet<String> expected = new HashSet<>();
        for (MaintenanceMethodEffectAnalyzer.Method method : study.methods()) {
            if (!expected.add(method.name() + "\0" + method.descriptor())) {
                throw new IllegalArgumentException("Duplicate provenance method claim");
            }
        }
        ArrayList<Site> result = new ArrayList<>();
        int inconclusive = 0;
        int unresolved = 0;
        for (
                MethodNode method : tree.methods
        ) {
            // Every method in the tree must consume one claim; a method the study does not name
            // stops the run.
            if (!expected.remove(method.name + "\0" + method.desc)) {
                throw new IllegalArgumentException("Provenance study missing method");
            }
            // Numbering walks the full instruction list, labels and other pseudo-instructions
            // included, which matches the indexing of the frame array the Analyzer returns.
            IdentityHashMap<AbstractInsnNode, Integer> insnIndexes = new IdentityHashMap<>();
            int number = 0;
            for (
                    AbstractInsnNode insn = method.instructions.getFirst();
                    insn != null;
                    insn = insn.getNext()
            ) {
                insnIndexes.put(insn, number++);
            }
            // Per-opcode ordinal of each value-producing instruction.
            IdentityHashMap<AbstractInsnNode, Integer> producerIds = new IdentityHashMap<>();
            HashMap<Integer, Integer> producerCounts = new HashMap<>();
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int op = insn.getOpcode();
                if (op == Opcodes.AALOAD ||
                        op == Opcodes.GETFIELD ||
                        op == Opcodes.GETSTATIC ||
                        op == Opcodes.NEWARRAY ||
                        op == Opcodes.INVOKEVIRTUAL ||
                        op == Opcodes.INVOKEINTERFACE ||
                        op == Opcodes.INVOKESPECIAL ||
                        op == Opcodes.INVOKESTATIC ||
                        op == Opcodes.INVOKEDYNAMIC ||
                        op == Opcodes.NEW ||
                        op == Opcodes.MULTIANEWARRAY ||
                        op == Opcodes.ANEWARRAY ||
                        op == Opcodes.ARRAYLENGTH) {
                    // merge returns the updated count, so subtracting 1 gives a zero-based ordinal
                    // per opcode. In a method with three INVOKEVIRTUAL and one INVOKESTATIC, the
                    // third INVOKEVIRTUAL gets 2 and the INVOKESTATIC gets 0. Inserting an
                    // instruction with some other opcode leaves these ordinals unchanged, while
                    // instruction indices would shift.
                    producerIds.put(insn, producerCounts.merge(op, 1, Integer::sum) - 1);
                }
            }
            Frame<SourceValue>[] frames;
            try {
                // Any analyzer failure, runtime exceptions included, turns the whole method into
                // one placeholder site at instruction -1 naming the exception class. It is counted
                // as inconclusive instead of aborting the class.
                frames = new Analyzer<>(
                        new SourceInterpreter()
                ).analyze(tree.name, method);
            } catch (AnalyzerException | RuntimeException error) {
                inconclusive++;
                result.add(
                        new Site(method.name, method.desc, -1, "ANALYSIS_INCONCLUSIVE", "", error.getClass().getSimpleName())
                );
                continue;
            }
            for (
                    AbstractInsnNode insn = method.instructions.getFirst();
                    insn != null;
                    insn = insn.getNext()
            ) {
                // One instruction can yield several sites. An AASTORE gives ARRAY_WRITE_RECEIVER
                // at depth 3, ARRAY_WRITE_INDEX at depth 2 and REFERENCE_STORED_TO_ARRAY at depth
                // 1, in that order. A PUTFIELD of a reference gives FIELD_WRITE_RECEIVER at depth
                // 2 and then REFERENCE_STORED_TO_FIELD at depth 1.
                int op = insn.getOpcode();
                String operation = null;
                String target = "";
                int ownerDepth = 0;
                if (
                        insn instanceof FieldInsnNode field
                ) {
                    // Static field accesses have no receiver, so they get no receiver site here; a
                    // PUTSTATIC of a reference is still recorded as a stored value further down.
                    operation = switch (op) {
                        case Opcodes.GETFIELD -> "FIELD_READ_RECEIVER";
                        case Opcodes.PUTFIELD -> "FIELD_WRITE_RECEIVER";
                        default -> null;
                    };
                    // PUTFIELD's stack holds the receiver and then the value, so the receiver sits
                    // second from the top; GETFIELD's receiver is on top.
                    ownerDepth = op == Opcodes.PUTFIELD ? 2 : 1;
                    target = enc(field.owner)
                            + enc(field.name)
                            + enc(field.desc);
                } else if (
                        arrayLoad(op) || arrayStore(op)
                ) {
                    operation = arrayLoad(op)
                            ? "ARRAY_READ_RECEIVER"
                            : "ARRAY_WRITE_RECEIVER";
                    // Array loads take an array and an index, and stores take an array, an index
                    // and a value, so the array is at depth 2 or 3. ASM frames keep one entry per
                    // value, long and double included, so depth 3 also reaches the array for
                    // LASTORE and DASTORE.
                    ownerDepth = arrayLoad(op) ? 2 : 3;
                } else if (op == Opcodes.ARETURN) {
                    operation = "REFERENCE_ESCAPES_BY_RETURN";
                    ownerDepth = 1;
                } else if (op == Opcodes.MONITORENTER || op == Opcodes.MONITOREXIT) {
                    operation = "MONITOR_OPERAND";
                    ownerDepth = 1;
                } else if (op == Opcodes.ATHROW) {
                    operation = "REFERENCE_ESCAPES_BY_THROW";
                    ownerDepth = 1;
                } else if (
                        op == Opcodes.CHECKCAST &&
                                insn instanceof TypeInsnNode cast
                ) {
                    operation = "REFERENCE_CHECKCAST_OPERAND";
                    ownerDepth = 1;
                    // The checked type's internal name is the target, so casts to different types
                    // are separate facts.
                    target = cast.desc;
                } else if (
                        op == Opcodes.INSTANCEOF &&
                                insn instanceof TypeInsnNode type
                ) {
                    operation = "REFERENCE_INSTANCEOF_OPERAND";
                    ownerDepth = 1;
                    target = type.desc;
                } else if (op == Opcodes.IFNULL || op == Opcodes.IFNONNULL) {
                    operation = "REFERENCE_NULL_BRANCH_OPERAND";
                    ownerDepth = 1;
                    // The opcode number itself is the target, which keeps IFNULL and IFNONNULL
                    // sites apart.
                    target = Integer.toString(op);
                } else if (op == Opcodes.IF_ACMPEQ || op == Opcodes.IF_ACMPNE) {
                    // For reference comparisons the left operand is second from the top; the right
                    // operand gets its own site below.
                    operation = "REFERENCE_IDENTITY_BRANCH_LEFT";
                    ownerDepth = 2;
                    target = Integer.toString(op);
                }
                // frames[index] is null for unreachable instructions, and stack turns that into an
                // unresolved label, which is then counted.
                Integer index = insnIndexes.get(insn);
                if (operation != null) {
                    String sources = stack(
                            frames[index],
                            ownerDepth,
                            method,
                            frames,
                            insnIndexes,
                            producerIds
                    );
                    // The count rises once per site when either marker appears anywhere in the
                    // label, nested parts included. A site whose only source is an array element
                    // read therefore counts as unresolved.
                    if (sources.contains("UNRESOLVED") || sources.contains("UNKNOWN_ALIAS")) {
                        unresolved++;
                    }
                    result.add(
                            new Site(
                                    method.name,
                                    method.desc,
                                    index,
                                    operation,
                                    target,
                                    sources
                            )
                    );
                }
                if (op == Opcodes.IF_ACMPEQ || op == Opcodes.IF_ACMPNE) {
                    String right = stack(
                            frames[index],
                            1,
                            method,
                            frames,
                            insnIndexes,
                            producerIds
                    );
                    if (right.contains("UNRESOLVED") || right.contains("UNKNOWN_ALIAS")) {
                        unresolved++;
                    }
                    result.add(
                            new Site(
                                    method.name,
                                    method.desc,
                                    index,
                                    "REFERENCE_IDENTITY_BRANCH_RIGHT",
                                    Integer.toString(op),
                                    right
                            )
                    );
                }
                // The index is on top for a load and sits under the value for a store.
                if (arrayLoad(op) || arrayStore(op)) {
                    String indexSources = stack(
                            frames[index],
                            arrayLoad(op) ? 1 : 2,
                            method,
                            frames,
                            insnIndexes,
                            producerIds
                    );
                    if (indexSources.contains("UNRESOLVED") || indexSources.contains("UNKNOWN_ALIAS")) {
                        unresolved++;
                    }
                    result.add(
                            new Site(
                                    method.name,
                                    method.desc,
                                    index,
                                    arrayLoad(op) ? "ARRAY_READ_INDEX" : "ARRAY_WRITE_INDEX",
                                    "",
                                    indexSources
                            )
                    );
                }
                // The reference stored by AASTORE is on top of the stack; primitive array stores
                // get no stored-value site.
                if (op == Opcodes.AASTORE) {
                    String valueSources = stack(
                            frames[index],
                            1,
                            method,
                            frames,
                            insnIndexes,
                            producerIds
                    );
                    if (valueSources.contains("UNRESOLVED") || valueSources.contains("UNKNOWN_ALIAS")) {
                        unresolved++;
                    }
                    result.add(
                            new Site(
                                    method.name,
                                    method.desc,
                                    index,
                                    "REFERENCE_STORED_TO_ARRAY",
                                    "",
                                    valueSources
                            )
                    );
                }
                // Only reference-typed fields are tracked, and the stored value is on top for both
                // PUTFIELD and PUTSTATIC.
                if (
                        insn instanceof FieldInsnNode storedField &&
                                (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC) &&
                                reference(Type.getType(storedField.desc))
                ) {
                    String valueSources = stack(
                            frames[index],
                            1,
                            method,
                            frames,
                            insnIndexes,
                            producerIds
                    );
                    if (valueSources.contains("UNRESOLVED") || valueSources.contains("UNKNOWN_ALIAS")) {
                        unresolved++;
                    }
                    result.add(
                            new Site(
                                    method.name,
                                    method.desc,
                                    index,
                                    "REFERENCE_STORED_TO_FIELD",
                                    enc(storedField.owner)
                                            + enc(storedField.name)
                                            + enc(storedField.desc),
                                    valueSources
                            )
                    );
                }
                String callTarget = null;
                Type[] arguments = null;
                boolean instanceCall = false;
                if (
                        insn instanceof MethodInsnNode call
                ) {
                    callTarget = enc(call.owner)
                            + enc(call.name)
                            + enc(call.desc);
                    arguments = Type.getArgumentTypes(call.desc);
                    // Every invoke except INVOKESTATIC has a receiver below its arguments.
                    // invokedynamic never takes this branch, so instanceCall stays false for it.
                    instanceCall = op != Opcodes.INVOKESTATIC;
                } else if (
                        insn instanceof InvokeDynamicInsnNode dynamicCall
                ) {
                    callTarget = enc(dynamicCall.name)
                            + enc(dynamicCall.desc);
                    arguments = Type.getArgumentTypes(
                            dynamicCall.desc
                    );
                }
                if (arguments != null) {
                    // The last argument is on top, so argument i sits at depth length minus i.
                    // Example: for (Ljava/lang/String;I)V the string is at depth 2 and the int is
                    // skipped, and an instance receiver would be at depth 3.
                    for (int argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++) {
                        if (reference(arguments[argumentIndex])) {
                            String source = stack(
                                    frames[index],
                                    arguments.length - argumentIndex,
                                    method,
                                    frames,
                                    insnIndexes,
                                    producerIds
                            );
                            if (source.contains("UNRESOLVED") || source.contains("UNKNOWN_ALIAS")) {
                                unresolved++;
                            }
                            result.add(
                                    new Site(
                                            method.name,
                                            method.desc,
                                            index,
                                            "CALL_REFERENCE_ARGUMENT_" + argumentIndex,
                                            callTarget,
                                            source
                                    )
                            );
                        }
                    }
                    // The receiver sits one entry deeper than the first argument.
                    if (instanceCall) {
                        String source = stack(
                                frames[index],
                                arguments.length + 1,
                                method,
                                frames,
                                insnIndexes,
                                producerIds
                        );
                        if (source.contains("UNRESOLVED") || source.contains("UNKNOWN_ALIAS")) {
                            unresolved++;
                        }
                        result.add(
                                new Site(
                                        method.name,
                                        method.desc,
                                        index,
                                        "CALL_REFERENCE_RECEIVER",
                                        callTarget,
                                        source
                                )
                        );
                    }
                }
            }
        }
        // Claims still left after every tree method has been matched name methods the image lacks.
        if (!expected.isEmpty()) {
            throw new IllegalArgumentException("Provenance study contains absent methods");
        }
        // The certificate binds the version tag, image digest, owner and facts digest, so a change
        // in any of them changes it. factHash follows the order in which sites were emitted.
        String hash = MaintenanceDynamicPrearmBridge.rawSha(exactImage);
        String factHash = Digests.sha256(canonical(result));
        Witness witness = new Witness(
                hash,
                tree.name,
                factHash,
                result.size(),
                inconclusive,
                unresolved,
                Digests.sha256("AO_ALIAS_PROVENANCE_V9|" + hash + "|" + tree.name + "|" + factHash)
        );
        return new Result(witness, result);
    }
    /**
     * Outcome of comparing two images: sites is the baseline's site count, inconclusiveMethods
     * sums both sides, and status is one of the four labels chosen in verifyCandidateOrigins.
     */
    public record RewriteGuard(
            String originalSha256,
            String candidateSha256,
            String originalFactsSha256,
            String candidateFactsSha256,
            int sites,
            int inconclusiveMethods,
            String status
    ) {}
    // Groups evidence per method so the digest ignores instruction positions and method order.
    private static String orderedProvenance(List<Site> evidence) {
        // TreeMap orders methods by their encoded name and descriptor. Within a method the sites
        // keep their emission order, so reordering sites inside a method still changes the digest
        // even though instruction numbers are dropped.
        TreeMap<String, List<Site>> grouped = new TreeMap<>();
        for (Site site : evidence) {
            grouped.computeIfAbsent(
                    enc(site.method()) + enc(site.descriptor()),
                    k -> new ArrayList<>()
            ).add(site);
        }
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, List<Site>> group : grouped.entrySet()) {
            // Encoding the key again prefixes it with its length, so a group's key and its first
            // site cannot run together.
            value.append(enc(group.getKey()));
            for (Site site : group.getValue()) {
                value.append(enc(site.operation()))
                        .append(enc(site.target()))
                        .append(enc(site.possibleSources()));
            }
        }
        return value.toString();
    }

    /**
     * Each image goes through MaintenanceMethodEffectAnalyzer.inspect to build its own study and
     * then through verify; the two results must name the same owner.
     */
    public static RewriteGuard verifyCandidateOrigins(byte[] baseline, byte[] candidate) {
        if (
                baseline == null ||
                        candidate == null ||
                        baseline.length < 8 ||
                        candidate.length < 8 ||
                        baseline.length > 8 * 1024 * 1024 ||
                        candidate.length > 8 * 1024 * 1024
        ) {
            // Both images face the same size bounds as verify, checked before either one is
            // inspected.
            throw new IllegalArgumentException("Invalid candidate alias provenance image");
        }
        Result original = verify(
                baseline,
                MaintenanceMethodEffectAnalyzer.inspect(baseline)
        );
        Result proposed = verify(
                candidate,
                MaintenanceMethodEffectAnalyzer.inspect(candidate)
        );
        if (!original.witness().owner().equals(proposed.witness().owner())) {
            throw new IllegalArgumentException("Alias provenance compares distinct owners");
        }
        // Only these grouped digests decide whether origins changed. The per-image facts digests,
        // which include instruction numbers, are not compared.
        String first = Digests.sha256(orderedProvenance(original.siteEvidence()));
        String second = Digests.sha256(orderedProvenance(proposed.siteEvidence()));
        int inconclusive = original.witness().inconclusiveMethods()
                + proposed.witness().inconclusiveMethods();
        // unresolvedChange is false for byte-identical images, so identical images that have
        // unresolved sites but no inconclusive method still end as
        // ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY.
        boolean unresolvedChange = !Arrays.equals(baseline, candidate) &&
                (
                        original.witness().unresolvedSites() > 0 ||
                                proposed.witness().unresolvedSites() > 0
                );
        // Status precedence: an inconclusive method on either side needs an oracle. Otherwise
        // differing per-method digests reject the candidate. Otherwise changed bytes with
        // unresolved sites on either side need an oracle. Otherwise origins are preserved.
        return new RewriteGuard(
                original.witness().imageSha256(),
                proposed.witness().imageSha256(),
                first,
                second,
                original.witness().sites(),
                inconclusive,
                inconclusive > 0
                        ? "ALIAS_PROVENANCE_ANALYSIS_INCONCLUSIVE_NEEDS_ORACLE"
                        : !first.equals(second)
                        ? "ALIAS_POSSIBLE_ORIGINS_CHANGED_REJECT_CANDIDATE"
                        : unresolvedChange
                        ? "ALIAS_PROVENANCE_UNRESOLVED_CHANGE_NEEDS_ORACLE"
                        : "ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY"
        );
    }
    /**
     * Receipts sit at a relative path under generated/maintenance/verification, named by the id
     * with a .provenance.txt suffix.
     */
    private static Path path(String id) {
        return Path.of(
                "generated",
                "maintenance",
                "verification",
                id + ".provenance.txt"
        );
    }
    /**
     * The id hashes the version tag, the scope's pack and world, and the certificate, so the same
     * image and study in another scope get a separate receipt.
     */
    private static String id(Scope scope, Witness witness) {
        return Digests.sha256(
                "AO_ALIAS_PROVENANCE_V9|" +
                        scope.pack() +
                        "|" +
                        scope.world() +
                        "|" +
                        witness.certificateSha256()
        );
    }
    /**
     * Builds a receipt made of a header of key=value lines and one site line per Site in the same
     * layout as canonical, then stores it under the id bound to the scope.
     */
    public static String retain(Store store, Scope scope, Result result) throws IOException {
        if (store == null || scope == null || result == null) {
            throw new IllegalArgumentException("Missing provenance");
        }
        Witness w = result.witness();
        String id = id(scope, w);
        StringBuilder content = new StringBuilder(
                "AO_ALIAS_PROVENANCE_V9\n" +
                        "pack=" + scope.pack() + "\n" +
                        "world=" + scope.world() + "\n" +
                        "owner=" + w.owner() + "\n" +
                        "image_sha256=" + w.imageSha256() + "\n" +
                        "facts_sha256=" + w.factsSha256() + "\n" +
                        "sites=" + w.sites() + "\n" +
                        "inconclusive_methods=" + w.inconclusiveMethods() + "\n" +
                        "unresolved_sites=" + w.unresolvedSites() + "\n" +
                        "certificate_sha256=" + w.certificateSha256() + "\n" +
                        "authority=NONE_RESEARCH_ONLY\n" +
                        "next=ALIAS_OWNERSHIP_TRANSACTION_ORACLE\n"
        );
        // Site lines keep the order of the evidence, so the receipt text, like the facts digest,
        // depends on method and instruction order.
        for (Site site : result.siteEvidence()) {
            content.append("site=")
                    .append(enc(site.method()))
                    .append(enc(site.descriptor()))
                    .append(site.instruction())
                    .append(':')
                    .append(enc(site.operation()))
                    .append(enc(site.target()))
                    .append(enc(site.possibleSources()))
                    .append('\n');
        }
        // An existing receipt must match byte for byte; otherwise it is written once.
        if (store.exists(path(id))) {
            // A receipt already present must equal the fresh text exactly; a mismatch fails
            // instead of overwriting it.
            if (!content.toString().equals(store.read(path(id)))) {
                throw new IOException("Provenance receipt drift");
            }
        } else {
            // A receipt is written only when none exists yet.
            store.text(path(id), content.toString());
        }
        return id;
    }
    /**
     * Re-derives the result from the image and study; verify throws IllegalArgumentException if
     * the two disagree. retain then compares the stored text byte for byte, so any drift in
     * evidence surfaces as an IOException.
     */
    public static String reopen(
            Store store,
            Scope scope,
            byte[] image,
            MaintenanceMethodEffectAnalyzer.Study study
    ) throws IOException {
        Result result = verify(image, study);
        String id = id(scope, result.witness());
        // Existence is checked first, so retain can only compare here and never creates a receipt.
        if (!store.exists(path(id))) {
            throw new IOException("Missing provenance receipt");
        }
        // retain derives its id from the same scope and witness, and its comparison throws on
        // drift before this equality check is reached.
        if (!id.equals(retain(store, scope, result))) {
            throw new IOException("Provenance receipt identity changed");
        }
        return id;
    }
}
