package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MaintenanceReferenceFootprintFoundry {

    private MaintenanceReferenceFootprintFoundry() {
    }

    public record Access(String method, String descriptor, String kind, String target) {
    }

    public record Witness(
        String imageSha256,
        String owner,
        String footprintSha256,
        int fieldReads,
        int arrayReads,
        int referenceEscapes,
        int monitorOperations,
        int referenceSites,
        String certificateSha256
    ) {
    }

    private static String enc(String s) { return s.length() + ":" + s; }

    private static String canonical(List<Access> all) {
        TreeMap<String, List<Access>> grouped = new TreeMap<>();
        for (Access a : all) grouped.computeIfAbsent(enc(a.method()) + enc(a.descriptor()), key -> new ArrayList<>()).add(a);
        StringBuilder out = new StringBuilder();
        for (var group : grouped.entrySet()) {
            out.append(enc(group.getKey()));
            for (Access a : group.getValue()) out.append(enc(a.kind())).append(enc(a.target()));
        }
        return out.toString();
    }

    private static boolean arrayRead(int op) { return op >= Opcodes.IALOAD && op <= Opcodes.SALOAD; }
    private static boolean arrayWrite(int op) { return op >= Opcodes.IASTORE && op <= Opcodes.SASTORE; }

    private static List<Access> observe(ClassNode tree) {
        ArrayList<Access> out = new ArrayList<>();
        for (MethodNode method : tree.methods) {
            if ((method.access & Opcodes.ACC_SYNCHRONIZED) != 0) {
                out.add(new Access(method.name, method.desc, "DECLARED_SYNCHRONIZED", ""));
            }
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int op = insn.getOpcode();
                String kind = null;
                String target = "";
                if (insn instanceof FieldInsnNode field) {
                    kind = switch (op) {
                        case Opcodes.GETFIELD -> "READ_INSTANCE_FIELD";
                        case Opcodes.PUTFIELD -> "WRITE_INSTANCE_FIELD";
                        case Opcodes.GETSTATIC -> "READ_STATIC_FIELD";
                        case Opcodes.PUTSTATIC -> "WRITE_STATIC_FIELD";
                        default -> null;
                    };
                    target = enc(field.owner) + enc(field.name) + enc(field.desc);
                } else if (arrayRead(op)) kind = "ARRAY_READ_" + op;
                else if (arrayWrite(op)) kind = "ARRAY_WRITE_" + op;
                else if (op == Opcodes.ARETURN) kind = "REFERENCE_RETURN";
                else if (op == Opcodes.MONITORENTER) kind = "MONITOR_ENTER";
                else if (op == Opcodes.MONITOREXIT) kind = "MONITOR_EXIT";
                if (kind != null) out.add(new Access(method.name, method.desc, kind, target));
            }
        }
        return List.copyOf(out);
    }

    public static Witness verify(byte[] image, MaintenanceMethodEffectAnalyzer.Study study) {
        if (image == null || study == null || image.length < 8 || image.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid scoped reference study");
        }
        ClassNode tree = new ClassNode();
        new ClassReader(image).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return verifyFromTree(image, study, tree);
    }

    static Witness verifyFromTree(
        byte[] image,
        MaintenanceMethodEffectAnalyzer.Study study,
        ClassNode tree
    ) {
        if (image == null || study == null || tree == null || image.length < 8
            || image.length > 8 * 1024 * 1024
            || !MaintenanceDynamicPrearmBridge.rawSha(image).equals(study.imageSha256())
            || !tree.name.equals(study.owner())) {
            throw new IllegalArgumentException("Reference inventory origin mismatch");
        }
        HashMap<String, Set<String>> effects = new HashMap<>();
        for (var method : study.methods()) {
            String id = method.name() + "\u0000" + method.descriptor();
            if (effects.putIfAbsent(id, method.effects()) != null) {
                throw new IllegalArgumentException("Duplicate method claims");
            }
        }
        HashSet<String> seen = new HashSet<>();
        for (MethodNode m : tree.methods) {
            String id = m.name + "\u0000" + m.desc;
            if (!seen.add(id) || !effects.containsKey(id)) throw new IllegalArgumentException("Reference inventory method mismatch");
            boolean read = false, array = false, write = false,
                lock = (m.access & Opcodes.ACC_SYNCHRONIZED) != 0;
            for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int op = insn.getOpcode();
                read |= op == Opcodes.GETFIELD || op == Opcodes.GETSTATIC;
                array |= arrayRead(op);
                write |= op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC || arrayWrite(op);
                lock |= op == Opcodes.MONITORENTER || op == Opcodes.MONITOREXIT;
            }
            Set<String> declared = effects.get(id);
            if (read != declared.contains("READS_STATE")
                || array != declared.contains("READS_ARRAY")
                || write != declared.contains("WRITES_STATE")
                || lock != declared.contains("SYNCHRONIZES")) {
                throw new IllegalArgumentException("Reference access effects disagree with independent ASM tree");
            }
        }
        if (seen.size() != effects.size()) throw new IllegalArgumentException("Reference study missing methods");
        List<Access> access = observe(tree);
        int reads = 0, arrays = 0, escapes = 0, monitors = 0;
        for (Access a : access) {
            if (a.kind().startsWith("READ_") && a.kind().endsWith("FIELD")) reads++;
            if (a.kind().startsWith("ARRAY_READ")) arrays++;
            if ("REFERENCE_RETURN".equals(a.kind())) escapes++;
            if (a.kind().startsWith("MONITOR_") || a.kind().equals("DECLARED_SYNCHRONIZED")) monitors++;
        }
        String raw = MaintenanceDynamicPrearmBridge.rawSha(image);
        String footprint = Digests.sha256(canonical(access));
        return new Witness(raw, study.owner(), footprint, reads, arrays, escapes, monitors,
            access.size(), Digests.sha256("AO_REFERENCE_FOOTPRINT_V1|" + raw + "|" + study.owner()
            + "|" + footprint));
    }

    public record RewriteGuard(
        String baselineSha256,
        String candidateSha256,
        String baselineSitesSha256,
        String candidateSitesSha256,
        int baselineSites,
        String status
    ) {
    }

    public static RewriteGuard verifyCandidateAccessSites(byte[] baseline, byte[] candidate) {
        if (baseline == null || candidate == null || baseline.length < 8 || candidate.length < 8
            || baseline.length > 8 * 1024 * 1024 || candidate.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid candidate reference image");
        }
        ClassNode before = new ClassNode();
        ClassNode after = new ClassNode();
        new ClassReader(baseline).accept(before, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        new ClassReader(candidate).accept(after, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!before.name.equals(after.name)) {
            throw new IllegalArgumentException("Reference guard cannot compare different classes");
        }
        List<Access> left = observe(before);
        List<Access> right = observe(after);
        String leftSha = Digests.sha256(canonical(left));
        String rightSha = Digests.sha256(canonical(right));
        return new RewriteGuard(MaintenanceDynamicPrearmBridge.rawSha(baseline),
            MaintenanceDynamicPrearmBridge.rawSha(candidate), leftSha, rightSha, left.size(),
            leftSha.equals(rightSha)
                ? "REFERENCE_SITES_PRESERVED_ONLY"
                : "REFERENCE_ACCESS_ORDER_OR_TARGET_CHANGED_REJECT_CANDIDATE");
    }

    private static Path path(String id) {
        return Path.of("generated", "maintenance", "verification", id + ".references.txt");
    }

    private static String id(Scope s, Witness w) {
        return Digests.sha256("AO_REFERENCE_FOOTPRINT_V1|" + s.pack() + "|" + s.world() + "|"
            + w.certificateSha256());
    }

    public static String retain(Store store, Scope scope, Witness witness) throws IOException {
        if (store == null || scope == null || witness == null) {
            throw new IllegalArgumentException("Missing reference witness");
        }
        String id = id(scope, witness);
        String text = "AO_REFERENCE_FOOTPRINT_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
            + "\nowner=" + witness.owner() + "\nimage_sha256=" + witness.imageSha256()
            + "\nfootprint_sha256=" + witness.footprintSha256()
            + "\nfield_reads=" + witness.fieldReads() + "\narray_reads=" + witness.arrayReads()
            + "\nreference_returns=" + witness.referenceEscapes()
            + "\nmonitor_operations=" + witness.monitorOperations()
            + "\nreference_sites=" + witness.referenceSites()
            + "\ncertificate_sha256=" + witness.certificateSha256()
            + "\nauthority=NONE_RESEARCH_ONLY\nnext=ALIAS_OWNERSHIP_AND_MEMORY_MODEL_ORACLE\n";
        if (store.exists(path(id))) {
            if (!text.equals(store.read(path(id)))) throw new IOException("Reference footprint receipt drift");
        } else store.text(path(id), text);
        return id;
    }

    public static String reopen(Store store, Scope scope, byte[] image,
        MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
        Witness witness = verify(image, study);
        String id = id(scope, witness);
        if (!store.exists(path(id))) throw new IOException("Missing scoped reference receipt");
        if (!id.equals(retain(store, scope, witness))) throw new IOException("Reference receipt changed");
        return id;
    }
}
