package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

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
 * Shadow-only local snapshot for one self-contained primitive method state. Generated adapters let
 * independent witnesses compare behaviour without executing the original class.
 */
public final class MaintenanceStateSnapshotFoundry {
    /**
     * Only static members are used, so no instances are made.
     */
    private MaintenanceStateSnapshotFoundry() {
    }

    /** Input witness: initial state value and the two method arguments. */
    public record Sample(long initialState, long first, long second) {
    }

    /** Post-invocation returned and persisted state. */
    public record Outcome(long result, long finalState) {
    }

    /** Immutable generated shadow evidence. External mutable state is copied at the API edge. */
    public record Adapter(String sourceOwner, String methodName, String descriptor, String fieldName, String fieldDescriptor,
                          String originalHash, String shadowOwner, byte[] shadowImage) {
        /**
         * Cloning here means later changes to the caller's array cannot alter the adapter; a null
         * image fails at this point with NullPointerException.
         */
        public Adapter {
            shadowImage = shadowImage.clone();
        }

        @Override
        public byte[] shadowImage() {
            // Returns a new copy on every call, so callers can never change the stored bytes that
            // id, contract and Executable rely on.
            return shadowImage.clone();
        }
    }

    /** Comparison status and isolated stateful evidence. It is not runtime authority. */
    public record Comparison(String status, String originalHash, String proposedHash, int compared, String detail) {
    }

