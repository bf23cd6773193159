/*
 * Checks that a rewrite plan still matches a captured pre-definition class image, then stages the
 * candidate bytecode on disk without loading it; reopen later reads those files back and
 * re-verifies them. stage passes through a series of gates: plan status, receipt hashes, class
 * names, the spongeMixin check, a static method contract, the same method on both sides, and
 * sample equivalence on the holdout set. The first failed gate returns a status-only Stage. On
 * success it writes the candidate class, a contract file and a per-target selection file, keyed by
 * SHA-256 hex. MaintenanceDynamicActivation requires reopen's success status before it switches
 * anything on.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import org.objectweb.asm.ClassReader;

/** Revalidate and stage a next-observed-load implementation without executing it now. */
public final class MaintenanceDynamicPrearmBridge {
  private MaintenanceDynamicPrearmBridge() {}

  /**
   * Outcome of staging; only the success status fills id, target and method, and the spongeMixin
   * refusal fills only target.
   */
  public record Stage(String status, String id, String target, String method) {}

  public static Stage stage(
      Store store,
      Scope scope,
      MaintenanceAsmTransformWorkbench.Plan plan,
      MaintenancePredefinitionWitnessSource.Captured callback,
      List<MaintenanceJvmEquivalenceLab.Witness> holdout)
      throws IOException {
    // Passes no selection, so the method is chosen by discovery alone.
    return stage(store, scope, plan, callback, holdout, null);
  }

