/*
 * Derives content-addressed keys from a static method's bytecode and stores sealed text hints
 * under them, each recording which learned grammar came from which source. shape gives an exact
 * key that includes every recorded operand. familyShape collapses int constants, so methods that
 * differ only in literals share a family key. teach writes both hint kinds after checking a
 * verified candidate, import and export move family hints as sealed text, and matchingResearchHint
 * reads hints back. Every hint is paired with an evidence file named by a hash of its content, and
 * a hint is read only when its seal and that evidence both agree.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Portable-safe research belief; never an installed optimization. */
public final class MaintenanceArrayGrammarKnowledge {
    /**
     * Exact-shape format; both headers end in a newline, so the first field starts its own line
     * and valid can tell the two formats apart by prefix.
     */
    private static final String HEADER =
            "AO_ARRAY_GRAMMAR_PORTABLE_HINT_V1\n";
    private static final String FAMILY_HEADER =
            "AO_ARRAY_GRAMMAR_PORTABLE_FAMILY_V2\n";

    private MaintenanceArrayGrammarKnowledge() {}

    /**
     * Both hint kinds share one directory and differ only by file extension, so an exact key and a
     * family key are stored apart.
     */
    private static Path hint(String key) {
        return Path.of("generated", "maintenance", "teaching",
                "array-grammar", key + ".hint");
    }

    private static Path familyHint(String key) {
        return Path.of("generated", "maintenance", "teaching",
                "array-grammar", key + ".family-hint");
    }

    /**
     * Evidence files are named by evidenceId, a hash over the full hint text, so each distinct
     * hint body gets its own record.
     */
    private static Path provenance(String id) {
        return Path.of("generated", "maintenance", "teaching",
                "array-grammar", id + ".evidence");
    }

    /** Stable abstract facts; limited to static methods with a supported ABI. */
    public static String shape(byte[] image, String method, String descriptor) {
        // Any null argument, or a descriptor the alias foundry rejects, yields null rather than an
        // exception; callers treat null as no key.
        if (image == null || method == null || descriptor == null ||
                !MaintenanceArrayAliasTransactionFoundry.supportsAbi(
                        descriptor)) {
            return null;
        }
        try {
            var classNode = new ClassNode(Opcodes.ASM9);
            // Debug info and stack-map frames are skipped, so line numbers, local names and frame
            // layout never change the key.
            new ClassReader(image).accept(classNode, ClassReader.SKIP_DEBUG |
                    ClassReader.SKIP_FRAMES);
            var selected = classNode.methods.stream()
                    .filter(m -> m.name.equals(method) &&
                            m.desc.equals(descriptor))
                    .toList();
            // A key needs exactly one matching method, and it must be static; an instance method
            // or an absent name/descriptor pair gives null.
            if (selected.size() != 1 ||
                    (selected.get(0).access & Opcodes.ACC_STATIC) == 0) {
                return null;
            }
            var facts = new StringBuilder(
                    "AO_ARRAY_GRAMMAR_SHAPE_V1|").append(descriptor);
            for (AbstractInsnNode op : selected.get(0).instructions) {
                // Labels, line numbers and frame nodes report opcode -1 and are dropped. Every
                // other instruction adds its opcode, plus its operand for local-variable,
                // int-operand and LDC instructions: ILOAD 0 then BIPUSH 7 appends |21:0|16:7.
                // Field, method and jump instructions add only the opcode.
                if (op.getOpcode() < 0) continue;
                facts.append('|').append(op.getOpcode());
                if (op instanceof VarInsnNode var) {
                    facts.append(':').append(var.var);
                } else if (op instanceof IntInsnNode num) {
                    facts.append(':').append(num.operand);
                } else if (op instanceof LdcInsnNode ldc) {
                    facts.append(':').append(ldc.cst);
                }
            }
            // Equal keys mean an identical descriptor and an identical recorded opcode/operand
            // sequence.
            return Digests.sha256(facts.toString());
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            // ASM reports malformed or truncated images with these exceptions; such input yields
            // null instead of failing the caller.
            return null;
        }
    }

