/*
 * Produces, stores and rechecks a lab-only bytecode rewrite of one method in a class. It drops
 * adjacent integer "+ 0", "- 0" and "* 1" pairs and accepts the result only after write-site,
 * reference-site, alias-origin and shadow-probe checks pass. explore builds a Proposal, and retain
 * writes its class bytes and a text contract under an id hashed from scope, method and hashes.
 * recheckWithFreshProbes and reopen rebuild that id and contract from an exact original and
 * compare them with the stored files. Only byte-identical regeneration and matching receipts count
 * as agreement.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Lab-only lifecycle for current-grammar array identity rewrites. */
public final class MaintenanceArrayAliasRewriteWorkbench {
  private MaintenanceArrayAliasRewriteWorkbench() {}

  /**
   * Result of explore, where status names the step that decided it; candidateHash and candidate
   * are set only on the fully verified outcome, and compared and probeTraceHash are set once the
   * shadow comparison has run.
   */
  public record Proposal(
      String status,
      String originalHash,
      String candidateHash,
      int removedIdentityPairs,
      int compared,
      String probeTraceHash,
      byte[] candidate) {
    /**
     * The byte array is copied on the way in, and the accessor copies it on the way out, so no
     * caller can change the bytes a record holds after hashing; null stays null.
     */
    public Proposal {
      candidate = candidate == null ? null : candidate.clone();
    }

    public byte[] candidate() {
      return candidate == null ? null : candidate.clone();
    }
  }

  /**
   * Result of reopen, where id and candidate are filled only when the stored files match a fresh
   * regeneration.
   */
  public record Reopened(
      String status, String id, int compared, byte[] candidate) {
    public Reopened {
      candidate = candidate == null ? null : candidate.clone();
    }

    public byte[] candidate() {
      return candidate == null ? null : candidate.clone();
    }
  }

  /**
   * Result of recheckWithFreshProbes; reviewId names the fresh-review receipt, and candidate is
   * returned only when the fresh probes matched.
   */
  public record FreshReview(
      String status,
      String candidateId,
      String reviewId,
      int compared,
      String freshTraceHash,
      byte[] candidate) {
    public FreshReview {
      candidate = candidate == null ? null : candidate.clone();
    }

    public byte[] candidate() {
      return candidate == null ? null : candidate.clone();
    }
  }

  /**
   * Every content hash in this class goes through this helper, so hashes compared in retain and
   * the recheck paths come from the same function.
   */
  private static String hash(byte[] bytes) {
    return MaintenanceDynamicPrearmBridge.rawSha(bytes);
  }

  /**
   * Returns the shared stem for a candidate; callers append ".class" or ".contract" to its string
   * form to get the two sibling files.
   */
  private static Path base(String id) {
    return Path.of(
        "generated", "maintenance", "array-alias-candidates", id);
  }

  /**
   * The id hashes scope, method, descriptor and the three content hashes, but not compared or
   * removedIdentityPairs, so two plans differing only in those counters share an id and their
   * manifests would then clash in retain.
   */
  private static String id(
      Scope scope,
      Proposal plan,
      String method,
      String descriptor) {
    return Digests.sha256(
        "AO_ARRAY_ALIAS_REWRITE_V6|"
            + scope.pack()
            + "|"
            + scope.world()
            + "|"
            + method
            + "|"
            + descriptor
            + "|"
            + plan.originalHash()
            + "|"
            + plan.candidateHash()
            + "|"
            + plan.probeTraceHash());
  }

  /**
   * Builds the receipt text, one key=value per line, that receiptField later parses back; recheck
   * and reopen regenerate it and require exact string equality with the stored text.
   */
  private static String manifest(
      Scope scope,
      Proposal plan,
      String method,
      String descriptor) {
    return "AO_ARRAY_ALIAS_REWRITE_V6\n"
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
        + plan.originalHash()
        + "\n"
        + "candidate_sha256="
        + plan.candidateHash()
        + "\n"
        + "probe_trace_sha256="
        + plan.probeTraceHash()
        + "\n"
        + "compared="
        + plan.compared()
        + "\n"
        + "removed_identity_pairs="
        + plan.removedIdentityPairs()
        + "\n"
        + "authority=NONE_LAB_ONLY_NOT_INSTALLABLE\n"
        + "next=NEEDS_WORLD_SAFEPOINT_TRANSACTION_AND_CAUSAL_TRIAL\n";
  }

