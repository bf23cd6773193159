/*
 * Decides whether a class image is a pure primitive function it will run, then runs it on witness
 * pairs. safeContract walks the image with ASM and yields a contract (binary name, descriptor,
 * parameter type) only for a fieldless Object subclass without interfaces whose methods are
 * compute plus private static helpers, built from an allow-listed instruction set, forward
 * branches and a non-recursive call graph. compare and referenceResults both require that
 * contract, define each image in a fresh loader and invoke compute reflectively per witness.
 * compare reports failures as status strings, whereas referenceResults throws
 * IllegalArgumentException.
 */
package org.evrivel.minimal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Compares the pure primitive methods of two class images on sample witnesses. */
public final class MaintenanceJvmEquivalenceLab {
    private MaintenanceJvmEquivalenceLab() {
    }

    /** Exact argument witness for a primitive pure method. */
    public record Witness(long first, long second) {
    }

    /** Result of a comparison. */
    public record Result(String status, String originalHash, String proposedHash, int compared, String detail) {
    }

    private record Pure(String name, String descriptor, Class<?> parameter) {
    }

    /**
     * Compares only shape-identical primitive pure contracts. Any observed output divergence rejects.
     */
    public static Result compare(byte[] original, byte[] proposed, List<Witness> witnesses) {
        // A null or empty witness list throws; rejection, divergence and execution errors are
        // reported as a Result instead.
        if (witnesses == null || witnesses.isEmpty()) {
            throw new IllegalArgumentException("Independent witnesses required");
        }
        // Hashes are taken before validation so even a rejected comparison reports both.
        String before = hash(original);
        String after = hash(proposed);
        Pure originalContract = safeContract(original);
        Pure proposedContract = safeContract(proposed);
        if (originalContract == null || proposedContract == null
                || !originalContract.descriptor.equals(proposedContract.descriptor)) {
            return new Result("UNSAFE_BYTECODE_REJECTED", before, after, 0,
                    "Unsupported or mismatched pure primitive method contract");
        }
        try {
            // Each image is defined in its own fresh loader.
            Method originalMethod = method(new Loader().define(originalContract.name, original), originalContract);
            // A separate loader per image lets both define the same class name; defining a second
            // class with one name in a single loader would raise LinkageError.
            Method proposedMethod = method(new Loader().define(proposedContract.name, proposed), proposedContract);
            int compared = 0;
            // Stops at the first divergence; compared is one-based and includes the failing
            // witness, so a mismatch on the third witness reports 3 and names witness 3.
            for (Witness witness : witnesses) {
                long left = invoke(originalMethod, originalContract, witness);
                long right = invoke(proposedMethod, proposedContract, witness);
                compared++;
                if (left != right) {
                    return new Result("EXPERIMENTAL_MISMATCH", before, after, compared,
                            "Different output on independent witness " + compared);
                }
            }
            return new Result("SAMPLES_MATCH_NOT_FORMAL_PROOF", before, after, compared,
                    "No external optimization installed; no causal FPS benchmark or formal proof established");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            return new Result("EXPERIMENT_INCONCLUSIVE", before, after, 0,
                    error.getClass().getSimpleName());
        }
    }

    /** Runs the reference method on each witness in an isolated class loader. */
    public static List<Long> referenceResults(byte[] original, List<Witness> witnesses) {
        // Unlike compare, refusal and definition or invocation errors surface as
        // IllegalArgumentException, with the reflective or linkage error kept as the cause.
        if (witnesses == null || witnesses.isEmpty()) {
            throw new IllegalArgumentException("Reference observations required");
        }
        Pure contract = safeContract(original);
        if (contract == null) {
            throw new IllegalArgumentException("Unsafe reference is not a verified oracle");
        }
        try {
            Method method = method(new Loader().define(contract.name, original), contract);
            List<Long> results = new ArrayList<>();
            for (Witness witness : witnesses) {
                results.add(invoke(method, contract, witness));
            }
            // The copy is unmodifiable and keeps witness order, so result i belongs to witness i.
            return List.copyOf(results);
        } catch (ReflectiveOperationException | LinkageError error) {
            throw new IllegalArgumentException("Reference cannot execute in isolated lab", error);
        }
    }