    /** Scalar-independent v2 shape; preserves the method's abstract skeleton. */
    public static String familyShape(byte[] image, String method,
            String descriptor) {
        // The preconditions and method selection match shape, so null here has the same causes.
        if (image == null || method == null || descriptor == null ||
                !MaintenanceArrayAliasTransactionFoundry.supportsAbi(
                        descriptor)) {
            return null;
        }
        try {
            var classNode = new ClassNode(Opcodes.ASM9);
            new ClassReader(image).accept(classNode, ClassReader.SKIP_DEBUG |
                    ClassReader.SKIP_FRAMES);
            var selected = classNode.methods.stream()
                    .filter(m -> m.name.equals(method) &&
                            m.desc.equals(descriptor))
                    .toList();
            if (selected.size() != 1 ||
                    (selected.get(0).access & Opcodes.ACC_STATIC) == 0) {
                return null;
            }
            var facts = new StringBuilder(
                    "AO_ARRAY_GRAMMAR_FAMILY_V2|").append(descriptor);
            for (AbstractInsnNode op : selected.get(0).instructions) {
                int code = op.getOpcode();
                if (code < 0) continue;
                // Every int push counts: ICONST_M1 to ICONST_5, BIPUSH or SIPUSH, and LDC of an
                // Integer. NEWARRAY is also an IntInsnNode, but the opcode test excludes it, so it
                // keeps its operand. ICONST_2 and BIPUSH 100 both become |INT_LITERAL.
                boolean intLiteral = (code >= Opcodes.ICONST_M1 &&
                        code <= Opcodes.ICONST_5) ||
                        (op instanceof IntInsnNode num &&
                                (code == Opcodes.BIPUSH ||
                                code == Opcodes.SIPUSH)) ||
                        (op instanceof LdcInsnNode ldc &&
                                ldc.cst instanceof Integer);
                if (intLiteral) {
                    // Int constants are abstracted away here; the exact
                    // literal values are only part of the v1 shape.
                    facts.append("|INT_LITERAL");
                    continue;
                }
                // Non-int instructions are recorded exactly as in shape, so long, float, double
                // and string constants still separate families.
                facts.append('|').append(code);
                if (op instanceof VarInsnNode var) {
                    facts.append(':').append(var.var);
                } else if (op instanceof IntInsnNode num) {
                    facts.append(':').append(num.operand);
                } else if (op instanceof LdcInsnNode ldc) {
                    facts.append(':').append(ldc.cst);
                }
            }
            return Digests.sha256(facts.toString());
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            return null;
        }
    }

    /**
     * importPortableResearch rebuilds this exact text to check incoming hints, so any change to
     * field order or wording here changes which imports are accepted.
     */
    private static String familyBody(String key, String source,
            String grammar, String pack, String world) {
        return FAMILY_HEADER + "shape=" + key +
                "\nsource_sha256=" + source +
                "\ngrammar=" + grammar +
                "\nsource_pack=" + pack +
                "\nsource_world=" + world +
                "\nauthority=NONE_RESEARCH_HINT_ONLY\n";
    }

    private static String body(String key, String source, String grammar,
            String pack, String world) {
        return HEADER + "shape=" + key + "\nsource_sha256=" + source +
                "\ngrammar=" + grammar + "\nsource_pack=" + pack +
                "\nsource_world=" + world +
                "\nauthority=NONE_RESEARCH_HINT_ONLY\n";
    }

    /**
     * The appended last line is a digest of everything before it; valid recomputes the digest from
     * that same prefix.
     */
    private static String sealed(String raw) {
        return raw + "integrity_sha256=" +
                Digests.sha256(raw) + "\n";
    }