  public static Stage stage(
      Store store,
      Scope scope,
      MaintenanceAsmTransformWorkbench.Plan plan,
      MaintenancePredefinitionWitnessSource.Captured callback,
      List<MaintenanceJvmEquivalenceLab.Witness> holdout,
      MaintenancePureMethodContract.Observed selected)
      throws IOException {
    // Null inputs or an empty holdout are caller errors and throw; every later gate reports
    // through the returned status instead.
    if (store == null
        || scope == null
        || plan == null
        || callback == null
        || holdout == null
        || holdout.isEmpty()) {
      throw new IllegalArgumentException(
          "Prearm needs exact scope, verified plan and independent samples");
    }
    if (!"LAB_REWRITE_READY_NOT_INSTALLED".equals(plan.status())) {
      return new Stage("RESEARCH_NEEDS_VERIFIED_ASM_PLAN", null, null, null);
    }
    MaintenancePredefinitionWitnessSource.Receipt receipt = callback.receipt();
    byte[] before = callback.before();
    byte[] after = callback.after();
    // The receipt hashes must match the captured bytes, and the before image must equal the plan's
    // original byte for byte. rawSha throws IllegalArgumentException here on null or oversized
    // images.
    if (!receipt.beforeNodeHash().equals(rawSha(before))
        || !receipt.afterNodeHash().equals(rawSha(after))
        || !Arrays.equals(before, plan.original())) {
      return new Stage("PREDEFINITION_IMAGE_DIFFERENT_REBUILD_CANDIDATE", null, null, null);
    }
    // Both the captured image and the rewritten image must declare the receipt's slash-separated
    // internal class name.
    if (!receipt.target().equals(new ClassReader(before).getClassName())
        || !receipt.target().equals(new ClassReader(plan.rewritten()).getClassName())) {
      return new Stage("PREDEFINITION_TARGET_CHANGED", null, null, null);
    }
    // If either image fails the spongeMixin check, the before image is kept for research and no
    // method is staged.
    if (MaintenanceClassPatchCompatibility.spongeMixin(before)
        || MaintenanceClassPatchCompatibility.spongeMixin(plan.rewritten())) {
      MaintenanceClassPatchCompatibility.retainResearch(
          store,
          scope,
          before,
          receipt.target(),
          "DYNAMIC_FIELD_BACKED_PREARM");
      return new Stage("PREARM_MIXIN_SEMANTICS_NEEDS_NEW_METHOD", null, receipt.target(), null);
    }
    // Discover the pure contract from the before-image, honoring an explicit selection.
    MaintenancePureMethodContract.Observed observed =
        selected == null
            ? MaintenancePureMethodContract.discover(before)
            : MaintenancePureMethodContract.discover(
                before, selected.methodName(), selected.descriptor());
    // Only static methods can be staged.
    if (observed.instanceMethod()) {
      return new Stage("PREARM_NEEDS_RECEIVER_AWARE_RUNTIME_SELECTOR", null, null, null);
    }
    // The rewritten image is searched for the same name and descriptor, and class, method and
    // descriptor must all match.
    MaintenancePureMethodContract.Observed replacement =
        MaintenancePureMethodContract.discover(
            plan.rewritten(), observed.methodName(), observed.descriptor());
    if (!observed.className().equals(replacement.className())
        || !observed.methodName().equals(replacement.methodName())
        || !observed.descriptor().equals(replacement.descriptor())) {
      return new Stage("PREDEFINITION_METHOD_CONTRACT_CHANGED", null, null, null);
    }
    MaintenanceJvmEquivalenceLab.Result comparison =
        MaintenanceJvmEquivalenceLab.compare(
            observed.normalized(), replacement.normalized(), holdout);
    // Any other comparison status is folded into the returned status text.
    if (!"SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(comparison.status())) {
      return new Stage("INDEPENDENT_RECHECK_FAILED_" + comparison.status(), null, null, null);
    }
    String original = rawSha(before);
    String candidate = rawSha(plan.rewritten());
    // The id hashes pack|world|target|method|baseline|candidate, so changing any field gives a
    // different id; reopen recomputes exactly this string.
    String id =
        rawSha(
            (scope.pack()
                    + "|"
                    + scope.world()
                    + "|"
                    + receipt.target()
                    + "|"
                    + observed.methodName()
                    + "|"
                    + original
                    + "|"
                    + candidate)
                .getBytes(StandardCharsets.UTF_8));
    Path base = Path.of("generated", "maintenance", "prearmed", id);
    // Appending to base builds a sibling file name such as prearmed/ID.candidate.class, not a file
    // inside an id directory.
    store.write(Path.of(base + ".candidate.class"), plan.rewritten());
    store.text(
        Path.of(base + ".contract"),
        "AO_DYNAMIC_PREARM_V1\norigin=ao_derived\npack="
            + scope.pack()
            + "\nworld="
            + scope.world()
            + "\ntarget="
            + receipt.target()
            + "\nmethod="
            + observed.methodName()
            + "\ndescriptor="
            + observed.descriptor()
            + "\nbaseline="
            + original
            + "\ncandidate="
            + candidate
            + "\nindependent_witnesses="
            + comparison.compared()
            + "\nauthority=DORMANT_ONLY\nnext=BOOT_EXACT_NODE_MATCH_THEN_FRESH_WORLD_SCOPED_TRIAL_AND_ROLLBACK\n");
    // Selection file keyed by the hash of the target class name.
    String selector = rawSha(receipt.target().getBytes(StandardCharsets.UTF_8));
    // The integrity hash binds id, target, scope and both image hashes, in a different order from
    // the id.
    String selectionHash =
        rawSha(
            (id
                    + "|"
                    + receipt.target()
                    + "|"
                    + scope.pack()
                    + "|"
                    + scope.world()
                    + "|"
                    + original
                    + "|"
                    + candidate)
                .getBytes(StandardCharsets.UTF_8));
    // The file name depends only on the target class, so every plan for that class maps to the
    // same selection path.
    store.text(
        Path.of(
            "generated",
            "maintenance",
            "prearmed",
            "selection-" + selector + ".selection"),
        "AO_DYNAMIC_PREARM_SELECTION_V1\nid="
            + id
            + "\ntarget="
            + receipt.target()
            + "\npack="
            + scope.pack()
            + "\nworld="
            + scope.world()
            + "\nbaseline="
            + original
            + "\ncandidate="
            + candidate
            + "\nintegrity="
            + selectionHash
            + "\nauthority=DORMANT_ONLY_NOT_A_GRANT\n");
    return new Stage("PREARM_STAGED_FOR_NEXT_REAL_PREDEFINITION", id, receipt.target(), observed.methodName());
  }

  /**
   * Result of reopen; only the success status fills target, method, descriptor and candidate hash.
   */
  public record VerifiedStage(
      String status,
      String id,
      String target,
      String method,
      String descriptor,
      String candidateSha256) {}