    /**
     * Build an AO-local shadow only for a public static (II)I or (JJ)J method whose state is one static,
     * non-final, non-volatile field of the same type in its own class. Unknown opcodes, calls, other state,
     * control flow, exception handlers, locks, class initializers, or multiple state fields are rejected.
     */
    public static Adapter derive(byte[] original, String methodName, String descriptor) {
        // The image must be at least 8 bytes and at most 8_388_608 bytes; a null name or
        // descriptor is rejected before any parsing.
        if (original == null || original.length < 8 || original.length > 8_388_608 || methodName == null || descriptor == null) {
            throw new IllegalArgumentException("Invalid stateful method image");
        }
        try {
            ClassNode input = new ClassNode(Opcodes.ASM9);
            // Debug info and stack frames are skipped, so line numbers and frames never reach the
            // instruction scan below.
            new ClassReader(original).accept(input, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // The class must extend Object directly and implement no interfaces.
            if (!"java/lang/Object".equals(input.superName) || !input.interfaces.isEmpty()) {
                throw new IllegalArgumentException("Non-isolated class hierarchy");
            }
            // The descriptor alone decides between the int and long variants; "I" or "J" then
            // becomes the required field and constant type.
            boolean ints = "(II)I".equals(descriptor), longs = "(JJ)J".equals(descriptor);
            if (!ints && !longs) {
                throw new IllegalArgumentException("Requires a typed primitive contract");
            }
            String type = ints ? "I" : "J";
            // Any static initializer is rejected because the shadow has none; its field starts
            // from the value set by setState or the default 0.
            if (input.methods.stream().anyMatch(m -> "<clinit>".equals(m.name))) {
                throw new IllegalArgumentException("Foreign class initializer cannot be replayed");
            }
            List<MethodNode> selected = input.methods.stream()
                    .filter(m -> m.name.equals(methodName) && m.desc.equals(descriptor)).toList();
            // Zero matches are rejected with the same message as several matches.
            if (selected.size() != 1) {
                throw new IllegalArgumentException("Ambiguous method identity");
            }
            MethodNode source = selected.get(0);
            // The method must be both public and static, must not be synchronized, native or
            // abstract, and must have no try-catch blocks or throws clause.
            if ((source.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)
                    || (source.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0
                    || !source.tryCatchBlocks.isEmpty() || !source.exceptions.isEmpty()) {
                throw new IllegalArgumentException("Method requires lifecycle or lock contract");
            }
            // field keeps the single state field name seen so far; returns counts return opcodes,
            // and reads and writes count field accesses.
            String field = null; int returns = 0, reads = 0, writes = 0;
            for (var insn : source.instructions) {
                int op = insn.getOpcode();
                // Labels and other pseudo-instructions report opcode -1 and carry no behaviour, so
                // they are skipped.
                if (op < 0) continue;
                if (insn instanceof FieldInsnNode access) {
                    // Only GETSTATIC or PUTSTATIC on the method's own class with the primitive
                    // type of the descriptor are accepted.
                    if ((op != Opcodes.GETSTATIC && op != Opcodes.PUTSTATIC) || !input.name.equals(access.owner) || !type.equals(access.desc)) {
                        throw new IllegalArgumentException("Foreign or reference state access");
                    }
                    // A second distinct field name is rejected, so every field access in the
                    // method refers to one name.
                    if (field != null && !field.equals(access.name)) {
                        throw new IllegalArgumentException("Multiple state fields need a compound snapshot");
                    }
                    field = access.name;
                    if (op == Opcodes.GETSTATIC) reads++; else writes++;
                } else if (insn instanceof MethodInsnNode method) {
                    if (op == Opcodes.INVOKESTATIC && "java/lang/Math".equals(method.owner)
                            && ("min".equals(method.name) || "max".equals(method.name))
                            && descriptor.equals(method.desc) && !method.itf) {
                        // These calls are kept as they are; the shadow resolves Math through its
                        // parent loader.
                        continue;
                    }
                    throw new IllegalArgumentException("Unknown callee effect");
                } else if (insn instanceof VarInsnNode variable) {
                    // Local slots 0 to 16 are allowed, and only with loads and stores of the
                    // method's primitive type.
                    if (variable.var < 0 || variable.var > 16 || (ints && op != Opcodes.ILOAD && op != Opcodes.ISTORE)
                            || (longs && op != Opcodes.LLOAD && op != Opcodes.LSTORE)) {
                        throw new IllegalArgumentException("Unsupported local access");
                    }
                } else if (insn instanceof IntInsnNode push) {
                    // BIPUSH and SIPUSH push ints, so a long method must get its constants from
                    // LCONST or LDC.
                    if (!ints || (op != Opcodes.BIPUSH && op != Opcodes.SIPUSH)) {
                        throw new IllegalArgumentException("Unsupported immediate");
                    }
                } else if (insn instanceof LdcInsnNode constant) {
                    // An LDC constant must be an Integer for int methods and a Long for long
                    // methods.
                    if ((ints && !(constant.cst instanceof Integer)) || (longs && !(constant.cst instanceof Long))) {
                        throw new IllegalArgumentException("Unsupported constant");
                    }
                } else if (insn.getType() == AbstractInsnNode.INSN) {
                    if (op == (ints ? Opcodes.IRETURN : Opcodes.LRETURN)) returns++;
                    else if (!(ints ? ((op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5)
                            || op == Opcodes.IADD || op == Opcodes.ISUB || op == Opcodes.IMUL || op == Opcodes.INEG
                            || op == Opcodes.DUP || op == Opcodes.POP || op == Opcodes.IAND || op == Opcodes.IOR
                            || op == Opcodes.IXOR || op == Opcodes.ISHL || op == Opcodes.ISHR || op == Opcodes.IUSHR)
                            : (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1 || op == Opcodes.LADD
                            || op == Opcodes.LSUB || op == Opcodes.LMUL || op == Opcodes.LNEG
                            || op == Opcodes.DUP2 || op == Opcodes.POP2 || op == Opcodes.LAND
                            || op == Opcodes.LOR || op == Opcodes.LXOR))) {
                        throw new IllegalArgumentException("Unmodeled instruction or exceptional effect");
                    }
                } else {
                    // Jumps, switches, IINC, object creation and every other instruction kind end
                    // here.
                    throw new IllegalArgumentException("Unmodeled control flow or bytecode effect");
                }
            }
            // A method such as one that only returns first+second leaves field null and is
            // rejected; exactly one return opcode is required.
            if (field == null || reads + writes == 0 || returns != 1) {
                throw new IllegalArgumentException("Missing state effect or deterministic return");
            }
            String fieldIdentity = field;
            List<FieldNode> matched = input.fields.stream().filter(f -> f.name.equals(fieldIdentity)).toList();
            // The declared field must exist exactly once, match the primitive type, be static, and
            // be neither final nor volatile.
            if (matched.size() != 1 || !type.equals(matched.get(0).desc)
                    || (matched.get(0).access & Opcodes.ACC_STATIC) == 0
                    || (matched.get(0).access & (Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE)) != 0) {
                throw new IllegalArgumentException("State field cannot be modeled without lifecycle contract");
            }
            String digest = MaintenanceDynamicPrearmBridge.rawSha(original);
            // The shadow class name comes from the source hash, the method name and the
            // descriptor, cut to 28 characters, so the same inputs always give the same name.
            String shadow = "org/evrivel/generated/state/Shadow"
                    + Digests.sha256(digest + "|" + methodName + "|" + descriptor).substring(0, 28);
            // COMPUTE_MAXS and COMPUTE_FRAMES let ASM fill in the stack sizes and frames, so the
            // visitMaxs(0, 0) calls below are only placeholders.
            ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            out.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, shadow, null, "java/lang/Object", null);
            // The private static field starts at 0 until setState runs.
            out.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "state", type, null, null).visitEnd();
            // setState(T)V stores its single argument, taken from slot 0, into the state field.
            MethodVisitor setter = out.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "setState", "(" + type + ")V", null, null);
            setter.visitCode(); setter.visitVarInsn(ints ? Opcodes.ILOAD : Opcodes.LLOAD, 0);
            setter.visitFieldInsn(Opcodes.PUTSTATIC, shadow, "state", type); setter.visitInsn(Opcodes.RETURN);
            setter.visitMaxs(0, 0); setter.visitEnd();
            // getState()T returns the current state field so callers can read the post-state.
            MethodVisitor getter = out.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "getState", "()" + type, null, null);
            getter.visitCode(); getter.visitFieldInsn(Opcodes.GETSTATIC, shadow, "state", type);
            getter.visitInsn(ints ? Opcodes.IRETURN : Opcodes.LRETURN); getter.visitMaxs(0, 0); getter.visitEnd();
            // Redirect every state access of the copied method to the shadow's own field.
            for (var instruction : source.instructions) {
                if (instruction instanceof FieldInsnNode access) {
                    access.owner = shadow;
                    access.name = "state";
                }
            }
            // The copied method gets the fixed name compute, which Executable looks up.
            // Annotations, attributes, parameters, generic signature and thrown exceptions are
            // removed, and access is reset to public static.
            source.name = "compute";
            source.visibleAnnotations = null; source.invisibleAnnotations = null;
            source.visibleTypeAnnotations = null; source.invisibleTypeAnnotations = null;
            source.visibleParameterAnnotations = null; source.invisibleParameterAnnotations = null;
            source.attrs = null; source.parameters = null; source.access =
                    Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC; source.signature = null; source.exceptions.clear();
            // Replays the edited method node into the generated class after the field and
            // accessors.
            source.accept(out);
            out.visitEnd();
            byte[] generated = out.toByteArray();
            return new Adapter(input.name, methodName, descriptor, field, type, digest, shadow, generated);
        } catch (IllegalArgumentException unsafe) {
            throw unsafe;
        } catch (RuntimeException | LinkageError unsafe) {
            throw new IllegalArgumentException("Cannot build an isolated state snapshot adapter", unsafe);
        }
    }

    private static Path base(String id) {
        // A relative path, which the Store resolves.
        return Path.of("generated", "maintenance", "state-verifiers", id);
    }

    /** Result of reopening a retained shadow verifier. */
    public record Reopened(String status, String id, Adapter adapter) {
    }

    private static String id(Scope scope, Adapter adapter) {
        // Any change to scope, source hash, method, descriptor or shadow bytes gives a different
        // id and therefore a different file path.
        return Digests.sha256(scope.pack() + "|" + scope.world() + "|" + adapter.originalHash() + "|"
                + adapter.methodName() + "|" + adapter.descriptor() + "|"
                + MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()));
    }

    private static String contract(Scope scope, Adapter adapter) {
        // retain and reopen compare this text as an exact string, so any change to its format
        // makes stored contracts mismatch.
        return "AO_STATE_SHADOW_VERIFIER_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
                + "\nsource_owner=" + adapter.sourceOwner() + "\nmethod=" + adapter.methodName()
                + "\ndescriptor=" + adapter.descriptor() + "\nsource_sha256=" + adapter.originalHash()
                + "\nshadow_owner=" + adapter.shadowOwner() + "\nshadow_sha256="
                + MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()) + "\nfield="
                + adapter.fieldName() + "\nfield_type=" + adapter.fieldDescriptor()
                + "\nauthority=AO_LOCAL_SHADOW_ONLY_NO_GAME_INSTALL"
                + "\nmissing=LIVE_TRANSACTION_CONCURRENCY_AND_ROLLBACK_CONTRACT\n";
    }

    /** Store local generated shadow evidence only; it never installs, calls, or rolls back the game. */
    public static String retain(Store store, Scope scope, Adapter adapter) throws IOException {
        if (store == null || scope == null || adapter == null) {
            throw new IllegalArgumentException("Missing verifier provenance");
        }
        // Both files sit under one path built from the id, with .class and .contract suffixes.
        String id = id(scope, adapter);
        Path image = Path.of(base(id) + ".class"), manifest = Path.of(base(id) + ".contract");
        String expected = contract(scope, adapter);
        // The manifest decides the branch. If it exists, the stored entries are checked byte for
        // byte and never overwritten. If not, the image is written first and the manifest last, so
        // a failure between the two writes leaves no manifest and a later call writes both again.
        if (store.exists(manifest)) {
            if (!store.exists(image) || !Arrays.equals(store.readBytes(image), adapter.shadowImage())
                    || !expected.equals(store.read(manifest))) {
                throw new IOException("Previously committed shadow verifier failed integrity recheck");
            }
        } else {
            store.write(image, adapter.shadowImage());
            store.text(manifest, expected);
        }
        return id;
    }

    /** Rebind local shadow identity to exact official bytes and execute only the self-contained shadow. */
    public static Reopened reopen(Store store, Scope scope, byte[] observed,
                                  String method, String descriptor) {
        // Unlike retain, bad arguments give a status here instead of an exception.
        if (store == null || scope == null) {
            return new Reopened("INVALID_SHADOW_SCOPE", null, null);
        }
        Adapter adapter;
        try {
            // The adapter is derived again from the observed bytes; if they no longer meet the
            // contract, nothing is run.
            adapter = derive(observed, method, descriptor);
        } catch (IllegalArgumentException unsupported) {
            return new Reopened("SHADOW_SOURCE_CONTRACT_CHANGED_NO_EXECUTION", null, null);
        }
        String id = id(scope, adapter);
        try {
            Path base = base(id);
            // A missing file makes the store read fail, which is caught below as an incomplete
            // shadow.
            if (!contract(scope, adapter).equals(store.read(Path.of(base + ".contract")))
                    || !Arrays.equals(adapter.shadowImage(), store.readBytes(Path.of(base + ".class")))) {
                return new Reopened("SHADOW_INTEGRITY_OR_SCOPE_MISMATCH_NO_EXECUTION", id, null);
            }
            // A trial run with all-zero inputs proves the stored shadow loads and executes; a
            // failure surfaces as IllegalArgumentException.
            sample(adapter, new Sample(0, 0, 0));
            return new Reopened("SHADOW_VERIFIER_RECHECKED_AO_LOCAL_ONLY", id, adapter);
        } catch (IOException | IllegalArgumentException | LinkageError bad) {
            return new Reopened("SHADOW_INCOMPLETE_OR_UNSAFE_NO_EXECUTION", id, null);
        }
    }

    /** Independent isolated post-state/return comparison only; no target class is installed or loaded. */
    public static Comparison compare(byte[] baseline, byte[] candidate, String method, String descriptor,
                                     List<Sample> witnesses) {
        if (witnesses == null || witnesses.isEmpty()) {
            throw new IllegalArgumentException("Independent witnesses required");
        }
        // A null image is reported as "MISSING" here, and derive then rejects it, so the result is
        // the unsupported status with both hashes.
        String original = baseline == null ? "MISSING" : MaintenanceDynamicPrearmBridge.rawSha(baseline);
        String proposed = candidate == null ? "MISSING" : MaintenanceDynamicPrearmBridge.rawSha(candidate);
        Adapter left, right;
        try {
            left = derive(baseline, method, descriptor);
            right = derive(candidate, method, descriptor);
        } catch (IllegalArgumentException unsupported) {
            return new Comparison("STATE_CONTRACT_UNSUPPORTED_NO_EXECUTION", original, proposed, 0, unsupported.getMessage());
        }
        // Both images must use the same owner and the same state field name and type; otherwise
        // their post-states would not be comparable.
        if (!left.sourceOwner().equals(right.sourceOwner()) || !left.fieldName().equals(right.fieldName())
                || !left.fieldDescriptor().equals(right.fieldDescriptor())) {
            return new Comparison("STATE_IDENTITY_CHANGED_NO_EXECUTION", original, proposed, 0, "Changed owner or snapshot field");
        }
        try {
            // Each Executable defines its class in its own loader. Identical baseline and
            // candidate bytes give the same class name, which one loader could not define twice.
            Executable baselineExec = new Executable(left), candidateExec = new Executable(right);
            int compared = 0;
            for (Sample sample : witnesses) {
                Outcome before = baselineExec.call(sample), after = candidateExec.call(sample);
                compared++;
                // The loop stops at the first difference; compared includes the witness that
                // differed, so a mismatch on the third witness reports 3.
                if (!before.equals(after)) {
                    return new Comparison("STATE_OR_OUTPUT_MISMATCH", original, proposed, compared,
                            "Return or post-state changed on independent witness " + compared);
                }
            }
            return new Comparison("SHADOW_STATE_AND_RETURN_SAMPLES_MATCH_NO_RUNTIME_AUTHORITY", original, proposed, compared,
                    "Isolated generated adapters only; no original game class executed; not an authorization");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
            // compared is reported as 0 here even when some witnesses had already run.
            return new Comparison("SHADOW_EXECUTION_INCONCLUSIVE_NO_AUTHORITY", original, proposed, 0, invalid.getClass().getSimpleName());
        }
    }

    /** Execute one immutable isolated sample on a defensive copy of the shadow. */
    public static Outcome sample(Adapter adapter, Sample witness) {
        try {
            // A new Executable loads a new class for every call, so no state is carried over from
            // earlier samples.
            return new Executable(adapter).call(witness);
        } catch (ReflectiveOperationException | LinkageError invalid) {
            throw new IllegalArgumentException("Shadow cannot execute", invalid);
        }
    }

    private static final class Loader extends ClassLoader {
        Loader() {
            // The parent is this class's own loader, which resolves java/lang/Object and
            // java/lang/Math for the shadow.
            super(MaintenanceStateSnapshotFoundry.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static final class Executable {
        final Method setter, getter, method;
        final boolean ints;

        Executable(Adapter adapter) throws ReflectiveOperationException {
            // defineClass needs the dotted binary name, so slashes in the internal name are
            // replaced.
            Class<?> generated = new Loader().define(adapter.shadowOwner().replace('/', '.'), adapter.shadowImage());
            ints = "(II)I".equals(adapter.descriptor());
            Class<?> primitive = ints ? int.class : long.class;
            setter = generated.getMethod("setState", primitive);
            getter = generated.getMethod("getState");
            method = generated.getMethod("compute", primitive, primitive);
        }

        Outcome call(Sample witness) throws ReflectiveOperationException {
            // For int shadows the long witness values are narrowed to their low 32 bits; for
            // example 4294967297 becomes 1.
            Object state = ints ? (Object) (int) witness.initialState() : Long.valueOf(witness.initialState());
            Object firstArg = ints ? (Object) (int) witness.first() : Long.valueOf(witness.first());
            Object secondArg = ints ? (Object) (int) witness.second() : Long.valueOf(witness.second());
            // The order matters: the state must be set before compute runs, and read only after it
            // returns.
            setter.invoke(null, state);
            // Number.longValue widens an int result by sign, so an int result of -1 is recorded as
            // -1L.
            long result = ((Number) method.invoke(null, firstArg, secondArg)).longValue();
            long next = ((Number) getter.invoke(null)).longValue();
            return new Outcome(result, next);
        }
    }
}
