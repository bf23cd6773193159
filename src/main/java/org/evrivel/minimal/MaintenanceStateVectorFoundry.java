package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Accepts only public static methods over isolated static primitive
 * int/long state of their own class and two primitive operands.
 * It creates an AO-local state-separated verifier image only; live
 * installation remains outside this boundary.
 */
public final class MaintenanceStateVectorFoundry {
    private MaintenanceStateVectorFoundry() {
    }

    /**
     * One probe: a starting value for each state field, in the order of Adapter.fields, followed
     * by the two method operands; for an int method each long is narrowed by number before use.
     */
    public record Sample(List<Long> initial, long first, long second) {
        public Sample {
            // Null, empty or null-holding lists are rejected here, so sample only has to check
            // that the vector length matches the adapter.
            if (initial == null || initial.isEmpty() || initial.stream()
                    .anyMatch(Objects::isNull))
                throw new IllegalArgumentException("Invalid independent vector witness");
            // The copy keeps later changes to the caller's list from altering a probe after it is
            // built.
            initial = List.copyOf(initial);
        }
    }

    /**
     * Holds the method's return value widened to long and every field value read back after the
     * call, in field order; compare uses the record's equals to detect differences.
     */
    public record Outcome(long result, List<Long> after) {
        public Outcome {
            // List.copyOf gives element-wise equality and immutability, and it throws if any
            // read-back value is null.
            after = List.copyOf(after);
        }
    }

    /**
     * sourceOwner is the input class's internal name, sourceHash is the raw hash of the input
     * class bytes, fields lists the state fields in first-access order, and
     * shadowOwner/shadowImage are the generated class name and bytes.
     */
    public record Adapter(String sourceOwner, String method, String descriptor,
            String sourceHash, List<String> fields, String shadowOwner,
            byte[] shadowImage) {
        public Adapter {
            fields = List.copyOf(fields);
            // Cloning on the way in means a caller who later changes its array cannot alter the
            // bytes that id and contract hash.
            shadowImage = shadowImage.clone();
        }

        /**
         * Every call returns a new copy, so callers cannot mutate the stored image.
         */
        @Override
        public byte[] shadowImage() {
            return shadowImage.clone();
        }
    }

    public record Reopened(String status, String id, Adapter adapter) {
    }

    public record Comparison(String status, int witnesses, String reason) {
    }