    private static Method method(Class<?> type, Pure contract) throws NoSuchMethodException {
        // Only compute is looked up, with two parameters of the contract's type; helpers are
        // private and reached only through calls inside the image.
        return type.getDeclaredMethod("compute", contract.parameter, contract.parameter);
    }

    private static long invoke(Method method, Pure contract, Witness witness)
            throws ReflectiveOperationException {
        // Int contracts narrow each witness with a cast, so first = 4294967297 is passed as 1; the
        // boxed result is widened back to long keeping its sign, so -1 stays -1.
        return contract.parameter == int.class
                ? ((Number) method.invoke(null, (int) witness.first(), (int) witness.second())).longValue()
                : ((Number) method.invoke(null, witness.first(), witness.second())).longValue();
    }

    /**
     * Null images hash to MISSING and images over the same 8388608-byte cap safeContract uses hash
     * to OVERSIZED; otherwise the digest is of the image's hex text, not its raw bytes.
     */
    private static String hash(byte[] image) {
        if (image == null) {
            return "MISSING";
        }
        if (image.length > 8388608) {
            return "OVERSIZED";
        }
        return Digests.sha256(HexFormat.of().formatHex(image));
    }

    /**
     * Each instance defines one class, delegating to the lab's own loader so references such as
     * java/lang/Math resolve.
     */
    private static final class Loader extends ClassLoader {
        private Loader() {
            super(MaintenanceJvmEquivalenceLab.class.getClassLoader());
        }

        private Class<?> define(String name, byte[] image) {
            return defineClass(name, image, 0, image.length);
        }
    }

    private static boolean helperAbi(boolean integer, String descriptor) {
        return integer
                ? "()I".equals(descriptor) || "(I)I".equals(descriptor) || "(II)I".equals(descriptor)
                : "()J".equals(descriptor) || "(J)J".equals(descriptor) || "(JJ)J".equals(descriptor);
    }

