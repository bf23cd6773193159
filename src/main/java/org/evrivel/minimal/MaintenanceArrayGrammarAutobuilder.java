/*
 * Folds chains of integer constant arithmetic inside one method of a class file, then lets the
 * rewritten bytes through only after write-site, reference-site and alias-origin checks and a JVM
 * shadow comparison. synthesize parses the class with ASM and rewrites the single method matching
 * the name and descriptor until no pattern matches. It labels each kind of fold in a grammar
 * string and reports the first failing check as the Candidate status. retainAndVerify stores the
 * class and a text receipt under a hashed id, reruns synthesize to confirm identical output, and
 * replays against fresh probes. On a distinct matching trace it stores a review receipt and
 * teaches MaintenanceArrayGrammarKnowledge; any stored file whose content differs raises
 * IOException.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MaintenanceArrayGrammarAutobuilder {
  private MaintenanceArrayGrammarAutobuilder() {}

  /**
   * Outcome of one synthesize run; compared and baselineTrace are filled only once the shadow
   * comparison returns, and candidateSha256 and bytecode only on the verified status.
   */
  public record Candidate(
      String status,
      String originalSha256,
      String candidateSha256,
      int foldedSites,
      String learnedGrammar,
      int compared,
      String baselineTrace,
      byte[] bytecode) {
    /**
     * Copies the array on the way in, and the accessor below copies it on the way out, so a
     * caller's array reference cannot change the record's bytes.
     */
    public Candidate {
      bytecode = bytecode == null ? null : bytecode.clone();
    }

    public byte[] bytecode() {
      return bytecode == null ? null : bytecode.clone();
    }
  }

  /**
   * Result of retainAndVerify; id is set once the candidate has been stored, while reviewId and
   * candidate are set only after the fresh replay matches.
   */
  public record Verified(String status, String id, String reviewId, byte[] candidate) {
    public Verified {
      candidate = candidate == null ? null : candidate.clone();
    }

    public byte[] candidate() {
      return candidate == null ? null : candidate.clone();
    }
  }

  private static String sha(byte[] bytes) {
    return MaintenanceDynamicPrearmBridge.rawSha(bytes);
  }

  /**
   * Relative location for a stored artifact; the id names the file and the suffix tells the class
   * bytes, the grammar receipt and the fresh review apart.
   */
  private static Path path(String id, String suffix) {
    return Path.of(
        "generated", "maintenance", "array-alias-grammar", id + suffix);
  }

  /**
   * Returns the int pushed by an ICONST, BIPUSH, SIPUSH or integer LDC instruction, or null for
   * anything else, including null. ICONST_M1 through ICONST_5 have consecutive opcodes starting at
   * 2, so opcode - 3 maps ICONST_M1 to -1 and ICONST_5 to 5.
   */
  private static Integer constant(AbstractInsnNode insn) {
    if (insn == null) return null;
    int opcode = insn.getOpcode();
    if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) return opcode - 3;
    if (insn instanceof IntInsnNode number && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)) return number.operand;
    if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Integer value) return value;
    return null;
  }

  private static boolean addOrSubtract(int opcode) {
    return opcode == Opcodes.IADD || opcode == Opcodes.ISUB;
  }

  /**
   * Whether applying opcode with this constant as the right operand leaves the other value
   * unchanged: x+0, x-0, x^0, x|0, shifts by 0, x*1, x/1 and x&-1.
   */
  private static boolean neutralInt(int opcode, int constant) {
    return switch (opcode) {
      case Opcodes.IADD, Opcodes.ISUB,
          Opcodes.IXOR, Opcodes.IOR, Opcodes.ISHL,
          Opcodes.ISHR, Opcodes.IUSHR -> constant == 0;
      case Opcodes.IMUL, Opcodes.IDIV -> constant == 1;
      case Opcodes.IAND -> constant == -1;
      default -> false;
    };
  }

  /**
   * Operations where (x op a) op b equals x op (a op b) for ints, so two constant operands can be
   * merged with combine.
   */
  private static boolean associativeInt(int opcode) {
    return opcode == Opcodes.IADD
        || opcode == Opcodes.IMUL
        || opcode == Opcodes.IXOR
        || opcode == Opcodes.IOR
        || opcode == Opcodes.IAND;
  }

  /**
   * Called only for opcodes accepted by associativeInt; Java int arithmetic wraps on overflow
   * exactly as the JVM instructions do, so the merged constant gives the same result.
   */
  private static int combine(int opcode, int left, int right) {
    return switch (opcode) {
      case Opcodes.IADD -> left + right;
      case Opcodes.IMUL -> left * right;
      case Opcodes.IXOR -> left ^ right;
      case Opcodes.IOR -> left | right;
      case Opcodes.IAND -> left & right;
      default -> throw new IllegalArgumentException("Not associative int arithmetic");
    };
  }

  /**
   * Picks the shortest push, mirroring constant: -1..5 as ICONST (3 gives opcode 2 + 1 + 3,
   * ICONST_3), then BIPUSH, SIPUSH, and LDC for wider values.
   */
  private static AbstractInsnNode push(int value) {
    if (value >= -1 && value <= 5) return new InsnNode(Opcodes.ICONST_M1 + 1 + value);
    if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
      return new IntInsnNode(Opcodes.BIPUSH, value);
    if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
      return new IntInsnNode(Opcodes.SIPUSH, value);
    return new LdcInsnNode(value);
  }

  public static Candidate synthesize(
      byte[] original,
      String method,
      String descriptor,
      List<MaintenanceArrayAliasTransactionFoundry.Probe> probes) {
    // Probes must be non-empty and the descriptor one the foundry supports; the class must then
    // declare exactly one method with this name and descriptor.
    if (original == null
        || method == null
        || descriptor == null
        || probes == null
        || probes.isEmpty()
        || !MaintenanceArrayAliasTransactionFoundry.supportsAbi(descriptor))
      throw new IllegalArgumentException("Missing observed array-state contract");
    var originalHash = sha(original);
    var node = new ClassNode(Opcodes.ASM9);
    new ClassReader(original).accept(node, 0);
    var methods =
        node.methods.stream()
            .filter(m -> m.name.equals(method) && m.desc.equals(descriptor))
            .toList();
    if (methods.size() != 1) throw new IllegalArgumentException("Exact observed method drift");
    var selected = methods.get(0);
    // Counts folds per key: opcodes or first*1000+last for mixed add/sub, -1000 - opcode for a
    // dropped neutral pair, and -2000 - opcode for a four-node run that cancelled out.
    var discovered = new LinkedHashMap<Integer, Integer>();
    var folded = 0;
    var changed = true;
    // Repeats full passes until one changes nothing, so a fold that exposes a new pattern is
    // caught later: x+1+2+3 becomes x+3+3 on one pass and x+6 on the next.
    while (changed) {
      changed = false;
      var pos = selected.instructions.getFirst();
      // Looks at four consecutive nodes: constant, operator, constant, operator. Labels, line
      // numbers and frames are nodes too but are neither constants nor InsnNodes, so a window
      // spanning one never matches.
      while (pos != null) {
        var op1 = pos.getNext();
        var second = op1 == null ? null : op1.getNext();
        var op2 = second == null ? null : second.getNext();
        var leftValue = constant(pos);
        var rightValue = constant(second);
        var first = op1 == null ? -1 : op1.getOpcode();
        var last = op2 == null ? -1 : op2.getOpcode();
        // additive accepts any mix of IADD and ISUB; identical needs the same associative opcode
        // twice.
        var additive = addOrSubtract(first) && addOrSubtract(last);
        var identical = first == last && associativeInt(first);
        if (leftValue != null
            && rightValue != null
            && op1 instanceof InsnNode
            && op2 instanceof InsnNode
            && (additive || identical)) {
          // Fold "c1 op c2 op" into one constant operation, or drop it when the result is neutral.
          var emitted = additive ? Opcodes.IADD : first;
          // For add/sub each constant takes the sign of its own operator, so x - 5 + 3 gives -5 +
          // 3 = -2, emitted as x + (-2); otherwise the two constants are combined with the shared
          // operator.
          var merged =
              additive
                  ? (first == Opcodes.ISUB ? -leftValue : leftValue)
                      + (last == Opcodes.ISUB ? -rightValue : rightValue)
                  : combine(first, leftValue, rightValue);
          var after = op2.getNext();
          // Grammar key: IADD then ISUB gives 96*1000 + 100 = 96100, while a repeated opcode keys
          // as itself.
          var code = additive && first != last ? first * 1000 + last : first;
          // A neutral result such as x + 5 - 5 (merged 0) removes all four nodes and records a
          // cancelled key in addition to the pattern key below.
          if (neutralInt(emitted, merged)) {
            selected.instructions.remove(pos);
            selected.instructions.remove(op1);
            selected.instructions.remove(second);
            selected.instructions.remove(op2);
            discovered.merge(-2000 - emitted, 1, Integer::sum);
          } else {
            // Inserts the new push before pos, turns op1 into the emitted operator, then removes
            // the old constants and op2, leaving push(merged) followed by emitted.
            selected.instructions.insertBefore(pos, push(merged));
            selected.instructions.set(op1, new InsnNode(emitted));
            selected.instructions.remove(pos);
            selected.instructions.remove(second);
            selected.instructions.remove(op2);
          }
          discovered.merge(code, 1, Integer::sum);
          folded++;
          changed = true;
          // Resumes after the rewritten run; the new pair is looked at again only on the next
          // pass.
          pos = after;
          continue;
        }
        // A single constant followed by an operator it leaves neutral, such as iconst_0 iadd or
        // iconst_1 imul, is removed as a pair.
        if (leftValue != null && op1 instanceof InsnNode && neutralInt(first, leftValue)) {
          var after = op1.getNext();
          selected.instructions.remove(pos);
          selected.instructions.remove(op1);
          discovered.merge(-1000 - first, 1, Integer::sum);
          folded++;
          changed = true;
          pos = after;
          continue;
        }
        pos = pos.getNext();
      }
    }
    // folded counts both rewrite kinds; with none there is nothing to verify.
    if (folded == 0)
      return new Candidate(
          "ARRAY_GRAMMAR_NO_DISCOVERABLE_REWRITE", originalHash, null, 0, "NONE", 0, null, null);
    // Sorted by key, so cancelled entries come first, then neutral ones, then keys below 1000,
    // then mixed add/sub codes, each with its site count, e.g. ASSOCIATIVE_INT_OPCODE_96_SITES_2,
    // joined by semicolons.
    var grammar =
        discovered.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(
                e ->
                    (e.getKey() <= -2000
                                    ? "OBSERVED_CANCELLED_ROUNDTRIP_OPCODE_" + (-2000 - e.getKey())
                                    : e.getKey() < 0
                                        ? "OBSERVED_NEUTRAL_INT_OPCODE_" + (-1000 - e.getKey())
                                        : e.getKey() >= 1000
                                            ? "OBSERVED_ADD_SUB_SEQUENCE_" + e.getKey()
                                            : "ASSOCIATIVE_INT_OPCODE_" + e.getKey())
                        + "_SITES_"
                        + e.getValue())
            .reduce((left, right) -> left + ";" + right)
            .orElse("NONE");
    // COMPUTE_MAXS recomputes max stack and locals after the removals; the output can still equal
    // the input bytes, which gets its own status.
    var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    node.accept(writer);
    var proposed = writer.toByteArray();
    if (Arrays.equals(original, proposed))
      return new Candidate(
          "ARRAY_GRAMMAR_NO_MATERIAL_CHANGE",
          originalHash,
          null,
          folded,
          grammar,
          0,
          null,
          null);
    // Each guard compares original and proposed bytes and must return its exact preserved status;
    // anything else rejects the candidate with that guard's name and no bytes.
    var writes =
        MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(original, proposed);
    if (!"WRITE_SITES_PRESERVED_ONLY".equals(writes.status()))
      return new Candidate(
          "ARRAY_GRAMMAR_WRITE_GUARD_UNVERIFIED",
          originalHash,
          null,
          folded,
          grammar,
          0,
          null,
          null);
    var refs =
        MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(original, proposed);
    if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(refs.status()))
      return new Candidate(
          "ARRAY_GRAMMAR_REFERENCE_GUARD_UNVERIFIED",
          originalHash,
          null,
          folded,
          grammar,
          0,
          null,
          null);
    var origins =
        MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(original, proposed);
    if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(origins.status()))
      return new Candidate(
          "ARRAY_GRAMMAR_ALIAS_GUARD_UNVERIFIED",
          originalHash,
          null,
          folded,
          grammar,
          0,
          null,
          null);
    MaintenanceArrayAliasTransactionFoundry.Comparison comparison;
    // An IllegalArgumentException or LinkageError from the comparison is reported as unsupported
    // effects instead of propagating to the caller.
    try {
      comparison =
          MaintenanceArrayAliasTransactionFoundry.compare(
              original, proposed, method, descriptor, probes);
    } catch (IllegalArgumentException | LinkageError unsupported) {
      return new Candidate(
          "ARRAY_GRAMMAR_ORACLE_UNSUPPORTED_EFFECTS",
          originalHash,
          null,
          folded,
          grammar,
          0,
          null,
          null);
    }
    // A non-matching comparison keeps its status as a suffix plus its sample count and trace hash,
    // but still returns no bytes.
    if (!"ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY".equals(comparison.status()))
      return new Candidate(
          "ARRAY_GRAMMAR_" + comparison.status(),
          originalHash,
          null,
          folded,
          grammar,
          comparison.compared(),
          comparison.traceSha256(),
          null);
    // Only this path returns the candidate hash and bytecode.
    return new Candidate(
        "ARRAY_GRAMMAR_JVM_SHADOW_VERIFIED_NO_LIVE_AUTHORITY",
        originalHash,
        sha(proposed),
        folded,
        grammar,
        comparison.compared(),
        comparison.traceSha256(),
        proposed);
  }

  /**
   * Line-per-field contract stored beside the class; it also holds folded_sites and compared,
   * which the id omits, so the rerun in retainAndVerify checks those too.
   */
  private static String receipt(
      Scope scope, Candidate plan, String method, String descriptor) {
    return "AO_ARRAY_GENERATED_GRAMMAR_V2\n"
        + "pack="
        + scope.pack()
        + "\n"
        + "world="
        + scope.world()
        + "\n"
        + "method="
        + method
        + "\n"
        + "descriptor="
        + descriptor
        + "\n"
        + "source_sha256="
        + plan.originalSha256()
        + "\n"
        + "candidate_sha256="
        + plan.candidateSha256()
        + "\n"
        + "grammar="
        + plan.learnedGrammar()
        + "\n"
        + "folded_sites="
        + plan.foldedSites()
        + "\n"
        + "compared="
        + plan.compared()
        + "\n"
        + "baseline_trace="
        + plan.baselineTrace()
        + "\n"
        + "authority=NONE_LAB_ONLY_NOT_INSTALLABLE\n"
        + "next=NEEDS_WORLD_TRANSACTION_AND_CAUSAL_TRIAL\n";
  }

  /**
   * Content address for the candidate: SHA-256 over the pipe-joined scope, method, hashes, grammar
   * and trace, so any change to the rewritten bytes yields a different id.
   */
  private static String id(
      Scope scope, Candidate plan, String method, String descriptor) {
    return Digests.sha256(
        "AO_ARRAY_GENERATED_GRAMMAR_V2|"
            + scope.pack()
            + "|"
            + scope.world()
            + "|"
            + method
            + "|"
            + descriptor
            + "|"
            + plan.originalSha256()
            + "|"
            + plan.candidateSha256()
            + "|"
            + plan.learnedGrammar()
            + "|"
            + plan.baselineTrace());
  }

  public static Verified retainAndVerify(
      Store store,
      Scope scope,
      byte[] original,
      String method,
      String descriptor)
      throws IOException {
    // method and descriptor are not checked here; synthesize throws IllegalArgumentException when
    // either is null.
    if (store == null || scope == null || original == null)
      throw new IllegalArgumentException("Missing host scope");
    var first =
        synthesize(
            original,
            method,
            descriptor,
            MaintenanceArrayAliasTransactionFoundry.probesFor(descriptor));
    // Any status other than verified returns that status with no id, so nothing is written.
    if (!"ARRAY_GRAMMAR_JVM_SHADOW_VERIFIED_NO_LIVE_AUTHORITY".equals(first.status())
        || first.bytecode() == null
        || first.foldedSites() <= 0)
      return new Verified(first.status(), null, null, null);
    var id = id(scope, first, method, descriptor);
    var contract = receipt(scope, first, method, descriptor);
    var clazz = path(id, ".class");
    var receipt = path(id, ".grammar.txt");
    // Write-once: an existing class file must match byte for byte, otherwise this throws
    // IOException instead of overwriting; the receipt below follows the same rule.
    if (store.exists(clazz)) {
      if (!Arrays.equals(store.readBytes(clazz), first.bytecode()))
        throw new IOException("Generated grammar candidate changed after publication");
    } else store.write(clazz, first.bytecode());
    if (store.exists(receipt)) {
      if (!contract.equals(store.read(receipt)))
        throw new IOException("Generated grammar contract drift");
    } else store.text(receipt, contract);
    // Runs synthesize a second time with the same probes; both the receipt text and the stored
    // bytes must match, so a rewrite or trace that differs between runs fails here.
    var regenerated =
        synthesize(
            original,
            method,
            descriptor,
            MaintenanceArrayAliasTransactionFoundry.probesFor(descriptor));
    if (!contract.equals(receipt(scope, regenerated, method, descriptor))
        || !Arrays.equals(store.readBytes(clazz), regenerated.bytecode()))
      throw new IOException("Generated grammar not reproducible from observation");
    // Replays the first candidate on fresh probes; a match whose trace hash equals the baseline
    // counts as pending, since the fresh samples did not yield a distinct trace.
    var fresh =
        MaintenanceArrayAliasTransactionFoundry.compare(
            original,
            first.bytecode(),
            method,
            descriptor,
            MaintenanceArrayAliasTransactionFoundry.freshProbesFor(descriptor));
    if (!"ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY".equals(fresh.status())
        || fresh.traceSha256().equals(first.baselineTrace()))
      return new Verified("ARRAY_GRAMMAR_FRESH_ORACLE_RESEARCH_PENDING", id, null, null);
    // Chains the grammar id with the fresh trace hash, so each distinct fresh trace gets its own
    // review file.
    var reviewId = Digests.sha256("AO_ARRAY_GENERATED_GRAMMAR_FRESH_V2|" + id + "|" + fresh.traceSha256());
    var freshReceipt =
        "AO_ARRAY_GENERATED_GRAMMAR_FRESH_V2\n"
            + "grammar_id="
            + id
            + "\n"
            + "trace_sha256="
            + fresh.traceSha256()
            + "\n"
            + "compared="
            + fresh.compared()
            + "\n"
            + "status=FRESH_JVM_ORACLE_MATCH\n"
            + "authority=NONE_LAB_ONLY_NOT_INSTALLABLE\n";
    var reviewPath = path(reviewId, ".fresh-review.txt");
    if (store.exists(reviewPath)) {
      if (!freshReceipt.equals(store.read(reviewPath)))
        throw new IOException("Fresh grammar review drift");
    } else store.text(reviewPath, freshReceipt);
    // Reached only after the class, receipt and fresh review have each been written or confirmed
    // unchanged.
    MaintenanceArrayGrammarKnowledge.teach(
        store, scope, original, method, descriptor, first);
    return new Verified(
        "ARRAY_GRAMMAR_FRESH_REPLAY_VERIFIED_LAB_ONLY", id, reviewId, first.bytecode());
  }
}