  /**
   * Does not throw for bad input or bad files: I/O and runtime errors become
   * PREARM_INCOMPLETE_OR_UNSAFE.
   */
  public static VerifiedStage reopen(Store store, Scope scope, String id) {
    // Requiring 64 lowercase hex characters also keeps the id from adding path separators to the
    // file names built from it.
    if (store == null || scope == null || id == null || !id.matches("[0-9a-f]{64}")) {
      return new VerifiedStage("INVALID_PREARM_ID", null, null, null, null, null);
    }
    try {
      Path base = Path.of("generated", "maintenance", "prearmed", id);
      String contract = store.read(Path.of(base + ".contract"));
      // The wrong header, or more than 4096 characters, is rejected before any parsing.
      if (!contract.startsWith("AO_DYNAMIC_PREARM_V1\n") || contract.length() > 4096) {
        return new VerifiedStage("INVALID_PREARM_CONTRACT", id, null, null, null, null);
      }
      HashMap<String, String> values = new HashMap<>();
      // Lines with no '=' or starting with '=' are ignored; a key seen twice rejects the file, so
      // a later line cannot override an earlier value.
      for (String line : contract.split("\n")) {
        int equal = line.indexOf('=');
        if (equal > 0
            && values.putIfAbsent(line.substring(0, equal), line.substring(equal + 1)) != null) {
          return new VerifiedStage("DUPLICATE_PREARM_FIELD", id, null, null, null, null);
        }
      }
      String target = values.get("target");
      String method = values.get("method");
      String baseline = values.get("baseline");
      String candidate = values.get("candidate");
      if (!scope.pack().equals(values.get("pack")) || !scope.world().equals(values.get("world"))) {
        return new VerifiedStage("PREARM_SCOPE_DIFFERENT", id, null, null, null, null);
      }
      if (target == null
          || !target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
          || method == null
          || !method.matches("[A-Za-z_$][A-Za-z0-9_$]*")
          || !("(JJ)J".equals(values.get("descriptor"))
              || "(II)I".equals(values.get("descriptor")))
          || !"DORMANT_ONLY".equals(values.get("authority"))
          || baseline == null
          || !baseline.matches("[0-9a-f]{64}")
          || candidate == null
          || !candidate.matches("[0-9a-f]{64}")) {
        return new VerifiedStage("PREARM_CONTRACT_CHANGED", id, null, null, null, null);
      }
      byte[] image = store.readBytes(Path.of(base + ".candidate.class"));
      // The staged image is checked again, and its hash must equal the recorded candidate hash.
      if (MaintenanceClassPatchCompatibility.spongeMixin(image)) {
        return new VerifiedStage(
            "PREARM_MIXIN_SEMANTICS_NEEDS_NEW_METHOD", id, null, null, null, null);
      }
      if (!candidate.equals(rawSha(image))) {
        return new VerifiedStage("PREARM_IMAGE_TAMPERED", id, null, null, null, null);
      }
      // Recomputing the id from the file's own fields ties its contents to its file name; editing
      // pack, world, target, method or either hash changes the expected id.
      String expected =
          rawSha(
              (scope.pack()
                      + "|"
                      + scope.world()
                      + "|"
                      + target
                      + "|"
                      + method
                      + "|"
                      + baseline
                      + "|"
                      + candidate)
                  .getBytes(StandardCharsets.UTF_8));
      if (!id.equals(expected)) {
        return new VerifiedStage("PREARM_IDENTITY_CHANGED", id, null, null, null, null);
      }
      return new VerifiedStage(
          "CURRENT_SCOPE_PREARM_RECHECKED_NOT_AUTHORIZED",
          id,
          target,
          method,
          values.get("descriptor"),
          candidate);
    } catch (IOException | RuntimeException unsafe) {
      return new VerifiedStage("PREARM_INCOMPLETE_OR_UNSAFE", id, null, null, null, null);
    }
  }

  /**
   * Returns the lowercase hex SHA-256 (64 characters), matching the [0-9a-f]{64} checks. Null
   * input or more than 8 << 20 = 8,388,608 bytes throws. The same function also hashes UTF-8
   * identity strings.
   */
  public static String rawSha(byte[] bytes) {
    if (bytes == null || bytes.length > (8 << 20)) {
      throw new IllegalArgumentException("Invalid bytecode image");
    }
    try {
      return HexFormat.of()
          .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