    private static Pure safeContract(byte[] image) {
        // Null, under 8 bytes or over the size cap is refused before parsing.
        if (image == null || image.length < 8 || image.length > 8388608) {
            return null;
        }
        try {
            var reader = new ClassReader(image);
            // Single-element arrays are mutable cells the anonymous visitors can update; once
            // valid is false nothing sets it back, so any one violation rejects the whole image.
            var valid = new boolean[] {true};
            var methods = new int[] {0};
            var returns = new int[] {0};
            Set<String> methodSignatures = new HashSet<>();
            Map<String, Set<String>> calls = new HashMap<>();
            var rootDescriptor = new String[] {null};
            // Checked before accept, so an image with another superclass or any interface is
            // refused without visiting its members.
            if (!"java/lang/Object".equals(reader.getSuperName()) || reader.getInterfaces().length > 0) {
                return null;
            }
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String name, String descriptor,
                        String signature, Object value) {
                    valid[0] = false; // The lab intentionally evaluates pure methods, not stateful classes.
                    return null;
                }

                @Override
                public MethodVisitor visitMethod(int access, String name,
                        String descriptor, String signature, String[] exceptions) {
                    methods[0]++;
                    boolean root = "compute".equals(name);
                    // Helper names must match the pattern exactly, e.g. ao$pure$3 passes but
                    // ao$pure$ or ao$pure$x fails; any other name, including a constructor or
                    // static initializer, invalidates the class at the check below.
                    boolean helper = name.matches("ao\\$pure\\$[0-9]+");
                    if (root) {
                        rootDescriptor[0] = descriptor;
                    }
                    // Method names must be unique because the call graph is keyed by name alone;
                    // an overload of compute or of a helper is refused.
                    if (!methodSignatures.add(name)) {
                        valid[0] = false;
                    }
                    calls.put(name, new HashSet<>());
                    // integer and longValue classify the method: the root must take two arguments,
                    // while a helper may take zero, one or two, and a method fitting neither is
                    // invalid.
                    boolean integer = "(II)I".equals(descriptor)
                            || helper && ("()I".equals(descriptor) || "(I)I".equals(descriptor));
                    boolean longValue = "(JJ)J".equals(descriptor)
                            || helper && ("()J".equals(descriptor) || "(J)J".equals(descriptor));
                    if (root && !"(II)I".equals(descriptor) && !"(JJ)J".equals(descriptor)) {
                        valid[0] = false;
                    }
                    // compute must be public static and helpers private static; synchronized,
                    // native, abstract or a throws clause invalidates either.
                    if (!(root || helper) || !(integer || longValue)
                            || root && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC))
                                    != (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)
                            || helper && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE))
                                    != (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)
                            || (access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT))
                                    != 0
                            || exceptions != null && exceptions.length != 0) {
                        valid[0] = false;
                    }
                    String thisMethod = name;
                    return new MethodVisitor(Opcodes.ASM9) {
                        private int localReturns;
                        private final Set<Label> visited = new HashSet<>();
                        private final List<Label> forwardTargets = new ArrayList<>();

                        @Override
                        public void visitLabel(Label label) {
                            visited.add(label);
                        }

                        @Override
                        public void visitEnd() {
                            // Checked when the method ends: every recorded jump target must have
                            // been placed as a label in this method, and at least one return of
                            // the method's width must occur.
                            if (!visited.containsAll(forwardTargets) || localReturns == 0) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitInsn(int opcode) {
                            if (integer) {
                                // By precedence the test reads opcode < ICONST_M1 || (opcode >
                                // ICONST_5 && not listed): constants -1 to 5 pass, opcodes below
                                // them fail, and higher opcodes pass only if listed. Returns
                                // counted here feed both the class-wide and per-method checks.
                                if (opcode == Opcodes.IRETURN) {
                                    returns[0]++;
                                    localReturns++;
                                } else if (opcode < Opcodes.ICONST_M1 || opcode > Opcodes.ICONST_5
                                        && opcode != Opcodes.IADD && opcode != Opcodes.ISUB
                                        && opcode != Opcodes.IMUL && opcode != Opcodes.INEG
                                        && opcode != Opcodes.DUP && opcode != Opcodes.POP
                                        && opcode != Opcodes.IAND && opcode != Opcodes.IOR
                                        && opcode != Opcodes.IXOR && opcode != Opcodes.ISHL
                                        && opcode != Opcodes.ISHR && opcode != Opcodes.IUSHR) {
                                    valid[0] = false;
                                }
                            } else if (longValue) {
                                // Long methods get only LCONST_0 and LCONST_1 here; other long
                                // constants must come through LDC as a Long.
                                if (opcode == Opcodes.LRETURN) {
                                    returns[0]++;
                                    localReturns++;
                                } else if (opcode != Opcodes.LCONST_0 && opcode != Opcodes.LCONST_1
                                        && opcode != Opcodes.LADD && opcode != Opcodes.LSUB
                                        && opcode != Opcodes.LMUL && opcode != Opcodes.LNEG
                                        && opcode != Opcodes.POP2 && opcode != Opcodes.DUP2
                                        && opcode != Opcodes.LCMP) {
                                    valid[0] = false;
                                }
                            } else {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitVarInsn(int opcode, int variable) {
                            // Local slots are limited to 0 through 16 and must be loaded or stored
                            // at the method's own width; an ALOAD, or an ILOAD in a long method,
                            // is refused.
                            if (variable < 0 || variable > 16 || integer && opcode != Opcodes.ILOAD
                                    && opcode != Opcodes.ISTORE
                                    || longValue && opcode != Opcodes.LLOAD && opcode != Opcodes.LSTORE) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitLdcInsn(Object value) {
                            if (integer && !(value instanceof Integer) || longValue && !(value instanceof Long)) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitIntInsn(int opcode, int operand) {
                            // BIPUSH and SIPUSH are allowed only in int methods; NEWARRAY, which
                            // arrives through this callback too, is always refused.
                            if (!integer || opcode != Opcodes.BIPUSH && opcode != Opcodes.SIPUSH) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                                boolean iface) {
                            // Only three call shapes pass: Math.min or max and Math.abs at the
                            // method's own width, or a static call into a helper of this class
                            // whose descriptor helperAbi permits. Calling compute from any method
                            // fails the name pattern.
                            boolean mathMinMax = opcode == Opcodes.INVOKESTATIC
                                    && "java/lang/Math".equals(owner)
                                    && !iface
                                    && ("max".equals(name) || "min".equals(name))
                                    && (integer ? "(II)I" : "(JJ)J").equals(descriptor);
                            boolean mathAbs = opcode == Opcodes.INVOKESTATIC
                                    && "java/lang/Math".equals(owner)
                                    && !iface
                                    && "abs".equals(name)
                                    && (integer ? "(I)I" : "(J)J").equals(descriptor);
                            boolean localDispatch = opcode == Opcodes.INVOKESTATIC
                                    && reader.getClassName().equals(owner)
                                    && name.matches("ao\\$pure\\$[0-9]+")
                                    && helperAbi(integer, descriptor) && !iface;
                            if (localDispatch) {
                                calls.get(thisMethod).add(name);
                            }
                            if (!mathMinMax && !mathAbs && !localDispatch) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                            valid[0] = false; // The lab has no capabilities or mutable external state.
                        }

                        @Override
                        public void visitTypeInsn(int opcode, String type) {
                            valid[0] = false;
                        }

                        @Override
                        public void visitJumpInsn(int opcode, Label label) {
                            // Only forward branches are accepted, so loops are rejected.
                            boolean longCondition = opcode == Opcodes.GOTO || opcode == Opcodes.IFEQ
                                    || opcode == Opcodes.IFNE || opcode == Opcodes.IFLT
                                    || opcode == Opcodes.IFGT || opcode == Opcodes.IFLE
                                    || opcode == Opcodes.IFGE;
                            boolean intCondition = integer
                                    && opcode >= Opcodes.IFEQ && opcode <= Opcodes.IF_ICMPLE;
                            if ((longCondition || intCondition) && !visited.contains(label)) {
                                forwardTargets.add(label);
                            } else {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitIincInsn(int variable, int increment) {
                            if (!integer || variable < 0 || variable > 16) {
                                valid[0] = false;
                            }
                        }

                        @Override
                        public void visitTableSwitchInsn(int min, int max, Label dflt,
                                Label... labels) {
                            // Switches, invokedynamic, multidimensional array creation and
                            // exception handlers are rejected outright, like field access and type
                            // instructions.
                            valid[0] = false;
                        }

                        @Override
                        public void visitLookupSwitchInsn(Label dflt, int[] keys,
                                Label[] labels) {
                            valid[0] = false;
                        }

                        @Override
                        public void visitInvokeDynamicInsn(String name, String descriptor,
                                Handle handle, Object... arguments) {
                            valid[0] = false;
                        }

                        @Override
                        public void visitMultiANewArrayInsn(String descriptor, int dimensions) {
                            valid[0] = false;
                        }

                        @Override
                        public void visitTryCatchBlock(Label start,
                                Label end, Label handler, String type) {
                            valid[0] = false;
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // After visiting: no violation, at least one method and one return, a compute method,
            // and every called helper declared in this class.
            if (!valid[0] || methods[0] < 1 || returns[0] < 1 || !methodSignatures.contains("compute")
                    || !methodSignatures.containsAll(calls.values().stream().flatMap(Set::stream).toList())) {
                return null;
            }
            // Fixpoint over the call graph: a method is added once all its callees are in the set,
            // so leaves go first. With compute calling ao$pure$1 and that calling ao$pure$2,
            // passes may add ao$pure$2, then ao$pure$1, then compute; a cycle, even a self-call,
            // never qualifies, leaving the set smaller than the method count.
            Set<String> backwardReachable = new HashSet<>();
            boolean changed;
            do {
                changed = false;
                for (var call : calls.entrySet()) {
                    if (!backwardReachable.contains(call.getKey()) && backwardReachable.containsAll(call.getValue())) {
                        backwardReachable.add(call.getKey());
                        changed = true;
                    }
                }
            } while (changed);
            if (backwardReachable.size() != methodSignatures.size()) {
                return null; // Rejects helper recursion; validation is independent of traversal order.
            }
            // ClassReader gives the slash-separated internal name, while defineClass needs the
            // dotted binary name.
            return new Pure(reader.getClassName().replace('/', '.'), rootDescriptor[0],
                    "(II)I".equals(rootDescriptor[0]) ? int.class : long.class);
        } catch (RuntimeException ignored) {
            return null; // Conservative: unknown bytecode is never executed by the laboratory.
        }
    }
}
