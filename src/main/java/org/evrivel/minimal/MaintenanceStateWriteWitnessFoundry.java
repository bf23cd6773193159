/*
 * Collects every field store (PUTFIELD, PUTSTATIC) and array store in a class's methods and uses
 * that inventory two ways. verify checks that an analyzer Study for the same image hash and class
 * claims exactly the same multiset of writes. It then returns a Witness of counts and hashes,
 * which retain stores as text and reopen recomputes and compares. verifyCandidateWriteSites
 * compares the inventories of a baseline and a rewritten class, first ignoring order and then per
 * method in instruction order. Failures throw, except the guard's verdict, which comes back as a
 * status.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Certifies every field and array write discovered in a class's ASM tree. */
public final class MaintenanceStateWriteWitnessFoundry {
    private MaintenanceStateWriteWitnessFoundry() {
    }

    /**
     * One write site. For array stores the opcode is the decimal opcode number, and owner, member
     * and target descriptor are empty strings because those instructions carry no operand.
     */
    public record Write(String method, String descriptor, String opcode, String owner, String member,
                        String targetDescriptor) {
    }

    public record Witness(String imageSha256, String owner, String inventorySha256, int fieldWrites,
                          int arrayWrites, int touchedMethods, String certificateSha256) {
        public int totalWrites() {
            return fieldWrites + arrayWrites;
        }
    }

    /**
     * IASTORE through SASTORE are contiguous and cover the eight typed array stores.
     */
    private static boolean isArrayWrite(int opcode) {
        return opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE;
    }

    /**
     * Debug info and frames are skipped because they hold no write instructions.
     */
    private static List<Write> independentlyObserve(byte[] image) {
        var tree = new ClassNode();
        new ClassReader(image).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return observe(tree);
    }

