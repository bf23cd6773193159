/*
 * Builds review-interval policies in two ways and checks each against a reference before use.
 * `generate` emits with ASM a JVM class whose one method forwards its arguments to
 * `MaintenanceReviewMath.choose`; `define(Image)` loads that class and checks its name and type.
 * `generateEvolution` instead builds a `MaintenanceProgram` expression tree, and
 * `define(EvolutionImage)` wraps its evaluation in input checks and an output range check. The
 * matching `experiment` overload then calls the policy over a fixed grid of inputs and throws on
 * the first result that differs from a direct computation. The expected order is generate, define,
 * experiment.
 */
package org.evrivel.minimal;

import static org.objectweb.asm.Opcodes.*;

import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

public final class MaintenanceReviewFactory {
    /**
     * Internal (slash-separated) name of the interface that the emitted class declares it
     * implements.
     */
    private static final String IFACE = "org/evrivel/minimal/MaintenanceReviewPolicy";

    private MaintenanceReviewFactory() {
    }

    /**
     * The byte array is cloned on the way in and on every read, so a caller's array cannot change
     * the stored bytes after `hash` has been computed from them.
     */
    public record Image(String className, byte[] bytes, String hash) {
        public Image {
            bytes = bytes.clone();
        }

        public byte[] bytes() {
            return bytes.clone();
        }
    }

    public static Image generate() {
        // The suffix is the first 16 characters of a digest of a fixed label, so every call
        // produces the same class name.
        String internal = "org/evrivel/minimal/generated/MaintenanceReview_"
                + Digests.sha256("AO_SELF_REVIEW_POLICY_V1").substring(0, 16);
        // COMPUTE_MAXS makes ASM work out the stack and local sizes itself, which is why the
        // `visitMaxs(0, 0)` arguments below are placeholders.
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        out.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, internal, null, "java/lang/Object", new String[] {IFACE});
        MethodVisitor ctor = out.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitCode();
        // The constructor only loads `this` and calls `Object.<init>`, giving the public no-arg
        // constructor that `define(Image)` later invokes reflectively.
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitInsn(RETURN);
        ctor.visitMaxs(0, 0);
        ctor.visitEnd();

        // With descriptor `(JJI)I`, slot 0 holds `this` and each long takes two slots, so research
        // is in slot 1, ownBatch in slot 3 and previous in slot 5.
        MethodVisitor method = out.visitMethod(ACC_PUBLIC, "nextReviewBatches", "(JJI)I", null, null);
        method.visitCode();
        method.visitVarInsn(LLOAD, 1);
        method.visitVarInsn(LLOAD, 3);
        method.visitVarInsn(ILOAD, 5);
        method.visitMethodInsn(INVOKESTATIC, "org/evrivel/minimal/MaintenanceReviewMath",
                "choose", "(JJI)I", false);
        method.visitInsn(IRETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        out.visitEnd();

        byte[] data = out.toByteArray();
        // The class name is turned into dotted form as `defineClass` expects, and the hash is a
        // digest of the hex text of the emitted bytes.
        return new Image(internal.replace('/', '.'), data, Digests.sha256(HexFormat.of().formatHex(data)));
    }

    public record EvolutionImage(MaintenanceProgram.Image program, int evidenceWeight, String origin) {}

