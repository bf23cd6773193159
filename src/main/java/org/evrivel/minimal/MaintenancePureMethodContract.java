package org.evrivel.minimal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/// Normalizes only closed, synchronization-free pure int or long methods with local
/// helper edges from one verifier regime; broader or mixed effects fail closed.
public final class MaintenancePureMethodContract {
    private MaintenancePureMethodContract() {}
    static boolean verifiedPrimitiveIntrinsic(MethodInsnNode call) {
        if (call == null || call.getOpcode() != Opcodes.INVOKESTATIC
            || call.itf || !"java/lang/Math".equals(call.owner)) return false;
        if ("abs".equals(call.name)) return "(I)I".equals(call.desc) || "(J)J".equals(call.desc);
        if (!"min".equals(call.name) && !"max".equals(call.name)) return false;
        return "(II)I".equals(call.desc) || "(JJ)J".equals(call.desc);
    }
    private static boolean helperAbi(String root, String descriptor) {
        if ("(II)I".equals(root)) return "()I".equals(descriptor) || "(I)I".equals(descriptor)
            || "(II)I".equals(descriptor);
        if ("(JJ)J".equals(root)) return "()J".equals(descriptor) || "(J)J".equals(descriptor)
            || "(JJ)J".equals(descriptor);
        return false;
    }

    private static boolean sameFamily(String method, String callee) {
        if (method.endsWith("I")) return "()I".equals(callee) || "(I)I".equals(callee) || "(II)I".equals(callee);
        if (method.endsWith("J")) return "()J".equals(callee) || "(J)J".equals(callee) || "(JJ)J".equals(callee);
        return false;
    }

    public record Observed(String className, String methodName, String descriptor,
            byte[] normalized, boolean instanceMethod) {
        public Observed(String className, String methodName, String descriptor,
                byte[] normalized) { this(className, methodName, descriptor, normalized, false); }
        public Observed {
            normalized = normalized.clone();}
        public byte[] normalized() {return normalized.clone();}
    }

    public static Observed discover(byte[] original) {return discover(original, null, null);}
    public static Observed discover(byte[] original, String selectedName,
            String selectedDescriptor) {
        List<Observed> matches = discoverAll(original).stream().filter(candidate ->
            (selectedName == null || selectedName.equals(candidate.methodName()))
            && (selectedDescriptor == null || selectedDescriptor.equals(candidate.descriptor())))
            .toList();
        if (matches.size() != 1)
            throw new IllegalArgumentException("Ambiguous or unsafe pure method contract");
        return matches.get(0);
    }