    private static boolean valid(String content) {
        // Only text that begins with one of the two known headers is considered.
        if (content == null || (!content.startsWith(HEADER) &&
                !content.startsWith(FAMILY_HEADER))) return false;
        // lastIndexOf locates the seal line. Everything before it must hash to the recorded value,
        // and the seal must be the final line including its newline, so an edited field or any
        // trailing text fails.
        var cut = content.lastIndexOf("integrity_sha256=");
        return cut > 0 && content.substring(cut).equals("integrity_sha256=" +
                Digests.sha256(content.substring(0, cut)) + "\n");
    }

    /**
     * The version tag keeps V1 and V2 evidence ids distinct even when the hint text is identical.
     */
    private static String evidenceId(String value, String version) {
        return Digests.sha256(
                "AO_ARRAY_GRAMMAR_PORTABLE_EVIDENCE_" + version + "|" + value);
    }

    /** Create immutable provenance first, then install only a missing hint. */
    private static void persist(Store store, Path index, String value,
            String version) throws IOException {
        // An existing evidence file must hold exactly this text or the call throws; otherwise the
        // evidence is written before the index is touched.
        Path evidence = provenance(evidenceId(value, version));
        if (store.exists(evidence)) {
            if (!value.equals(store.read(evidence))) {
                throw new IOException("Portable grammar evidence drift");
            }
        } else {
            store.text(evidence, value);
        }
        // An existing index is never replaced: a valid one keeps its first lesson and an invalid
        // one is left alone, so only a missing index is written. The evidence above is recorded
        // either way.
        if (store.exists(index)) {
            if (!valid(store.read(index))) return;
        } else {
            store.text(index, value);
        }
    }