    /**
     * Builds a bounded review-schedule program:
     * previous + (research / max(1, ownBatch)) * evidenceWeight, clamped to [3, Integer.MAX_VALUE].
     */
    public static EvolutionImage generateEvolution(int evidenceWeight) {
        // The weight must lie in 1..536,870,911 (2^29 - 1); anything outside throws before any
        // program is built.
        if (evidenceWeight < 1 || evidenceWeight > 536_870_911) {
            throw new IllegalArgumentException("Invalid learned evidence weight");
        }
        MaintenanceProgram.Expression one = MaintenanceProgram.Expression.constant(1L);
        // Inputs are indexed in the order that `define(EvolutionImage)` passes them: 0 is
        // research, 1 is ownBatch, 2 is previous.
        MaintenanceProgram.Expression costRatio = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.DIVIDE_POSITIVE,
                MaintenanceProgram.Expression.input(0),
                MaintenanceProgram.Expression.of(MaintenanceProgram.Operator.MAX,
                        one,
                        MaintenanceProgram.Expression.input(1)));
        MaintenanceProgram.Expression adjustment = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.SAT_MULTIPLY,
                costRatio,
                MaintenanceProgram.Expression.constant(evidenceWeight));
        MaintenanceProgram.Expression proposal = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.SAT_ADD,
                MaintenanceProgram.Expression.input(2),
                adjustment);
        // The result is clamped to [3, 2147483647], the same range that `define(EvolutionImage)`
        // enforces on each evaluated value.
        MaintenanceProgram.Expression bounded = MaintenanceProgram.Expression.of(
                MaintenanceProgram.Operator.MAX,
                MaintenanceProgram.Expression.constant(3L),
                MaintenanceProgram.Expression.of(MaintenanceProgram.Operator.MIN,
                        MaintenanceProgram.Expression.constant(2147483647L), proposal));
        return new EvolutionImage(MaintenanceProgram.compile(bounded, "AO_self_review_evolution"),
                evidenceWeight, "AO_generated_derived_from_repeated_no_change_and_audit_cost");
    }

    /**
     * Compiles the program once; each call of the returned policy rejects negative costs or a
     * previous value below 1, then evaluates the program with the array {research, ownBatch,
     * previous}.
     */
    public static MaintenanceReviewPolicy define(EvolutionImage image) {
        MaintenanceProgram.Executable executable = MaintenanceProgram.define(image.program());
        return (research, ownBatch, previous) -> {
            if (research < 0 || ownBatch < 0 || previous < 1) {
                throw new IllegalArgumentException("Invalid review input");
            }
            long value = executable.evaluate(new long[] {research, ownBatch, previous});
            if (value < 3L || value > 2147483647L) {
                // Final guard against an out-of-range schedule reaching the scheduler.
                throw new IllegalArgumentException("Generated reviewer violated schedule contract");
            }
            return (int) value;
        };
    }

    /**
     * Checks 5 × 5 × 6 = 150 input combinations against the formula recomputed with
     * `MaintenanceEvidenceMath`, and throws on the first mismatch.
     */
    public static void experiment(EvolutionImage image, MaintenanceReviewPolicy policy) {
        long[] costs = {0L, 1L, 1_000_000L, 100_000_000L, Long.MAX_VALUE};
        for (long research : costs) {
            for (long ownBatch : new long[] {0L, 1L, 10_000L, 100_000_000L, Long.MAX_VALUE}) {
                for (int previous : new int[] {1, 3, 4, 17, 1_000, Integer.MAX_VALUE}) {
                    // Example with weight 2: research 1,000,000, ownBatch 10,000 and previous 17
                    // give ratio 100, add 200 and expected 217. Research 0 with previous 1 gives
                    // 1, which is raised to 3.
                    long ratio = research / Math.max(1L, ownBatch);
                    long add = MaintenanceEvidenceMath.saturatedMultiply(ratio, image.evidenceWeight());
                    long expected = MaintenanceEvidenceMath.saturatedAdd(previous, add);
                    expected = Math.max(3L,
                            Math.min(2147483647L, expected));
                    if (policy.nextReviewBatches(research, ownBatch, previous) != expected) {
                        throw new IllegalArgumentException("Generated reviewer contract mismatch");
                    }
                }
            }
        }
    }

    /**
     * Its parent is the factory's own loader, so the emitted class can resolve the interface and
     * `MaintenanceReviewMath`. A fresh loader per `define` call allows the same class name to be
     * defined again.
     */
    private static final class Loader extends ClassLoader {
        Loader() {
            super(MaintenanceReviewFactory.class.getClassLoader());
        }

        Class<?> define(Image image) {
            byte[] b = image.bytes();
            return defineClass(image.className(), b, 0, b.length);
        }
    }

    public static MaintenanceReviewPolicy define(Image image) {
        try {
            // Reads the internal class name recorded in the bytes and requires it to equal the
            // declared name before anything is defined.
            if (!new ClassReader(image.bytes()).getClassName()
                    .equals(image.className().replace('.', '/'))) {
                throw new IllegalArgumentException("Review class identity mismatch");
            }
            Object loaded = new Loader().define(image).getConstructor().newInstance();
            if (!(loaded instanceof MaintenanceReviewPolicy policy)) {
                throw new IllegalArgumentException("Not an AO review policy");
            }
            return policy;
        } catch (ReflectiveOperationException | LinkageError failure) {
            throw new IllegalArgumentException("Review policy cannot be loaded", failure);
        }
    }

    /**
     * Compares the loaded policy with `MaintenanceReviewMath.choose` over 4 × 3 × 4 = 48 input
     * combinations, and throws on the first difference.
     */
    public static void experiment(MaintenanceReviewPolicy policy) {
        long[] costs = {0L, 1_000L, 1_000_000L, 100_000_000L};
        for (long research : costs) {
            for (long ownBatch : new long[] {0L, 1_000_000L, 100_000_000L}) {
                for (int previous : new int[] {3, 4, 8, 100}) {
                    if (policy.nextReviewBatches(research, ownBatch, previous)
                            != MaintenanceReviewMath.choose(research, ownBatch, previous)) {
                        throw new IllegalArgumentException("Review contract mismatch");
                    }
                }
            }
        }
    }
}
