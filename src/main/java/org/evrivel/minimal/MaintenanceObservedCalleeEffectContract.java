/*
 * Checks whether a root method's calls stay inside its own class and reach only callees without
 * side effects, then returns a verified status with a count of call instructions or a
 * research-pending status naming the first unmet capability. inspect indexes the class's methods
 * by name plus descriptor, and walk then recurses depth-first through same-class call targets.
 * Every rejection is thrown as NeedsCapability and caught once in inspect, so the first failing
 * check decides the result. The root is scanned for calls only: the flag and instruction rules
 * apply to callees alone, and verified and active are shared across the whole recursion.
 */
package org.evrivel.minimal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;

/**
 * Static preflight contract for reachable callee effects. Calls from the root
 * method are followed into methods of the same class; those callees must be free
 * of state writes, allocation, synchronization, exception handlers and dynamic
 * constants.
 */
public final class MaintenanceObservedCalleeEffectContract {
  private static final String OK = "OBSERVED_CALLEE_EFFECTS_VERIFIED";
  private static final String RESEARCH = "CALLEE_EFFECT_CONTRACT_RESEARCH_PENDING";
  private MaintenanceObservedCalleeEffectContract() {}

  /**
   * Every non-verified Assessment is built with callSites 0, so a nonzero count only comes with
   * the OK status.
   */
  public record Assessment(String status, int callSites, String missingCapability) {
    public boolean verified() { return OK.equals(status); }
  }

  public static Assessment inspect(ClassNode node, MethodNode root) {
    if (node == null || root == null || node.methods == null || node.name == null) {
      return new Assessment(RESEARCH, 0, "missing-observed-bytecode");
    }
    Map<String, MethodNode> methods = new HashMap<>();
    Set<String> duplicates = new HashSet<>();
    for (MethodNode candidate : node.methods) {
      // Name and descriptor together identify one overload, so overloads that share a name get
      // separate entries.
      String identity = candidate.name + '\0' + candidate.desc;
      // putIfAbsent keeps the first method for a repeated identity and records that identity in
      // duplicates, so a later call to it is rejected instead of being resolved to whichever copy
      // won.
      if (methods.putIfAbsent(identity, candidate) != null) {
        duplicates.add(identity);
      }
    }
    // The root must be one of the indexed methods; a root that lost to an earlier duplicate is not
    // a map value and is reported as unmatched too.
    if (!methods.containsValue(root)) {
      return new Assessment(RESEARCH, 0, "unmatched-root-method");
    }
    // A one-element array acts as a mutable counter that every recursive walk call increments.
    int[] calls = new int[1];
    try {
      walk(node, root, false, methods, duplicates,
          new HashSet<>(), new HashSet<>(), calls);
      // Each call instruction is counted once per scan, but a callee reached from two sites has
      // its body scanned only once, so the calls inside it are counted once.
      return new Assessment(OK, calls[0], null);
    } catch (NeedsCapability missing) {
      return new Assessment(RESEARCH, 0, missing.capability);
    }
  }

  /**
   * An unchecked exception lets need abort from any recursion depth without throws clauses, and it
   * carries the capability tag reported by inspect.
   */
  private static final class NeedsCapability extends RuntimeException {
    final String capability;
    NeedsCapability(String capability) {
      super(capability);
      this.capability = capability;
    }
  }

  /**
   * Never returns normally, and callers rely on that: resolved below is dereferenced right after
   * its null check only because need throws.
   */
  private static void need(String name) {
    throw new NeedsCapability(name);
  }