    /** Stores research only; a later exact witness flow must still prove it. */
    public static void teach(Store store, Scope scope, byte[] original,
            String method, String descriptor,
            MaintenanceArrayGrammarAutobuilder.Candidate candidate)
            throws IOException {
        // The candidate is accepted only when a shape key exists, bytecode is present, the status
        // is the shadow-verified one, and its original digest equals the digest of these exact
        // bytes; anything else throws.
        String key = shape(original, method, descriptor);
        if (key == null || candidate == null || candidate.bytecode() == null ||
                !"ARRAY_GRAMMAR_JVM_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(
                        candidate.status()) ||
                !MaintenanceDynamicPrearmBridge.rawSha(original).equals(
                        candidate.originalSha256())) {
            throw new IOException("Unverified portable grammar research");
        }
        // The exact hint is stored before the family hint, and each goes through persist, so an
        // earlier hint under the same key is kept.
        persist(store, hint(key), sealed(body(key, candidate.originalSha256(),
                candidate.learnedGrammar(), scope.pack(), scope.world())),
                "V1");
        String family = familyShape(original, method, descriptor);
        if (family != null) {
            persist(store, familyHint(family), sealed(familyBody(family,
                    candidate.originalSha256(), candidate.learnedGrammar(),
                    scope.pack(), scope.world())), "V2");
        }
    }

    public static String exportPortableResearch(Store store, byte[] image,
            String method, String descriptor) throws IOException {
        // Export passes no source digest, so a hint is never suppressed for matching its source. A
        // missing hint gives null; one failing its seal or evidence check throws.
        String key = familyShape(image, method, descriptor);
        return key == null || !store.exists(familyHint(key)) ? null :
                verifiedResearch(store, familyHint(key), key, FAMILY_HEADER,
                        "V2", null);
    }

    public static boolean importPortableResearch(Store store, String value)
            throws IOException {
        // Input is capped at 65536 characters and must be a sealed family hint with the
        // no-authority line, so exact-shape hints cannot be imported.
        if (store == null || value == null || value.length() > 65536 ||
                !valid(value) || !value.startsWith(FAMILY_HEADER) ||
                !value.contains("\nauthority=NONE_RESEARCH_HINT_ONLY\n")) {
            throw new IOException("Portable research is unverified");
        }
        String key = field(value, "shape"), src = field(value,
                "source_sha256"), grammar = field(value, "grammar"),
                pack = field(value, "source_pack"),
                world = field(value, "source_world");
        // Shape, source, pack and world must each be 64 lowercase hex characters. Rebuilding the
        // canonical sealed body from the parsed fields and requiring it to equal the input rejects
        // extra fields, reordered lines and text the parser would skip.
        if (!digest(key) || !digest(src) || !digest(pack) || !digest(world) ||
                grammar == null || grammar.isEmpty() ||
                grammar.indexOf('\r') >= 0 ||
                !sealed(familyBody(key, src, grammar, pack, world))
                .equals(value)) {
            throw new IOException("Portable research fields differ from integrity witness");
        }
        Path index = familyHint(key);
        if (store.exists(index)) {
            // Imported teaching is additive, not authority to overwrite a
            // local same-shape lesson.  Identical bytes are idempotent.
            String previous = store.read(index);
            // A different existing hint makes the import return false without writing; identical
            // text falls through to persist.
            if (!previous.equals(value)) return false;
        }
        // For an identical existing hint nothing new is indexed, but missing evidence is created
        // and drifted evidence throws.
        persist(store, index, value, "V2");
        return true;
    }

    private static boolean digest(String text) {
        // Accepts exactly 64 lowercase hex characters; null fails.
        return text != null && text.matches("[0-9a-f]{64}");
    }

    private static String field(String value, String name) {
        String wanted = name + "=";
        // Finds the first line starting with name=. Because both headers end in a newline, a
        // shape= line right after a header also matches this search.
        int prefixed = value.indexOf("\n" + wanted), start;
        if (prefixed >= 0) {
            start = prefixed + 1;
        } else if (name.equals("shape") &&
                value.startsWith(FAMILY_HEADER + wanted)) {
            start = FAMILY_HEADER.length();
        } else if (name.equals("shape") && value.startsWith(HEADER + wanted)) {
            start = HEADER.length();
        } else {
            return null;
        }
        start += wanted.length();
        int end = value.indexOf('\n', start);
        // When no newline follows, indexOf returns -1, so the value counts as absent.
        return end < start ? null : value.substring(start, end);
    }

    private static String verifiedResearch(Store store, Path index, String key,
            String header, String version, String sourceSha) throws IOException {
        String value = store.read(index);
        // Header, seal, expected shape line and authority line are checked first, then evidence
        // under this version's id; every failure throws instead of returning null.
        if (!value.startsWith(header) || !valid(value) ||
                !value.contains("shape=" + key + "\n") ||
                !value.contains("\nauthority=NONE_RESEARCH_HINT_ONLY\n")) {
            throw new IOException("Portable grammar hint integrity or identity mismatch"); }
        Path evidence = provenance(evidenceId(value, version));
        if (!store.exists(evidence) || !value.equals(store.read(evidence))) {
            throw new IOException("Portable grammar provenance absent or altered"); }
        // A hint learned from the very same source bytes is not offered back
        // as research for that source.
        return sourceSha != null && sourceSha.equals(field(value, "source_sha256"))
                ? null : value;
    }

    /** Returns a verified grammar learned from another source of the same shape. */
    public static String matchingResearchHint(Store store, byte[] observed,
            String method, String descriptor) throws IOException {
        if (observed == null) return null;
        // The observed bytes' digest is used to skip hints that were learned from these same
        // bytes.
        String source = MaintenanceDynamicPrearmBridge.rawSha(observed);
        String key = shape(observed, method, descriptor);
        if (key != null && store.exists(hint(key))) {
            String value = verifiedResearch(store, hint(key), key, HEADER,
                    "V1", source);
            // An exact hint wins when it was learned from other bytes; one from the same source
            // returns null here, and the family hint is tried next.
            if (value != null) return field(value, "grammar");
        }
        String family = familyShape(observed, method, descriptor);
        if (family != null && store.exists(familyHint(family))) {
            String value = verifiedResearch(store, familyHint(family), family,
                    FAMILY_HEADER, "V2", source);
            // A family hint from the same source also gives null, while seal or evidence failures
            // in either lookup throw IOException.
            return value == null ? null : field(value, "grammar");
        }
        return null;
    }
}
