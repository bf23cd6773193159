/*
 * Records cases where an example's output disagrees with a current oracle value, as
 * content-addressed text files under a per-pack, per-world folder. Both public retain methods go
 * through retainKind, which builds a canonical body and names the file by the body's digest. It
 * then appends a checksum line and refuses to replace an existing file whose text differs. reopen
 * re-verifies a stored file against its id and the current scope and task. inspect lists the
 * folder, keeps files that pass reopen and parse fully, and returns them as Leads sorted by id.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Durable, advisory disagreement between autobuilder and current reads; never modifies teaching. */
public final class MaintenanceContractConflictKnowledge {
  private static final String VERSION = "AO_ENGINEERING_CONTRACT_CONFLICT_V1";
  /**
   * This path is relative to the store; inspect resolves it against store.root() to list the
   * folder on disk.
   */
  private static final Path ROOT =
      Path.of("generated", "maintenance", "teaching", "contract-conflicts");

  private MaintenanceContractConflictKnowledge() {}

  /** One retained observed disagreement for a context; this is search pressure, not predefinition. */
  public record Lead(
      String id,
      String provider,
      String capability,
      String contextHash,
      List<Long> inputs,
      long taught,
      long oracle,
      String status,
      String evidenceKind) {
    /**
     * List.copyOf makes the inputs unmodifiable and rejects a null list or null elements.
     */
    public Lead {
      inputs = List.copyOf(inputs);
    }
  }

  private static Path folder(Scope scope) {
    return ROOT.resolve(scope.pack()).resolve(scope.world());
  }

  /**
   * For example, {3, -1, 7} becomes "3,-1,7" and an empty array becomes ""; inspect later fails to
   * parse "" and drops such a conflict.
   */
  private static String inputList(long[] values) {
    StringBuilder out = new StringBuilder();
    for (long v : values) {
      if (!out.isEmpty()) out.append(',');
      out.append(v);
    }
    return out.toString();
  }

  private static String canonical(
      Scope scope,
      MaintenanceCapabilityAutobuilder.Task task,
      MaintenanceGeneratedBridgeFoundry.Recipe recipe,
      MaintenanceCapabilityLearner.Example example,
      long oracle,
      String evidenceKind) {
    // Field order and wording are fixed, because the file id is a digest of exactly this text and
    // reopen matches exact substrings of it.
    return VERSION
        + "\npack="
        + scope.pack()
        + "\nworld="
        + scope.world()
        + "\ncontext="
        + task.identity()
        + "\ncallback_sha256="
        + task.sourceHash()
        + "\nprovider="
        + recipe.providerId()
        + "\ncapability="
        + recipe.capability()
        + "\nmethod_hash="
        + Digests.sha256(recipe.lesson().question())
        + "\ninputs="
        + inputList(example.inputs())
        + "\ntaught="
        + example.output()
        + "\noracle="
        + oracle
        + "\nevidence_kind="
        + evidenceKind
        + "\nstatus=CONFLICT_NEEDS_CONTEXT_OR_CONTRACT_RESEARCH\n"
        + "authority=NONE_RESEARCH_ONLY\n"
        + "possible_research=context_partition,oracle_drift,missing_effect_condition\n";
  }

  /** Retains a teaching/current disagreement and returns its identity. */
  public static String retain(
      Store store,
      Scope scope,
      MaintenanceCapabilityAutobuilder.Task task,
      MaintenanceGeneratedBridgeFoundry.Recipe recipe,
      MaintenanceCapabilityLearner.Example example,
      long oracle)
      throws IOException {
    // This repeats retainKind's checks: the input count must match the lesson's, and the output
    // must differ from the oracle.
    if (store == null
        || scope == null
        || task == null
        || recipe == null
        || example == null
        || example.inputs().length != recipe.lesson().inputCount()
        || example.output() == oracle) {
      throw new IllegalArgumentException("Requires a genuine observed current-oracle conflict");
    }
    return retainKind(store, scope, task, recipe, example, oracle, "TEACHING_LABEL_VS_CURRENT_ORACLE");
  }

  /** Retains a witnessed disagreement between a compatible predictor and the current oracle. */
  public static String retainModelDisagreement(
      Store store,
      Scope scope,
      MaintenanceCapabilityAutobuilder.Task task,
      MaintenanceGeneratedBridgeFoundry.Recipe recipe,
      MaintenanceCapabilityLearner.Example modelPrediction,
      long oracle)
      throws IOException {
    // This applies no checks of its own; retainKind rejects agreeing or mis-sized examples here
    // too.
    return retainKind(
        store, scope, task, recipe, modelPrediction, oracle, "MODEL_PREDICTION_VS_CURRENT_ORACLE");
  }

  private static String retainKind(
      Store store,
      Scope scope,
      MaintenanceCapabilityAutobuilder.Task task,
      MaintenanceGeneratedBridgeFoundry.Recipe recipe,
      MaintenanceCapabilityLearner.Example example,
      long oracle,
      String kind)
      throws IOException {
    if (store == null
        || scope == null
        || task == null
        || recipe == null
        || example == null
        || example.inputs().length != recipe.lesson().inputCount()
        || example.output() == oracle) {
      throw new IllegalArgumentException("Requires a witnessed disagreement");
    }
    String body = canonical(scope, task, recipe, example, oracle, kind);
    // The id covers the body without the checksum line, so the same conflict always maps to the
    // same file, and retaining it again is a no-op.
    String id = Digests.sha256(body);
    Path file = folder(scope).resolve(id + ".conflict");
    String complete = body + "checksum=" + id + "\n";
    // An existing file must match byte for byte; on any difference this throws an IOException and
    // leaves the file untouched.
    if (store.exists(file)) {
      if (!complete.equals(store.read(file))) {
        throw new IOException("Contract conflict integrity drift");
      }
    } else {
      store.text(file, complete);
    }
    return id;
  }