    static List<Write> observe(ClassNode tree) {
        var writes = new ArrayList<Write>();
        for (MethodNode method : tree.methods) {
            // Labels, line numbers and frames report opcode -1, so they fall through both tests.
            for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                int op = insn.getOpcode();
                if (insn instanceof FieldInsnNode field && (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC))
                    writes.add(new Write(method.name, method.desc, op == Opcodes.PUTFIELD ? "PUTFIELD"
                            : "PUTSTATIC", field.owner, field.name, field.desc));
                else if (isArrayWrite(op)) writes.add(new Write(method.name, method.desc,
                        Integer.toString(op), "", "", ""));
            }
        }
        return List.copyOf(writes);
    }

    /**
     * Only the two unverified-write evidence kinds are kept. The analyzer's opcode text must use
     * observe's spelling, PUTFIELD or the decimal number, or the inventories never agree.
     */
    private static List<Write> analyzerClaims(MaintenanceMethodEffectAnalyzer.Study study) {
        var writes = new ArrayList<Write>();
        for (var evidence : study.deferredEvidence()) {
            if (!"FIELD_WRITE_UNVERIFIED".equals(evidence.kind())
                    && !"ARRAY_WRITE_UNVERIFIED".equals(evidence.kind())) continue;
            writes.add(new Write(evidence.methodName(), evidence.methodDescriptor(), evidence.opcode(),
                    evidence.targetOwner(), evidence.targetMember(), evidence.targetDescriptor()));
        }
        return List.copyOf(writes);
    }

    /**
     * Length prefixes keep concatenation unambiguous: method a with descriptor bc gives 1:a2:bc,
     * while ab with c gives 2:ab1:c.
     */
    private static String encode(String value) { return value.length() + ":" + value; }

    /**
     * Sorting makes the result independent of method and instruction order, while duplicates still
     * count, so two identical PUTFIELDs differ from one.
     */
    private static String canonical(List<Write> writes) {
        var lines = new ArrayList<String>();
        for (var write : writes) lines.add(encode(write.method()) + encode(write.descriptor())
                + encode(write.opcode()) + encode(write.owner()) + encode(write.member())
                + encode(write.targetDescriptor()));
        lines.sort(String::compareTo);
        var result = new StringBuilder();
        for (String line : lines) result.append(encode(line));
        return result.toString();
    }

    /**
     * Images outside 8 bytes to 8 MiB are rejected before parsing.
     */
    public static Witness verify(byte[] image, MaintenanceMethodEffectAnalyzer.Study study) {
        if (image == null || study == null || image.length < 8 || image.length > 8_388_608)
            throw new IllegalArgumentException("Invalid write-inventory image");
        var tree = new ClassNode();
        new ClassReader(image).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return verifyFromTree(image, study, tree);
    }

    static Witness verifyFromTree(byte[] image, MaintenanceMethodEffectAnalyzer.Study study, ClassNode tree) {
        if (image == null || study == null || image.length < 8 || image.length > 8_388_608 || tree == null)
            throw new IllegalArgumentException("Invalid shared write-inventory image");
        String hash = MaintenanceDynamicPrearmBridge.rawSha(image);
        // The study must describe these exact bytes and this class, so a study of another build
        // cannot vouch for this image.
        if (!hash.equals(study.imageSha256()) || !tree.name.equals(study.owner()))
            throw new IllegalArgumentException("Write-inventory origin mismatch");
        List<Write> independent = observe(tree), claimed = analyzerClaims(study);
        if (!canonical(independent).equals(canonical(claimed)))
            throw new IllegalArgumentException("State-write inventory disagrees with independent ASM tree");
        // Any write not spelled PUTFIELD or PUTSTATIC counts as an array write. Methods are keyed
        // by name, NUL and descriptor, so overloads count separately.
        int fields = 0, arrays = 0; HashSet<String> methods = new HashSet<>();
        for (var write : independent) {
            if ("PUTFIELD".equals(write.opcode()) || "PUTSTATIC".equals(write.opcode())) fields++; else arrays++;
            methods.add(write.method() + "\0" + write.descriptor());
        }
        // The certificate binds image hash, owner and inventory hash; the counts are not part of
        // it.
        var factsHash = Digests.sha256(canonical(independent));
        return new Witness(hash, study.owner(), factsHash, fields, arrays, methods.size(),
                Digests.sha256("AO_WRITE_WITNESS_V1|" + hash + "|" + study.owner() + "|" + factsHash));
    }

    /**
     * Writes are grouped by encoded method name and descriptor in sorted order, but within a
     * method they keep instruction order. Swapping two PUTFIELDs in one method changes this string
     * but not canonical, and reordering methods changes neither.
     */
    private static String orderedCanonical(List<Write> writes) {
        var grouped = new TreeMap<String, List<String>>();
        for (var write : writes) grouped.computeIfAbsent(encode(write.method()) + encode(write.descriptor()),
                ignored -> new ArrayList<>()).add(encode(write.opcode()) + encode(write.owner())
                + encode(write.member()) + encode(write.targetDescriptor()));
        var result = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            result.append(encode(entry.getKey()));
            for (String write : entry.getValue()) result.append(encode(write));
        }
        return result.toString();
    }

    /**
     * sitesSha256 is the baseline's unordered inventory hash and writeSites the baseline count;
     * status carries the verdict.
     */
    public record RewriteGuard(String baselineSha256, String candidateSha256, String sitesSha256,
                               String orderedSitesSha256, String candidateOrderedSitesSha256,
                               int writeSites, String status) {
    }

    /**
     * Both images must be the same class. An unordered difference is reported first, and order
     * within each method is compared only when the multisets match.
     */
    public static RewriteGuard verifyCandidateWriteSites(byte[] baseline, byte[] candidate) {
        if (baseline == null || candidate == null || baseline.length < 8 || candidate.length < 8
                || baseline.length > 8_388_608 || candidate.length > 8_388_608)
            throw new IllegalArgumentException("Invalid candidate image for write guard");
        var original = new ClassReader(baseline); var proposed = new ClassReader(candidate);
        if (!original.getClassName().equals(proposed.getClassName()))
            throw new IllegalArgumentException("Write guard cannot compare different classes");
        List<Write> baselineWrites = independentlyObserve(baseline), candidateWrites = independentlyObserve(candidate);
        String before = Digests.sha256(canonical(baselineWrites)), after = Digests.sha256(canonical(candidateWrites));
        String orderedBefore = Digests.sha256(orderedCanonical(baselineWrites));
        String orderedAfter = Digests.sha256(orderedCanonical(candidateWrites));
        String status = !before.equals(after) ? "WRITE_SITES_CHANGED_REJECT_CANDIDATE"
                : !orderedBefore.equals(orderedAfter) ? "WRITE_ORDER_CHANGED_REJECT_CANDIDATE"
                : "WRITE_SITES_PRESERVED_ONLY";
        return new RewriteGuard(MaintenanceDynamicPrearmBridge.rawSha(baseline),
                MaintenanceDynamicPrearmBridge.rawSha(candidate), before, orderedBefore,
                orderedAfter, baselineWrites.size(), status);
    }

    /**
     * The identifier depends on scope and certificate, so the same witness under another pack or
     * world is stored separately.
     */
    private static String identifier(Scope scope, Witness witness) {
        return Digests.sha256("AO_WRITE_WITNESS_V1|" + scope.pack() + "|" + scope.world() + "|" + witness.certificateSha256());
    }
    private static Path path(String id) { return Path.of("generated", "maintenance", "verification", id + ".writes.txt"); }

    /**
     * An existing record must match exactly; otherwise it is written. Repeated calls with the same
     * witness return the same identifier.
     */
    public static String retain(Store store, Scope scope, Witness witness) throws IOException {
        if (store == null || scope == null || witness == null) throw new IllegalArgumentException("Missing witness");
        var retained = identifier(scope, witness);
        var content = "AO_WRITE_WITNESS_V1\npack="+scope.pack()+"\nworld="+scope.world()+"\n"
                +"owner="+witness.owner()+"\nimage_sha256="+witness.imageSha256()+"\n"
                +"inventory_sha256="+witness.inventorySha256()+"\nfield_writes="+witness.fieldWrites()+"\n"
                +"array_writes="+witness.arrayWrites()+"\ntouched_methods="+witness.touchedMethods()+"\n"
                +"certificate_sha256="+witness.certificateSha256()+"\n"
                +"authority=NONE_RESEARCH_ONLY\nnext=ALIAS_OWNERSHIP_TRANSACTION_AND_ROLLBACK_ORACLE\n";
        if (store.exists(path(retained))) {
            if (!content.equals(store.read(path(retained)))) throw new IOException("State-write witness drift");
        } else store.text(path(retained), content);
        return retained;
    }

    /**
     * The witness is recomputed from image and study, so this throws if either changed, and the
     * record must already exist. Going through retain then compares the stored text rather than
     * writing it.
     */
    public static String reopen(Store store, Scope scope, byte[] image,
                                MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
        var witness = verify(image, study);
        var retained = identifier(scope, witness);
        if (!store.exists(path(retained))) throw new IOException("State-write witness not retained");
        if (!retained.equals(retain(store, scope, witness))) throw new IOException("State-write witness changed");
        return retained;
    }
}