    public static List<Observed> discoverAll(byte[] original) {
        if (original == null || original.length < 8 || original.length > 8 * 1024 * 1024)
            throw new IllegalArgumentException("Invalid class image");
        ClassNode currentClass = new ClassNode(Opcodes.ASM9);
        new ClassReader(original).accept(currentClass, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        HashMap<String, Integer> methodCounts = new HashMap<>();
        HashMap<String, MethodNode> methodsByIdentity = new HashMap<>();
        for (MethodNode method : currentClass.methods) {
            String identity = method.name + "\u0000" + method.desc;
            methodCounts.merge(identity, 1, Integer::sum);
            methodsByIdentity.putIfAbsent(identity, method);
        }
        HashSet<String> unsafe = new HashSet<>();
        for (MethodNode method : currentClass.methods) {
            String identity = method.name + "\u0000" + method.desc;
            if (!method.tryCatchBlocks.isEmpty()) {unsafe.add(identity); continue;}
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof FieldInsnNode
                    || instruction instanceof InvokeDynamicInsnNode
                    || instruction instanceof TypeInsnNode
                    || instruction instanceof MultiANewArrayInsnNode
                    || instruction instanceof TableSwitchInsnNode
                    || instruction instanceof LookupSwitchInsnNode) {unsafe.add(identity); break;}
                if (instruction instanceof MethodInsnNode call) {
                    boolean internal = currentClass.name.equals(call.owner)
                        && call.getOpcode() == Opcodes.INVOKESTATIC && !call.itf
                        && sameFamily(method.desc, call.desc);
                    if (!internal && !(verifiedPrimitiveIntrinsic(call)
                        && sameFamily(method.desc, call.desc))) {
                        unsafe.add(identity); break;
                    }
                }
            }
        }
        ArrayList<Observed> results = new ArrayList<>();
        for (MethodNode method : currentClass.methods) {boolean staticMethod=(method.access&Opcodes.ACC_STATIC)!=0;
            if ((method.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNCHRONIZED)) != 0) continue;
            if (!"(JJ)J".equals(method.desc) && !"(II)I".equals(method.desc)) continue;
            if (!method.exceptions.isEmpty()) continue;
            if (methodCounts.get(method.name + "\u0000" + method.desc) != 1) continue;
            try {
                LinkedHashMap<String, MethodNode> closure = new LinkedHashMap<>();
                ArrayDeque<MethodNode> pending = new ArrayDeque<>();
                pending.add(method);
                while (!pending.isEmpty()) {
                    MethodNode selected = pending.removeFirst();
                    String selectedIdentity = selected.name + "\u0000" + selected.desc;
                    if (unsafe.contains(selectedIdentity))
                        throw new IllegalArgumentException("Needs a richer effect verifier");
                    if (closure.putIfAbsent(selectedIdentity, selected) != null) continue;
                    if (!helperAbi(method.desc, selected.desc))
                        throw new IllegalArgumentException("Helper ABI differs from verified method");
                    if (selected != method && (selected.access & Opcodes.ACC_STATIC)==0)
                        throw new IllegalArgumentException("Unsafe instance helper");
                    for (AbstractInsnNode instruction : selected.instructions) {
                        if (!(instruction instanceof MethodInsnNode call)
                            || !currentClass.name.equals(call.owner)) continue;
                        if (call.getOpcode() != Opcodes.INVOKESTATIC || call.itf
                            || !helperAbi(method.desc, call.desc))
                            throw new IllegalArgumentException("Unverified local invocation");
                        String calleeIdentity = call.name + "\u0000" + call.desc;
                        if (methodCounts.getOrDefault(calleeIdentity, 0) != 1)
                            throw new IllegalArgumentException("Missing or ambiguous helper");
                        MethodNode callee = methodsByIdentity.get(calleeIdentity);
                        if (callee == null) throw new IllegalArgumentException("Missing helper");
                        if (!closure.containsKey(calleeIdentity)) pending.addLast(callee);
                    }
                }
                LinkedHashMap<String, String> helperNames = new LinkedHashMap<>();
                helperNames.put(method.name + "\u0000" + method.desc, "compute");
                int helperCount = 0;
                for (String selectedIdentity : closure.keySet())
                    if (!helperNames.containsKey(selectedIdentity))
                        helperNames.put(selectedIdentity, "ao$pure$" + helperCount++);
                ClassWriter normalized = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                normalized.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, currentClass.name,
                    null, "java/lang/Object", null);
                for (Map.Entry<String, MethodNode> selected : closure.entrySet()) {
                    MethodNode source = selected.getValue();
                    boolean public_ = source == method;
                    MethodNode target = new MethodNode(Opcodes.ASM9,
                        (public_ ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE) | Opcodes.ACC_STATIC,
                        helperNames.get(selected.getKey()), source.desc, null, null);
                    source.accept(target);
                    // An instance root becomes static: shift locals down past the dropped receiver.
                    if(public_&&!staticMethod){
                        for(AbstractInsnNode instruction:target.instructions){
                            if(instruction instanceof VarInsnNode variable){
                                if(variable.var==0)throw new IllegalArgumentException("Instance receiver used");
                                variable.var--;
                            }else if(instruction instanceof IincInsnNode increment){
                                if(increment.var==0)throw new IllegalArgumentException("Instance receiver modified");
                                increment.var--;
                            }
                        }
                        target.maxLocals=Math.max(0,target.maxLocals-1);
                    }
                    for (AbstractInsnNode instruction : target.instructions) {
                        if (!(instruction instanceof MethodInsnNode call)
                            || !currentClass.name.equals(call.owner)) continue;
                        String renamed = helperNames.get(call.name + "\u0000" + call.desc);
                        if (renamed == null)
                            throw new IllegalArgumentException("Unknown local call");
                        call.name = renamed;
                    }
                    target.accept(normalized.visitMethod(
                        (public_ ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE) | Opcodes.ACC_STATIC,
                        helperNames.get(selected.getKey()), source.desc, null, null));
                }
                normalized.visitEnd();
                byte[] bytes = normalized.toByteArray();
                MaintenanceJvmEquivalenceLab.referenceResults(bytes,
                    List.of(new MaintenanceJvmEquivalenceLab.Witness(0L, 0L)));
                results.add(new Observed(currentClass.name, method.name, method.desc,
                    bytes, !staticMethod));
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return List.copyOf(results);
    }
}
