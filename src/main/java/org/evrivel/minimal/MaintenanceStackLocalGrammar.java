/*
 * Applies three local peephole rules to the instruction at `at`, removing it together with its
 * partner when they have no net effect. When a rule fires, it returns the instruction to resume
 * from and a rule label; otherwise it returns null and leaves the list unchanged.
 */
package org.evrivel.minimal;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MaintenanceStackLocalGrammar {
    private MaintenanceStackLocalGrammar() {
    }

    static Result synthesize(MethodNode method, AbstractInsnNode at) {
        if (method == null || at == null) return null;
        AbstractInsnNode next = at.getNext();
        // An IINC by 0 leaves the local unchanged, so only that instruction is removed.
        if (at instanceof IincInsnNode inc && inc.incr == 0) {
            AbstractInsnNode after = at.getNext(); method.instructions.remove(at);
            return new Result(after, "REDUNDANT_ZERO_LOCAL_INCREMENT");
        }
        // A load immediately followed by a store of the same kind to the same slot, such as ILOAD
        // 2 then ISTORE 2, writes back the value it just read, so both are removed.
        if (next instanceof VarInsnNode store && at instanceof VarInsnNode load
                && store.var == load.var
                && matchingSelfStore(load.getOpcode()) == store.getOpcode()) {
            AbstractInsnNode after = next.getNext();
            method.instructions.remove(next); method.instructions.remove(at);
            return new Result(after, "SELF_LOCAL_STORE_" + load.getOpcode());
        }
        if (at instanceof InsnNode && next instanceof InsnNode) {
            int first = at.getOpcode(), last = next.getOpcode();
            // Each pair restores the operand stack: DUP then POP, DUP2 then POP2, or two SWAPs.
            boolean neutral = first == DUP && last == POP || first == DUP2 && last == POP2 || first == SWAP && last == SWAP;
            if (neutral) {
                AbstractInsnNode after = next.getNext();
                method.instructions.remove(next); method.instructions.remove(at);
                return new Result(after, "NEUTRAL_STACK_PAIR_" + first + "_" + last);
            }
        }
        return null;
    }

    private static int matchingSelfStore(int load) {
        return switch (load) {
            case ILOAD -> ISTORE; case LLOAD -> LSTORE; case FLOAD -> FSTORE;
            case DLOAD -> DSTORE; case ALOAD -> ASTORE; default -> -1;
        };
    }

    /**
     * `next` is the instruction after the removed ones, where the caller can continue scanning.
     */
    record Result(AbstractInsnNode next, String rule) {}
}