  public static boolean reopen(Store store, Scope scope, MaintenanceCapabilityAutobuilder.Task task, String id)
      throws IOException {
    // A malformed id returns false rather than throwing; the hex pattern also keeps the id from
    // containing path separators.
    if (store == null || scope == null || task == null || id == null || !id.matches("[0-9a-f]{64}")) {
      return false;
    }
    Path file = folder(scope).resolve(id + ".conflict");
    if (!store.exists(file)) return false;
    String text = store.read(file);
    String suffix = "checksum=" + id + "\n";
    if (!text.endsWith(suffix)) return false;
    // Recomputing the digest of the text before the checksum line detects any edit to the body.
    String body = text.substring(0, text.length() - suffix.length());
    // These substring checks tie the file to this scope and this task's context and callback hash;
    // provider and capability are not checked here.
    return Digests.sha256(body).equals(id)
        && body.startsWith(VERSION + "\n")
        && body.contains("\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n")
        && body.contains("\ncontext=" + task.identity() + "\ncallback_sha256=" + task.sourceHash() + "\n")
        && body.contains("\nstatus=CONFLICT_NEEDS_CONTEXT_OR_CONTRACT_RESEARCH\n")
        && body.contains("\nauthority=NONE_RESEARCH_ONLY\n");
  }

  /** Current-context, verified retained disagreements in deterministic order. */
  public static List<Lead> inspect(Store store, Scope scope, MaintenanceCapabilityAutobuilder.Task task)
      throws IOException {
    if (store == null || scope == null || task == null) {
      throw new IllegalArgumentException("Missing research context");
    }
    Path folder = store.root().resolve(folder(scope));
    // A missing folder, or one that is a symbolic link, yields an empty list.
    if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)
        || Files.isSymbolicLink(folder)) {
      return List.of();
    }
    List<Lead> leads = new ArrayList<>();
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, "*.conflict")) {
      for (Path path : entries) {
        // Links, non-regular files and files over 4096 bytes are skipped without being read.
        if (Files.isSymbolicLink(path)
            || !Files.isRegularFile(
                path, LinkOption.NOFOLLOW_LINKS)
            || Files.size(path) > 4096) {
          continue;
        }
        String name = path.getFileName().toString();
        if (!name.matches("[0-9a-f]{64}\\.conflict")) continue;
        String id = name.substring(0, 64);
        // reopen reads and verifies the file through the store before it is parsed again below.
        if (!reopen(store, scope, task, id)) continue;
        String text = store.read(folder(scope).resolve(name));
        String provider = null;
        String capability = null;
        String context = null;
        String inputs = null;
        String status = null;
        // This is the default when no evidence_kind line exists; files written by retainKind
        // always contain one.
        String kind = "TEACHING_LABEL_VS_CURRENT_ORACLE";
        Long taught = null;
        Long oracle = null;
        // If a key repeats, its last line wins, and a taught or oracle value that cannot be parsed
        // stays null, which drops the file below.
        for (String line : text.split("\\n")) {
          if (line.startsWith("provider=")) provider = line.substring(9);
          else if (line.startsWith("capability=")) capability = line.substring(11);
          else if (line.startsWith("context=")) context = line.substring(8);
          else if (line.startsWith("inputs=")) inputs = line.substring(7);
          else if (line.startsWith("taught=")) {
            try {
              taught = Long.parseLong(line.substring(7));
            } catch (NumberFormatException ignored) {
            }
          } else if (line.startsWith("oracle=")) {
            try {
              oracle = Long.parseLong(line.substring(7));
            } catch (NumberFormatException ignored) {
            }
          } else if (line.startsWith("status=")) status = line.substring(7);
          else if (line.startsWith("evidence_kind=")) kind = line.substring(14);
        }
        // Provider and capability must be 1 to 80 characters from lowercase letters, digits, '_'
        // and '-'.
        if (!task.identity().equals(context)
            || provider == null
            || capability == null
            || inputs == null
            || taught == null
            || oracle == null
            || status == null
            || !provider.matches("[a-z0-9_-]{1,80}")
            || !capability.matches("[a-z0-9_-]{1,80}")) {
          continue;
        }
        try {
          // Any non-numeric input value, including the empty string from a zero-input example,
          // drops the file.
          List<Long> values =
              Arrays.stream(inputs.split(",")).map(Long::parseLong).toList();
          leads.add(
              new Lead(id, provider, capability, context, values, taught, oracle, status, kind));
        } catch (NumberFormatException ignored) {
          // Fail closed on malformed retained evidence.
        }
      }
    }
    // Directory listing order is unspecified, so sorting by id makes the result deterministic.
    leads.sort(Comparator.comparing(Lead::id));
    return List.copyOf(leads);
  }
}
