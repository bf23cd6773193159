/*
 * Counts bytecode features of one class image with ASM visitors and returns them as immutable
 * observations. During a single accept pass, a method visitor is created for each method, and
 * every instruction bumps both that method's own map and the shared class-wide map. Metric keys
 * are strings such as "opcode.N", "calls.total" and owner keys carrying hash prefixes. Once
 * parsing ends, the live maps are frozen into records. vector then reads class-wide counts in a
 * caller-given order.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

public final class MaintenanceBytecodeSurvey {
  private MaintenanceBytecodeSurvey() {}

  /**
   * The compact constructor replaces the metrics with an immutable copy, so later changes to the
   * source map are not visible.
   */
  public record MethodObservation(
      String id, String name, String descriptor, Map<String, Long> metrics) {
    public MethodObservation {
      metrics = Map.copyOf(metrics);
    }
  }

  public record Observation(
      String className,
      String sourceHash,
      Map<String, Long> metrics,
      List<MethodObservation> methods) {
    public Observation {
      metrics = Map.copyOf(metrics);
      methods = List.copyOf(methods);
    }

    /**
     * A metric that was never incremented reads as 0 rather than being absent.
     */
    public long count(String metric) {
      return metrics.getOrDefault(metric, 0L);
    }

    /**
     * The result is in the caller's order. For example, ["methods.total", "opcode.177"] on a class
     * with 3 methods and 2 void returns gives [3, 2], and unknown names give 0.
     */
    public long[] vector(List<String> featureNames) {
      long[] values = new long[featureNames.size()];
      for (int i = 0; i < values.length; i++) values[i] = count(featureNames.get(i));
      return values;
    }
  }

  /**
   * Any RuntimeException raised while parsing or visiting is rethrown as IllegalArgumentException,
   * so a malformed image yields one exception type.
   */
  public static Observation inspect(byte[] classBytes) {
    if (classBytes == null
        || classBytes.length < 8
        || classBytes.length > 8388608)
      throw new IllegalArgumentException("Invalid or unsafe class image");
    try {
      ClassReader reader = new ClassReader(classBytes);
      Map<String, Long> all = new HashMap<>();
      List<MutableMethod> methods = new ArrayList<>();
      reader.accept(
          new ClassVisitor(Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.MethodVisitor visitMethod(
                int access, String name, String descriptor, String signature, String[] exceptions) {
              Map<String, Long> local = new HashMap<>();
              // The method id is SHA-256 of class, name and descriptor joined by "|". Only its
              // first 24 hex characters are kept as the id.
              String identity = Digests.sha256(reader.getClassName() + "|" + name + "|" + descriptor);
              increment(all, "methods.total");
              if ((access & Opcodes.ACC_ABSTRACT) != 0) increment(all, "methods.abstract");
              if ((access & Opcodes.ACC_NATIVE) != 0) increment(all, "methods.native");
              if ((access & Opcodes.ACC_STATIC) != 0) increment(all, "methods.static");
              // The method's local map is stored here before its body is visited. The returned
              // visitor fills that same map object afterwards, so the record sees the final
              // counts.
              methods.add(new MutableMethod(identity.substring(0, 24), name, descriptor, local));
              return new org.objectweb.asm.MethodVisitor(Opcodes.ASM9) {
                // Only opcodes 0 to 199 are counted. Each counted instruction raises its own
                // opcode key and instructions.total at both method and class level.
                private void opcode(int op) {
                  if (op >= 0 && op < 200) {
                    increment(local, "opcode." + op);
                    increment(all, "opcode." + op);
                    increment(local, "instructions.total");
                    increment(all, "instructions.total");
                  }
                }

                @Override
                public void visitInsn(int opcode) { opcode(opcode); }
                @Override
                public void visitIntInsn(int opcode, int operand) { opcode(opcode); }
                @Override
                public void visitVarInsn(int opcode, int variable) { opcode(opcode); }
                @Override
                public void visitTypeInsn(int opcode, String type) { opcode(opcode); }
                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                  opcode(opcode);
                  // Field owners are counted class-wide only and appear only as 24-character hash
                  // prefixes, not as names.
                  increment(all, "fields.owner." + Digests.sha256(owner).substring(0, 24));
                }
                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                  opcode(opcode);
                  increment(all, "calls.owner." + Digests.sha256(owner).substring(0, 24));
                  increment(local, "calls.total");
                  increment(all, "calls.total");
                }
                @Override
                public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrap, Object... arguments) {
                  // Invokedynamic counts as a call at both levels but adds no owner key, unlike
                  // ordinary method calls.
                  opcode(Opcodes.INVOKEDYNAMIC);
                  increment(local, "calls.total");
                  increment(all, "calls.total");
                }
                @Override
                public void visitJumpInsn(int opcode, Label label) { opcode(opcode); }
                // ASM reports every ldc form through this callback, so all of them are counted
                // under opcode 18.
                @Override
                public void visitLdcInsn(Object constant) { opcode(Opcodes.LDC); }
                @Override
                public void visitIincInsn(int var, int increment) { opcode(Opcodes.IINC); }
                @Override
                public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) { opcode(Opcodes.TABLESWITCH); }
                @Override
                public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) { opcode(Opcodes.LOOKUPSWITCH); }
                @Override
                public void visitMultiANewArrayInsn(String desc, int dims) { opcode(Opcodes.MULTIANEWARRAY); }
              };
            }
          },
          ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      // Conversion happens only after accept has returned, when every method map is complete.
      List<MethodObservation> immutable = new ArrayList<>();
      for (MutableMethod item : methods)
        immutable.add(new MethodObservation(item.id(), item.name(), item.descriptor(), item.metrics()));
      return new Observation(
          reader.getClassName(),
          Digests.sha256(HexFormat.of().formatHex(classBytes)),
          all,
          immutable);
    } catch (RuntimeException invalid) {
      throw new IllegalArgumentException(
          "Unreadable class file: read-only survey refused", invalid);
    }
  }

  private record MutableMethod(
      String id, String name, String descriptor, Map<String, Long> metrics) {}

  /**
   * merge starts a missing key at 1 and adds 1 on each later call.
   */
  private static void increment(Map<String, Long> metrics, String key) {
    metrics.merge(key, 1L, Long::sum);
  }
}