  /**
   * Removes integer identity pairs from the selected method and accepts the
   * result only if every guard and the shadow comparison agree.
   */
  public static Proposal explore(
      byte[] original,
      String method,
      String descriptor,
      List<MaintenanceArrayAliasTransactionFoundry.Probe> probes) {
    // A null method or descriptor does not fail here explicitly, but a null method matches no
    // method below and so ends in the "Array method drift" exception.
    if (!MaintenanceArrayAliasTransactionFoundry.supportsAbi(descriptor)
        || original == null
        || probes == null
        || probes.isEmpty()) {
      throw new IllegalArgumentException(
          "Missing exact array-state observation and probes");
    }
    var origin = hash(original);
    var node = new ClassNode(Opcodes.ASM9);
    new ClassReader(original).accept(node, 0);
    var matches =
        node.methods.stream()
            .filter(m -> m.name.equals(method) && m.desc.equals(descriptor))
            .toList();
    // Exactly one method must match name and descriptor, so a missing method or an ambiguous match
    // rejects the input instead of rewriting an arbitrary one.
    if (matches.size() != 1) {
      throw new IllegalArgumentException("Array method drift");
    }
    var selected = matches.get(0);
    int removed = 0;
    // Drop "+ 0", "- 0" and "* 1" instruction pairs.
    for (AbstractInsnNode insn = selected.instructions.getFirst();
        insn != null; ) {
      var next = insn.getNext();
      // Only two adjacent InsnNode instructions count, so a label, line number or frame node
      // between the constant and the operator leaves the pair in place.
      if (insn instanceof InsnNode
          && next instanceof InsnNode
          && ((insn.getOpcode() == Opcodes.ICONST_0
                  && (next.getOpcode() == Opcodes.IADD
                      || next.getOpcode() == Opcodes.ISUB))
              || (insn.getOpcode() == Opcodes.ICONST_1
                  && next.getOpcode() == Opcodes.IMUL))) {
        // The scan resumes after the removed pair and never steps back, so it is a single pass: in
        // ICONST_0, ICONST_1, IMUL, IADD the "* 1" pair is removed, but the newly adjacent
        // ICONST_0, IADD is not revisited; in ICONST_0, ICONST_0, IADD only the second constant
        // and IADD go.
        var after = next.getNext();
        selected.instructions.remove(insn);
        selected.instructions.remove(next);
        removed++;
        insn = after;
      } else {
        insn = next;
      }
    }
    if (removed == 0) {
      return new Proposal(
          "ARRAY_REWRITE_NO_CURRENT_GRAMMAR_MATCH",
          origin,
          null,
          0,
          0,
          null,
          null);
    }
    // COMPUTE_MAXS makes the writer recompute max stack and locals, since each removed pair
    // changes stack depth.
    var out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    node.accept(out);
    var changed = out.toByteArray();
    // This guards the case where the rewritten bytes are identical to the input even though pairs
    // were counted.
    if (Arrays.equals(original, changed)) {
      return new Proposal(
          "ARRAY_REWRITE_NO_MATERIAL_CHANGE",
          origin,
          null,
          0,
          0,
          null,
          null);
    }
    // The guards run in a fixed order: write sites, reference sites, alias origins, then the
    // shadow comparison. The first failure returns with compared at 0 and no trace, because the
    // probes have not yet run.
    var writes =
        MaintenanceStateWriteWitnessFoundry
            .verifyCandidateWriteSites(original, changed);
    if (!"WRITE_SITES_PRESERVED_ONLY".equals(writes.status())) {
      return new Proposal(
          "ARRAY_REWRITE_WRITE_SITES_CHANGED",
          origin,
          null,
          removed,
          0,
          null,
          null);
    }
    var references =
        MaintenanceReferenceFootprintFoundry
            .verifyCandidateAccessSites(
                original, changed);
    if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(references.status())) {
      return new Proposal(
          "ARRAY_REWRITE_REFERENCE_SITES_CHANGED",
          origin,
          null,
          removed,
          0,
          null,
          null);
    }
    var alias =
        MaintenanceAliasProvenanceFoundry
            .verifyCandidateOrigins(
                original, changed);
    if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY"
        .equals(alias.status())) {
      return new Proposal(
          "ARRAY_REWRITE_ALIAS_PROVENANCE_UNVERIFIED",
          origin,
          null,
          removed,
          0,
          null,
          null);
    }
    var compared =
        MaintenanceArrayAliasTransactionFoundry.compare(
            original, changed, method, descriptor, probes);
    // A failed shadow comparison keeps its own status behind the prefix and still reports its
    // count and trace, but no candidate bytes.
    if (!"ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY".equals(
        compared.status())) {
      return new Proposal(
          "ARRAY_REWRITE_" + compared.status(),
          origin,
          null,
          removed,
          compared.compared(),
          compared.traceSha256(),
          null);
    }
    return new Proposal(
        "ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY",
        origin,
        hash(changed),
        removed,
        compared.compared(),
        compared.traceSha256(),
        changed);
  }

  /**
   * Stores a fully verified plan and returns its id. Rerunning with the same plan finds existing
   * files, checks that they are equal and writes nothing. Any existing file that differs raises
   * IOException. The class file is handled before the contract, so if the first call stopped
   * between the two, a repeat call passes the class check and then writes the missing contract.
   */
  public static String retain(
      Store store,
      Scope scope,
      Proposal plan,
      String method,
      String descriptor)
      throws IOException {
    // The candidate hash is recomputed from the bytes, so a plan whose candidateHash was not
    // derived from its candidate is refused.
    if (store == null
        || scope == null
        || plan == null
        || !"ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY"
            .equals(plan.status())
        || plan.candidate() == null
        || !hash(plan.candidate()).equals(plan.candidateHash())) {
      throw new IllegalArgumentException(
          "Unverified array candidate");
    }
    var id = id(scope, plan, method, descriptor);
    var base = base(id);
    var classPath = Path.of(base + ".class");
    var contractPath = Path.of(base + ".contract");
    var contract = manifest(scope, plan, method, descriptor);
    if (store.exists(classPath)) {
      if (!java.util.Arrays.equals(
          store.readBytes(classPath), plan.candidate())) {
        throw new IOException("Array candidate content drift");
      }
    } else {
      store.write(classPath, plan.candidate());
    }
    if (store.exists(contractPath)) {
      if (!contract.equals(store.read(contractPath))) {
        throw new IOException("Array contract drift");
      }
    } else {
      store.text(contractPath, contract);
    }
    return id;
  }

  /**
   * Returns the value of the single line starting with key and "="; for example key "compared" on
   * a line "compared=12" gives "12". A missing or repeated key throws, and the recheck path
   * catches that as inconclusive. The -1 limit keeps trailing empty pieces, which only adds blank
   * lines that never match.
   */
  private static String receiptField(String contract, String key) {
    var prefix = key + "=";
    String found = null;
    for (var line : contract.split("\n", -1)) {
      if (line.startsWith(prefix)) {
        if (found != null) {
          throw new IllegalArgumentException(
              "Duplicate receipt field");
        }
        found = line.substring(prefix.length());
      }
    }
    if (found == null) {
      throw new IllegalArgumentException(
          "Missing receipt field");
    }
    return found;
  }

  /**
   * Validates a stored candidate against its receipt, regenerates it from the
   * exact original and compares it again on the fresh probes.
   */
  public static FreshReview recheckWithFreshProbes(
      Store store,
      Scope scope,
      byte[] exactOriginal,
      String method,
      String descriptor,
      String candidateId,
      List<MaintenanceArrayAliasTransactionFoundry.Probe> fresh) {
    // The id must be 64 lowercase hex characters, so it cannot add separators or other segments to
    // the candidates path it is joined into.
    if (store == null
        || scope == null
        || exactOriginal == null
        || method == null
        || descriptor == null
        || candidateId == null
        || !candidateId.matches("[0-9a-f]{64}")
        || fresh == null
        || fresh.isEmpty()) {
      return new FreshReview(
          "ARRAY_RECHECK_INCOMPLETE_OR_INVALID_ID",
          null,
          null,
          0,
          null,
          null);
    }
    try {
      var receiptBase = base(candidateId);
      var stored =
          store.readBytes(Path.of(receiptBase + ".class"));
      var text =
          store.read(Path.of(receiptBase + ".contract"));
      // A receipt over 8192 characters or without the expected header line is rejected before any
      // field is parsed.
      if (text.length() > 8192
          || !text.startsWith("AO_ARRAY_ALIAS_REWRITE_V6\n")) {
        return new FreshReview(
            "ARRAY_RECHECK_RECEIPT_SCHEMA_MISMATCH",
            candidateId,
            null,
            0,
            null,
            null);
      }
      var originalTrace =
          receiptField(text, "probe_trace_sha256");
      if (!originalTrace.matches("[0-9a-f]{64}")) {
        throw new IllegalArgumentException(
            "Invalid probe trace");
      }
      // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, so a
      // non-numeric counter lands in the inconclusive catch below, as do counters outside
      // 1..1,000,000 compared or a removed count below 1.
      int historicalCompared =
          Integer.parseInt(receiptField(text, "compared"));
      int removed =
          Integer.parseInt(
              receiptField(text, "removed_identity_pairs"));
      if (historicalCompared <= 0
          || removed <= 0
          || historicalCompared > 1_000_000) {
        throw new IllegalArgumentException(
            "Invalid original receipt counters");
      }
      // The Proposal is rebuilt from the caller's original, the stored bytes and the receipt
      // counters. Recomputing the id and manifest from it must reproduce candidateId and the
      // stored text exactly, which ties the stored class to this original, scope, method and
      // descriptor.
      var storedProposal =
          new Proposal(
              "ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY",
              hash(exactOriginal),
              hash(stored),
              removed,
              historicalCompared,
              originalTrace,
              stored);
      if (!candidateId.equals(
              id(scope, storedProposal, method, descriptor))
          || !text.equals(
              manifest(
                  scope,
                  storedProposal,
                  method,
                  descriptor))) {
        return new FreshReview(
            "ARRAY_RECHECK_SCOPE_OR_CONTENT_DRIFT",
            candidateId,
            null,
            0,
            null,
            null);
      }
      // Regeneration uses the foundry's own probes for the descriptor, not the fresh ones, and
      // must yield byte-identical output with the same removed count. This catches a changed
      // generator or original image separately from the fresh comparison.
      var replay =
          explore(
              exactOriginal,
              method,
              descriptor,
              MaintenanceArrayAliasTransactionFoundry
                  .probesFor(descriptor));
      if (!"ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY"
              .equals(replay.status())
          || !java.util.Arrays.equals(stored, replay.candidate())
          || replay.removedIdentityPairs() != removed) {
        return new FreshReview(
            "ARRAY_RECHECK_GENERATOR_OR_IMAGE_DRIFT",
            candidateId,
            null,
            0,
            null,
            null);
      }
      // The stored bytes are compared against the original on the caller's fresh probes, and the
      // outcome picks the recheck status.
      var comparison =
          MaintenanceArrayAliasTransactionFoundry.compare(
              exactOriginal,
              stored,
              method,
              descriptor,
              fresh);
      var status =
          "ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY"
              .equals(comparison.status())
              ? "ARRAY_CANDIDATE_RECHECKED_FRESH_LAB_ONLY"
              : "ARRAY_RECHECK_" + comparison.status();
      // The review id includes the fresh trace hash and the status, so a different fresh outcome
      // for the same candidate yields a separate receipt file rather than a clash.
      var reviewId =
          Digests.sha256(
              "AO_ARRAY_ALIAS_FRESH_RECHECK_V4|"
                  + candidateId
                  + "|"
                  + scope.pack()
                  + "|"
                  + scope.world()
                  + "|"
                  + comparison.traceSha256()
                  + "|"
                  + status);
      var body =
          "AO_ARRAY_ALIAS_FRESH_RECHECK_V4\n"
              + "pack="
              + scope.pack()
              + "\n"
              + "world="
              + scope.world()
              + "\n"
              + "candidate_id="
              + candidateId
              + "\n"
              + "review_id="
              + reviewId
              + "\n"
              + "trace_sha256="
              + comparison.traceSha256()
              + "\n"
              + "compared="
              + comparison.compared()
              + "\n"
              + "status="
              + status
              + "\n"
              + "authority=NONE_LAB_ONLY_NOT_INSTALLABLE\n";
      var reviewPath =
          Path.of(
              "generated",
              "maintenance",
              "array-alias-candidates",
              reviewId + ".fresh-review.txt");
      // The review receipt is write-once: an existing file must hold exactly this body, otherwise
      // drift is reported and nothing is overwritten.
      if (store.exists(reviewPath)) {
        if (!body.equals(store.read(reviewPath))) {
          return new FreshReview(
              "ARRAY_RECHECK_REVIEW_RECEIPT_DRIFT",
              candidateId,
              null,
              0,
              null,
              null);
        }
      } else {
        store.text(reviewPath, body);
      }
      return new FreshReview(
          status,
          candidateId,
          reviewId,
          comparison.compared(),
          comparison.traceSha256(),
          status.equals(
                  "ARRAY_CANDIDATE_RECHECKED_FRESH_LAB_ONLY")
              ? stored
              : null);
    } catch (
        IOException | IllegalArgumentException | LinkageError failure) {
      return new FreshReview(
          "ARRAY_RECHECK_INCONCLUSIVE_NEEDS_ORACLE",
          candidateId,
          null,
          0,
          null,
          null);
    }
  }

  public static Reopened reopen(
      Store store,
      Scope scope,
      byte[] exactOriginal,
      String method,
      String descriptor,
      List<MaintenanceArrayAliasTransactionFoundry.Probe> fresh) {
    if (store == null
        || scope == null
        || exactOriginal == null
        || fresh == null
        || fresh.isEmpty()) {
      return new Reopened(
          "ARRAY_RECHECK_INCOMPLETE_CONTRACT", null, 0, null);
    }
    try {
      // The plan is regenerated on the fresh probes, and its probe trace hash goes into the id, so
      // the stored files are located only when this run's hashes equal those recorded when the
      // candidate was retained.
      var plan = explore(exactOriginal, method, descriptor, fresh);
      if (!"ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY"
          .equals(plan.status())) {
        return new Reopened(
            "ARRAY_RECHECK_CANDIDATE_NOT_REPRODUCIBLE",
            null,
            0,
            null);
      }
      var id = id(scope, plan, method, descriptor);
      var base = base(id);
      var stored = store.readBytes(Path.of(base + ".class"));
      var contract = store.read(Path.of(base + ".contract"));
      // Both the stored bytes and the stored contract must equal what this run regenerates; the
      // compared count returned below is this run's, not the receipt's.
      if (!java.util.Arrays.equals(stored, plan.candidate())
          || !manifest(scope, plan, method, descriptor)
              .equals(contract)) {
        return new Reopened(
            "ARRAY_RECHECK_SCOPE_OR_CONTENT_DRIFT", id, 0, null);
      }
      return new Reopened(
          "ARRAY_CANDIDATE_REOPENED_LAB_ONLY",
          id,
          plan.compared(),
          stored);
    } catch (
        IOException | IllegalArgumentException | LinkageError failure) {
      return new Reopened(
          "ARRAY_RECHECK_INCONCLUSIVE_NEEDS_ORACLE", null, 0, null);
    }
  }
}