    /**
     * Runs every check before any generation, and any failure ends in IllegalArgumentException, so
     * a returned Adapter always has at least two fields and a body with exactly one return.
     */
    public static Adapter derive(byte[] bytes, String name, String descriptor) {
        // Rejects missing arguments and class images shorter than 8 bytes or larger than 8 MiB.
        if (bytes == null || bytes.length < 8 || bytes.length > 8 * 1024 * 1024
                || name == null || descriptor == null)
            throw new IllegalArgumentException("Missing observed method image");
        // Only these two descriptors pass, and type becomes the single field descriptor that every
        // state field and local must use.
        boolean ints = "(II)I".equals(descriptor);
        boolean longs = "(JJ)J".equals(descriptor);
        if (!ints && !longs)
            throw new IllegalArgumentException("Unsupported primitive method signature");
        String type = ints ? "I" : "J";
        try {
            ClassNode node = new ClassNode(Opcodes.ASM9);
            // SKIP_DEBUG and SKIP_FRAMES leave only labels as pseudo-instructions; the writer
            // rebuilds frames later through COMPUTE_FRAMES.
            new ClassReader(bytes).accept(node,
                    ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            List<MethodNode> matches = node.methods.stream()
                    .filter(m -> name.equals(m.name)
                            && descriptor.equals(m.desc))
                    .toList();
            // Matching on both name and descriptor singles out one overload; no match also fails
            // here.
            if (matches.size() != 1)
                throw new IllegalArgumentException("Method identity not unique");
            MethodNode source = matches.get(0);
            // Both ACC_PUBLIC and ACC_STATIC must be set, and synchronized, native or abstract
            // methods, exception handlers and declared throws are all refused.
            if ((source.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC))
                    != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    || (source.access & (Opcodes.ACC_SYNCHRONIZED
                    | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0
                    || !source.tryCatchBlocks.isEmpty()
                    || !source.exceptions.isEmpty())
                throw new IllegalArgumentException("Unmodeled method lifecycle");
            // Insertion order records the first access of each field, and that order fixes the i
            // in write$i/read$i and the field list compare checks.
            Map<String, FieldNode> used = new LinkedHashMap<>();
            int returns = 0;
            for (AbstractInsnNode insn : source.instructions) {
                int op = insn.getOpcode();
                // Labels and other pseudo-nodes report opcode -1 and carry no effect.
                if (op < 0)
                    continue;
                if (insn instanceof FieldInsnNode access) {
                    // Only static reads and writes of this same class's fields with the method's
                    // primitive type get through; instance fields and other classes' fields are
                    // refused.
                    if ((op != Opcodes.GETSTATIC && op != Opcodes.PUTSTATIC)
                            || !node.name.equals(access.owner)
                            || !type.equals(access.desc))
                        throw new IllegalArgumentException("Reference/foreign state is not isolated");
                    List<FieldNode> field = node.fields.stream()
                            .filter(f -> f.name.equals(access.name)).toList();
                    // The name must resolve to exactly one declared field, and that field must be
                    // static and neither final nor volatile.
                    if (field.size() != 1 || !type.equals(field.get(0).desc)
                            || (field.get(0).access & Opcodes.ACC_STATIC) == 0
                            || (field.get(0).access & (Opcodes.ACC_FINAL
                            | Opcodes.ACC_VOLATILE)) != 0)
                        throw new IllegalArgumentException("Mutable field has unsafe lifecycle");
                    // A field read or written many times is still listed once.
                    used.putIfAbsent(access.name, field.get(0));
                } else if (insn instanceof MethodInsnNode call) {
                    if (op != Opcodes.INVOKESTATIC
                            || !"java/lang/Math".equals(call.owner)
                            || (!"min".equals(call.name) && !"max".equals(call.name))
                            || !descriptor.equals(call.desc) || call.itf)
                        throw new IllegalArgumentException("Unknown call effect");
                } else if (insn instanceof VarInsnNode var) {
                    // Locals are limited to slots 0–16 and to loads/stores of the method's type;
                    // in a (JJ)J method the operands occupy slots 0–1 and 2–3.
                    if (var.var < 0 || var.var > 16
                            || (ints && op != Opcodes.ILOAD && op != Opcodes.ISTORE)
                            || (longs && op != Opcodes.LLOAD && op != Opcodes.LSTORE))
                        throw new IllegalArgumentException("Unsupported local value");
                } else if (insn instanceof IntInsnNode) {
                    // BIPUSH and SIPUSH push ints, so a long method may use neither.
                    if (!ints || (op != Opcodes.BIPUSH && op != Opcodes.SIPUSH))
                        throw new IllegalArgumentException("Unsupported immediate");
                } else if (insn instanceof LdcInsnNode literal) {
                    // An LDC constant must be boxed as Integer for an int method or as Long for a
                    // long method.
                    if ((ints && !(literal.cst instanceof Integer))
                            || (longs && !(literal.cst instanceof Long)))
                        throw new IllegalArgumentException("Unsupported constant");
                } else if (insn.getType() == AbstractInsnNode.INSN) {
                    // Only returns of the method's own type are counted, and any other plain
                    // opcode must appear in the per-type allow list (constants, add, sub, mul,
                    // neg, shifts for ints, bitwise ops, dup/pop); division and remainder are not
                    // on it.
                    if (op == (ints ? Opcodes.IRETURN : Opcodes.LRETURN))
                        returns++;
                    else if ((ints && ((op >= Opcodes.ICONST_M1
                            && op <= Opcodes.ICONST_5)
                            || op == Opcodes.IADD || op == Opcodes.ISUB
                            || op == Opcodes.IMUL || op == Opcodes.INEG
                            || op == Opcodes.ISHL || op == Opcodes.ISHR
                            || op == Opcodes.IUSHR || op == Opcodes.DUP
                            || op == Opcodes.POP || op == Opcodes.IAND
                            || op == Opcodes.IOR || op == Opcodes.IXOR))
                            || (longs && (op == Opcodes.LCONST_0
                            || op == Opcodes.LCONST_1 || op == Opcodes.LADD
                            || op == Opcodes.LSUB || op == Opcodes.LMUL
                            || op == Opcodes.LNEG
                            || op == Opcodes.DUP2 || op == Opcodes.POP2
                            || op == Opcodes.LAND || op == Opcodes.LOR
                            || op == Opcodes.LXOR)))
                        ;
                    else
                        throw new IllegalArgumentException("Unmodeled instruction or effect");
                } else {
                    // Jumps, switches, IINC, object or array creation, type checks and
                    // invokedynamic all land here, so the accepted body has no branches.
                    throw new IllegalArgumentException("Unmodeled control flow, allocation, or effect");
                }
            }
            // For example, a body that touches one field, or has two IRETURNs, is refused here.
            if (used.size() < 2 || returns != 1)
                throw new IllegalArgumentException("Requires multiple isolated state fields and one return");
            // The shadow name depends only on the input bytes, method name and descriptor, so
            // deriving the same input again always gives the same name, built from the first 30
            // characters of that hash.
            String digest = MaintenanceDynamicPrearmBridge.rawSha(bytes);
            String shadow = "org/evrivel/generated/state/Vector"
                    + Digests.sha256(digest + "|" + name + "|" + descriptor)
                    .substring(0, 30);
            // Frames were skipped on read and the setters/getters pass zero maxs, so the writer
            // must compute both.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES
                    | ClassWriter.COMPUTE_MAXS);
            // No constructor is emitted; every generated member is static.
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
                    shadow, null, "java/lang/Object", null);
            List<String> fields = new ArrayList<>(used.keySet());
            // Each state field gets a private static copy with a static setter and getter.
            for (int i = 0; i < fields.size(); i++) {
                writer.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC,
                        fields.get(i), type, null, null).visitEnd();
                MethodVisitor setter = writer.visitMethod(Opcodes.ACC_PUBLIC
                        | Opcodes.ACC_STATIC, "write$" + i,
                        "(" + type + ")V", null, null);
                setter.visitCode();
                // The setter's single parameter sits in slot 0 for both int and long.
                setter.visitVarInsn(ints ? Opcodes.ILOAD : Opcodes.LLOAD, 0);
                setter.visitFieldInsn(Opcodes.PUTSTATIC, shadow,
                        fields.get(i), type);
                setter.visitInsn(Opcodes.RETURN);
                setter.visitMaxs(0, 0);
                setter.visitEnd();
                MethodVisitor getter = writer.visitMethod(Opcodes.ACC_PUBLIC
                        | Opcodes.ACC_STATIC, "read$" + i, "()" + type,
                        null, null);
                getter.visitCode();
                getter.visitFieldInsn(Opcodes.GETSTATIC, shadow,
                        fields.get(i), type);
                getter.visitInsn(ints ? Opcodes.IRETURN : Opcodes.LRETURN);
                getter.visitMaxs(0, 0);
                getter.visitEnd();
            }
            // Point the copied body at the shadow class's fields.
            for (AbstractInsnNode insn : source.instructions)
                if (insn instanceof FieldInsnNode field)
                    field.owner = shadow;
            // Renaming to compute and removing annotations, attributes, parameter metadata and
            // generic signature means the copied method carries only its code; the original name
            // stays in the Adapter.
            source.name = "compute";
            source.visibleAnnotations = null;
            source.invisibleAnnotations = null;
            source.visibleTypeAnnotations = null;
            source.invisibleTypeAnnotations = null;
            source.visibleParameterAnnotations = null;
            source.invisibleParameterAnnotations = null;
            source.attrs = null;
            source.parameters = null;
            source.signature = null;
            source.exceptions.clear();
            // Access becomes exactly public static, so flags such as final or varargs from the
            // source are dropped.
            source.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            // The rewritten body is emitted into the same class as the field copies, so its
            // GETSTATIC/PUTSTATIC now resolve to them.
            source.accept(writer);
            writer.visitEnd();
            byte[] generated = writer.toByteArray();
            return new Adapter(node.name, name, descriptor, digest,
                    fields, shadow, generated);
        } catch (IllegalArgumentException unsupported) {
            throw unsupported;
        } catch (RuntimeException | LinkageError malformed) {
            // Parse or write failures from ASM on malformed bytes are reported as the same
            // exception type as the checks above.
            throw new IllegalArgumentException("Cannot isolate multi-field state", malformed);
        }
    }

    /**
     * Any change to pack, world, input bytes, method, descriptor or generated bytes yields a
     * different id, and so a different pair of stored files.
     */
    private static String id(Scope scope, Adapter adapter) {
        return Digests.sha256(scope.pack() + "|" + scope.world() + "|"
                + adapter.sourceHash() + "|" + adapter.method() + "|"
                + adapter.descriptor() + "|" + MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()));
    }

    /**
     * Relative to the store; callers use this only through resolveSibling, which gives <id>.class
     * and <id>.contract side by side in state-vector-verifiers.
     */
    private static Path base(String id) {
        return Path.of("generated", "maintenance", "state-vector-verifiers", id);
    }

    /**
     * Fixed key=value text that retain and reopen compare as an exact string, so any change to its
     * wording makes earlier stored contracts mismatch; field_type is inferred from the descriptor.
     */
    private static String contract(Scope scope, Adapter adapter) {
        return "AO_STATE_VECTOR_VERIFIER_V1\npack=" + scope.pack()
                + "\nworld=" + scope.world() + "\nsource_owner=" + adapter.sourceOwner()
                + "\nmethod=" + adapter.method() + "\ndescriptor=" + adapter.descriptor()
                + "\nsource_sha256=" + adapter.sourceHash()
                + "\nshadow_owner=" + adapter.shadowOwner() + "\nshadow_sha256="
                + MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()) + "\nfield_names=" + String.join(",", adapter.fields())
                + "\nfield_type=" + ("(II)I".equals(adapter.descriptor()) ? "I" : "J")
                + "\nauthority=AO_LOCAL_VECTOR_SHADOW_ONLY_NO_GAME_INSTALL"
                + "\nevidence=PROBES_ONLY_NOT_A_UNIVERSAL_EQUIVALENCE_PROOF"
                + "\nnext=GENERATE_CROSS_FIELD_REWRITE_AND_LIVE_TRANSACTION_CONTRACT\n";
    }

    /**
     * Write-once: an existing contract must match byte-for-byte along with its class image or the
     * call throws, and otherwise both files are written.
     */
    public static String retain(Store store, Scope scope, Adapter adapter)
            throws IOException {
        if (store == null || scope == null || adapter == null)
            throw new IllegalArgumentException("Missing scope");
        String id = id(scope, adapter);
        Path base = base(id);
        Path image = base.resolveSibling(base.getFileName() + ".class");
        Path manifest = base.resolveSibling(base.getFileName() + ".contract");
        String wanted = contract(scope, adapter);
        if (store.exists(manifest)) {
            if (!store.exists(image) || !Arrays.equals(store.readBytes(image), adapter.shadowImage())
                    || !wanted.equals(store.read(manifest)))
                throw new IOException("Persisted vector verifier no longer has validated identity");
        } else {
            // The image is written before the contract, and the contract's presence is what marks
            // an entry as existing, so an interrupted write leaves no contract and the next call
            // writes both again.
            store.write(image, adapter.shadowImage());
            store.text(manifest, wanted);
        }
        return id;
    }

    /**
     * Reports failures as status strings instead of throwing; the adapter is returned only on full
     * success.
     */
    public static Reopened reopen(Store store, Scope scope, byte[] original,
            String method, String descriptor) {
        if (store == null || scope == null)
            return new Reopened("INVALID_VECTOR_SCOPE", null, null);
        Adapter adapter;
        try {
            // The adapter is derived afresh from the original bytes, so stored files are accepted
            // only if they are byte-identical to a new derivation.
            adapter = derive(original, method, descriptor);
        } catch (IllegalArgumentException unsupported) {
            return new Reopened("VECTOR_CONTRACT_UNSUPPORTED", null, null);
        }
        String id = id(scope, adapter);
        Path base = base(id);
        try {
            if (!Arrays.equals(store.readBytes(base.resolveSibling(base.getFileName() + ".class")), adapter.shadowImage())
                    || !contract(scope, adapter).equals(store.read(base.resolveSibling(base.getFileName()
                    + ".contract"))))
                return new Reopened("VECTOR_INTEGRITY_REJECTED", id, null);
            // One smoke run with every field and both operands set to zero, for example [0, 0, 0]
            // for three fields, checks that the stored class loads and executes; its outcome is
            // discarded.
            sample(adapter, new Sample(Collections.nCopies(
                    adapter.fields().size(), 0L), 0L, 0L));
            return new Reopened("VECTOR_VERIFIER_RECHECKED_AO_LOCAL_ONLY", id, adapter);
        } catch (IOException | RuntimeException | LinkageError bad) {
            // Read failures, missing files, class definition errors and sample failures (which
            // sample raises as IllegalArgumentException) all end here, still reporting the id.
            return new Reopened("VECTOR_INCOMPLETE_OR_UNSAFE", id, null);
        }
    }

    public static Outcome sample(Adapter adapter, Sample witness) {
        if (adapter == null || witness == null
                || witness.initial().size() != adapter.fields().size())
            throw new IllegalArgumentException("Vector witness shape changed");
        try {
            // A fresh loader on every call gives each probe its own copy of the class and its
            // static fields, so state from one probe never carries into the next, and the same
            // name can be defined again.
            Class<?> generated = new Loader().define(adapter.shadowOwner()
                    .replace('/', '.'), adapter.shadowImage());
            boolean ints = "(II)I".equals(adapter.descriptor());
            Class<?> primitive = ints ? int.class : long.class;
            // Fields are seeded in list order, so initial.get(i) goes to field i through write$i.
            for (int i = 0; i < adapter.fields().size(); i++)
                generated.getMethod("write$" + i, primitive)
                        .invoke(null, number(ints, witness.initial().get(i)));
            // compute's boxed Integer or Long is widened with longValue; an int result of -1
            // becomes -1L.
            long result = ((Number) generated.getMethod("compute",
                    primitive, primitive).invoke(null,
                    number(ints, witness.first()),
                    number(ints, witness.second()))).longValue();
            List<Long> after = new ArrayList<>();
            for (int i = 0; i < adapter.fields().size(); i++)
                after.add(((Number) generated.getMethod("read$" + i)
                        .invoke(null)).longValue());
            return new Outcome(result, after);
        } catch (ReflectiveOperationException | LinkageError broken) {
            throw new IllegalArgumentException("Generated vector verifier could not execute", broken);
        }
    }

    /**
     * Reflection will not narrow a Long to an int parameter, so int methods get an Integer holding
     * the low 32 bits: 4294967297L becomes 1.
     */
    private static Object number(boolean ints, long n) {
        return ints ? (Object) (int) n : n;
    }

    /**
     * Both images must pass derive, share an owner and list the same field names in the same
     * order, and then give equal outcomes on every probe.
     */
    public static Comparison compare(byte[] original, byte[] candidate,
            String method, String descriptor, List<Sample> probes) {
        if (probes == null || probes.isEmpty())
            throw new IllegalArgumentException("Independent probes required");
        Adapter first;
        Adapter second;
        try {
            first = derive(original, method, descriptor);
            second = derive(candidate, method, descriptor);
        } catch (IllegalArgumentException unsupported) {
            return new Comparison("VECTOR_CONTRACT_UNSUPPORTED", 0,
                    unsupported.getMessage());
        }
        if (!first.sourceOwner().equals(second.sourceOwner())
                || !first.fields().equals(second.fields()))
            return new Comparison("VECTOR_STATE_IDENTITY_MISMATCH", 0, "Owner or vector field layout differs");
        int checked = 0;
        try {
            for (Sample probe : probes) {
                Outcome firstOutcome = sample(first, probe);
                Outcome secondOutcome = sample(second, probe);
                // The count includes the probe that mismatches, so a difference on the third probe
                // reports 3 witnesses.
                checked++;
                // Record equality compares the return value and every field value after the call.
                if (!firstOutcome.equals(secondOutcome))
                    return new Comparison("VECTOR_STATE_OR_OUTPUT_MISMATCH",
                            checked, "Independent vector probe detected a counterexample");
            }
        } catch (RuntimeException | LinkageError bad) {
            // The count covers only probes completed before the failure, and the reason is the
            // exception's simple name, usually IllegalArgumentException because sample wraps
            // reflective errors.
            return new Comparison("VECTOR_PROBE_INCONCLUSIVE", checked, bad.getClass().getSimpleName());
        }
        // Reached only when every probe gave identical outcomes for both images.
        return new Comparison("VECTOR_SAMPLES_MATCH_LAB_ONLY_NO_EXTERNAL_AUTHORITY",
                checked, "No proof of unseen inputs, JVM side-effects or runtime performance");
    }

    /**
     * Defines the generated bytes under their own name as a child of this class's loader, through
     * which references such as java/lang/Math and java/lang/Object resolve.
     */
    private static final class Loader extends ClassLoader {
        Loader() {
            super(MaintenanceStateVectorFoundry.class.getClassLoader());
        }

        Class<?> define(String name, byte[] data) {
            return defineClass(name, data, 0, data.length);
        }
    }
}
