/*
 * Tunes a scheduling profile from measured timings and turns it into a small class generated with
 * ASM. Its nextInterval forwards its arguments plus the profile's two constants to
 * MaintenancePolicyMath.choose. derive gives a starting profile and reconsider adjusts it from an
 * evidence snapshot. generate emits the class bytes and a hash, and define loads them in a fresh
 * class loader and instantiates the result as a MaintenancePolicy.
 */
package org.evrivel.minimal;

import java.util.HexFormat;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MaintenanceFactory {
    private static final String INTERFACE = "org/evrivel/minimal/MaintenancePolicy";
    private static final String MATH = "org/evrivel/minimal/MaintenancePolicyMath";

    private MaintenanceFactory() {
    }

    public record Profile(int budgetDivisor, long expectedTickNanos, int modCount) {
        public Profile {
            // The divisor range 2 to 10,000 is the same range reconsider clamps to.
            if (budgetDivisor < 2 || budgetDivisor > 10_000 || expectedTickNanos <= 0 || modCount < 0)
                throw new IllegalArgumentException("Invalid maintenance profile");
        }
    }

    public record Image(String className, byte[] bytes, String hash, Profile profile) {
        public Image {
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }
    }

    public static Profile derive(long measuredTickNanos, int modCount) {
        // A non-positive measurement falls back to 50 ms, and any faster tick is raised to that
        // floor.
        final long tick = measuredTickNanos > 0 ? measuredTickNanos : 50_000_000L;
        return new Profile(200, Math.max(50_000_000L, tick), modCount);
    }

    /**
     * Adjusts the budget divisor and expected tick time from recent
     * AO-local samples.
     */
    public static Profile reconsider(
            Profile current,
            MaintenanceEvidence.Snapshot sample,
            int liveInterval) {
        if (sample.samples() < 3 || liveInterval < 1)
            return current;
        final long own = Math.max(1, sample.p95OwnNanos());
        final long observed = Math.max(1, sample.medianObservedNanos());
        // Share of the live interval spent on own work: 1 ms of p95 work over a 50 ms median tick
        // at interval 1 gives 0.02, against a target of 1/200 = 0.005.
        final double ownFraction = (double) own / observed / liveInterval;
        final double targetFraction = 1.0D / current.budgetDivisor();
        int nextDivisor = current.budgetDivisor();
        // Above 1.35 times the target the divisor grows by 25%, so 200 becomes 250. Below 0.45
        // times the target it shrinks by 15%, but only when the interval exceeds 20.
        if (ownFraction > targetFraction * 1.35D) {
            nextDivisor = Math.min(10_000, (int) Math.ceil(
                    current.budgetDivisor() * 1.25D));
        } else if (ownFraction < targetFraction * 0.45D
                && liveInterval > 20) {
            nextDivisor = Math.max(2, (int) Math.floor(
                    current.budgetDivisor() * 0.85D));
        }
        long expected = current.expectedTickNanos();
        // The expected tick moves halfway toward the median only when they differ by more than
        // 25%: 50 ms against 80 ms gives 65 ms.
        if (Math.abs((double) observed - expected) / expected > 0.25D)
            expected = Math.max(1, expected / 2 + observed / 2);
        return new Profile(nextDivisor, expected, current.modCount());
    }

    public static Image generate(Profile profile) {
        final String fingerprint = Digests.sha256(
                "AO_MAINTENANCE_SCHEDULER_V1|" + profile);
        final String name = "org/evrivel/minimal/generated/Maintenance_"
                + fingerprint.substring(0, 16);
        // COMPUTE_MAXS has ASM compute stack and local sizes, so the visitMaxs(0, 0) calls below
        // only close each method.
        final var out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        out.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null,
                "java/lang/Object", new String[]{INTERFACE});
        final MethodVisitor ctor = out.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitCode();
        ctor.visitVarInsn(Opcodes.ALOAD, 0);
        ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        ctor.visitInsn(Opcodes.RETURN);
        ctor.visitMaxs(0, 0);
        ctor.visitEnd();
        final MethodVisitor next = out.visitMethod(Opcodes.ACC_PUBLIC, "nextInterval",
                "(JJI)I", null, null);
        next.visitCode();
        // Longs take two local slots, so the two longs and the int arrive at slots 1, 3 and 5.
        next.visitVarInsn(Opcodes.LLOAD, 1);
        next.visitVarInsn(Opcodes.LLOAD, 3);
        next.visitVarInsn(Opcodes.ILOAD, 5);
        next.visitLdcInsn(profile.budgetDivisor());
        next.visitLdcInsn(profile.expectedTickNanos());
        next.visitMethodInsn(Opcodes.INVOKESTATIC, MATH, "choose",
                "(JJIIJ)I", false);
        next.visitInsn(Opcodes.IRETURN);
        next.visitMaxs(0, 0);
        next.visitEnd();
        out.visitEnd();
        final byte[] bytes = out.toByteArray();
        return new Image(name.replace('/', '.'), bytes,
                Digests.sha256(HexFormat.of().formatHex(bytes)), profile);
    }

    private static final class Loader extends ClassLoader {
        Loader() {
            // Each define uses a new loader, so the same class name can be defined again. The
            // parent lets the class resolve MaintenancePolicy and MaintenancePolicyMath.
            super(MaintenanceFactory.class.getClassLoader());
        }

        Class<?> define(Image image) {
            final byte[] data = image.bytes();
            return defineClass(image.className(), data, 0, data.length);
        }
    }

    public static MaintenancePolicy define(Image image) {
        try {
            final var reader = new ClassReader(image.bytes());
            // The class name inside the bytes must match the image's declared name before anything
            // is defined.
            if (!reader.getClassName().equals(
                    image.className().replace('.', '/')))
                throw new IllegalArgumentException("Maintenance identity mismatch");
            final Class<?> type = new Loader().define(image);
            if (!MaintenancePolicy.class.isAssignableFrom(type))
                throw new IllegalArgumentException("Generated policy has no contract");
            return (MaintenancePolicy) type.getConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException | LinkageError problem) {
            throw new IllegalArgumentException("Generated policy does not define", problem);
        }
    }
}