  private static void walk(ClassNode node, MethodNode method, boolean callee,
      Map<String, MethodNode> methods, Set<String> duplicates,
      Set<String> verified, Set<String> active, int[] calls) {
    String identity = method.name + '\0' + method.desc;
    // Methods that already passed a full scan are skipped, which also keeps repeated calls to them
    // from rescanning.
    if (verified.contains(identity)) return;
    // A failed add means the method is already on the current call chain, so direct self-calls and
    // mutual recursion are both rejected.
    if (!active.add(identity)) need("recursion-termination-contract");
    try {
      // Names starting with '<' are constructors or initializers; native, synchronized, abstract,
      // bridge or synthetic callees and any callee with a try/catch block are refused before their
      // bytecode is read.
      if (callee && (method.name.startsWith("<")
          || method.name.startsWith("ao$typed")
          || (method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED
          | Opcodes.ACC_ABSTRACT | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNTHETIC)) != 0
          || (method.tryCatchBlocks != null && !method.tryCatchBlocks.isEmpty()))) {
        need("callee-effects-and-exceptions-contract");
      }
      for (AbstractInsnNode instruction : method.instructions) {
        if (instruction instanceof MethodInsnNode call) {
          // The count is taken before the intrinsic check, so accepted intrinsic calls are
          // included in callSites.
          calls[0]++;
          // Calls accepted as primitive intrinsics are neither resolved nor walked.
          if (MaintenancePureMethodContract
              .verifiedPrimitiveIntrinsic(call)) continue;
          // Interface calls, calls on any other owner class and constructor calls fall outside the
          // same-class walk.
          if (call.itf || !node.name.equals(call.owner)
              || call.name.startsWith("<")) {
            need("external-callee-effect-contract");
          }
          String target = call.name + '\0' + call.desc;
          if (duplicates.contains(target)) {
            need("unambiguous-callee-identity-contract");
          }
          MethodNode resolved = methods.get(target);
          if (resolved == null) {
            need("callee-bytecode-availability-contract");
          }
          int opcode = call.getOpcode();
          boolean declaredStatic =
              (resolved.access & Opcodes.ACC_STATIC) != 0;
          // The invoke opcode must agree with the resolved method's flags: INVOKESTATIC only
          // reaches static methods, INVOKESPECIAL only private instance methods, and any other
          // opcode is refused.
          if (opcode == Opcodes.INVOKESTATIC) {
            if (!declaredStatic) {
              need("callee-dispatch-contract");
            }
          } else if (opcode == Opcodes.INVOKESPECIAL) {
            if (declaredStatic
                || (resolved.access & Opcodes.ACC_PRIVATE) == 0) {
              need("callee-dispatch-contract");
            }
          } else if (opcode == Opcodes.INVOKEVIRTUAL) {
            // Virtual calls are accepted only when no subclass can override the
            // target: the method itself or its declaring class must be final.
            if (declaredStatic || (resolved.access & Opcodes.ACC_PRIVATE) != 0
                || ((resolved.access & Opcodes.ACC_FINAL) == 0
                    && (node.access & Opcodes.ACC_FINAL) == 0)) {
              need("callee-virtual-dispatch-contract");
            }
          } else {
            need("callee-dispatch-contract");
          }
          // Callees are walked with callee set to true, so the effect checks below apply from the
          // first level down.
          walk(node, resolved, true, methods, duplicates, verified, active,
              calls);
        } else if (callee) {
          // Field reads are allowed, but PUTFIELD and PUTSTATIC in a callee are refused.
          if (instruction instanceof FieldInsnNode field
              && field.getOpcode() != Opcodes.GETFIELD
              && field.getOpcode() != Opcodes.GETSTATIC) {
            need("callee-state-transaction-contract");
          }
          // Invokedynamic, multi-dimensional array creation and dynamically computed constants are
          // refused because their effects can't be read from this class's bytecode.
          if (instruction instanceof InvokeDynamicInsnNode
              || instruction instanceof MultiANewArrayInsnNode
              || (instruction instanceof LdcInsnNode ldc
                  && ldc.cst instanceof ConstantDynamic)) {
            need("dynamic-callee-effects-contract");
          }
          int opcode = instruction.getOpcode();
          // Throwing, monitors, object and array allocation, JSR/RET subroutines and the
          // contiguous opcode range from IASTORE to SASTORE (every array store) are refused in
          // callees.
          if (opcode == Opcodes.ATHROW
              || opcode == Opcodes.MONITORENTER
              || opcode == Opcodes.MONITOREXIT
              || opcode == Opcodes.NEW
              || opcode == Opcodes.NEWARRAY
              || opcode == Opcodes.ANEWARRAY
              || opcode == Opcodes.JSR
              || opcode == Opcodes.RET
              || (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE)) {
            need("callee-state-or-synchronization-contract");
          }
        }
      }
      // A method is marked verified only after its whole body is scanned without a throw, so
      // failures are never memoized.
      verified.add(identity);
    } finally {
      // Removal runs on success and failure alike, so a method leaves the active chain once its
      // own scan ends.
      active.remove(identity);
    }
  }
}
