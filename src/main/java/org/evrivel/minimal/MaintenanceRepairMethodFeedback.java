/*
 * Records outcomes of repair methods as content-addressed observation files and tallies them back
 * into Quality counts. Lessons are keyed by a 24-hex identity under ROOT, and procedures are keyed
 * under ROOT/procedures by a digest of their input, goal and step shape. Writes go through the
 * Store, and an existing file with the same name must hold identical text, so repeating an
 * observation is idempotent. Inspection reads the directory under the store's root directly, and
 * it counts only files whose name, checksum line, digest and fields all validate. Quality.combine
 * merges tallies from several sources.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Append-only context-conditioned feedback for transferable repair procedures. */
public final class MaintenanceRepairMethodFeedback {
  /**
   * Written as the first line of every observation; files that do not start with it are ignored
   * when counting.
   */
  private static final String VERSION = "AO_REPAIR_METHOD_EXECUTION_FEEDBACK_V1";
  private static final Path ROOT =
      Path.of("generated", "maintenance", "teaching", "repair-method-feedback");
  private static final Path PROCEDURES = ROOT.resolve("procedures");
  private final Store store;

  public MaintenanceRepairMethodFeedback(Store store) {
    if (store == null) {
      throw new IllegalArgumentException("Missing evidence store");
    }
    this.store = store;
  }

  public record Quality(
      long successes, long failures, long inconclusive, long slowerBand, long fastestBand) {
    /**
     * Counts use saturating addition. The slower band takes the maximum, and the fastest band
     * takes the minimum while treating 0 as "no data". For example, 0 and 8 give 8, while 4 and 8
     * give 4.
     */
    public Quality combine(Quality other) {
      if (other == null) {
        return this;
      }
      return new Quality(
          MaintenanceEvidenceMath.saturatedAdd(successes, other.successes),
          MaintenanceEvidenceMath.saturatedAdd(failures, other.failures),
          MaintenanceEvidenceMath.saturatedAdd(inconclusive, other.inconclusive),
          Math.max(slowerBand, other.slowerBand),
          fastestBand == 0L
              ? other.fastestBand
              : other.fastestBand == 0L ? fastestBand : Math.min(fastestBand, other.fastestBand));
    }

    /**
     * Scales the estimate by (2 + all outcomes) / (1 + successes). For example, with estimate 100,
     * three successes and one failure, the cost is 100 * 6 / 4 = 150. With no observations it is
     * 200, and failures or inconclusive results raise it.
     */
    public double adjustedCost(long hostEstimate) {
      return hostEstimate * (2.0 + successes + failures + inconclusive) / (1.0 + successes);
    }
  }

  /**
   * Accepts only 24 lowercase hex digits plus ".method", and returns the hex part used as the
   * directory name.
   */
  private static String safeLesson(String lesson) {
    if (lesson == null || !lesson.matches("[0-9a-f]{24}\\.method")) {
      throw new IllegalArgumentException("Invalid teaching identity");
    }
    return lesson.substring(0, 24);
  }

  private static String safeOutcome(String outcome) {
    if (!Set.of("VERIFIED", "FAILED", "INCONCLUSIVE").contains(outcome)) {
      throw new IllegalArgumentException("Unknown outcome");
    }
    return outcome;
  }

  /** Digest of a reachable procedure shape; inputs and goals are sorted, steps keep their order. */
  public static String procedureIdentity(
      Set<String> inputs,
      Set<String> goals,
      List<MaintenanceRepairMethodKnowledge.Step> steps) {
    // Inputs may be empty, but goals and steps must not be.
    if (inputs == null || goals == null || goals.isEmpty() || steps == null || steps.isEmpty()) {
      throw new IllegalArgumentException("Missing engineering method shape");
    }
    // Steps are walked in order, and each one must need only inputs or earlier outputs. For
    // example, with inputs {a}, steps a>b then b>c and goals {c}, the shape passes; swapping the
    // two steps throws.
    HashSet<String> reachable = new HashSet<>(inputs);
    StringBuilder canonical =
        new StringBuilder("AO_ENGINEERING_PROCEDURE_SHAPE_V1\ninputs=")
            .append(String.join(",", inputs.stream().sorted().toList()))
            .append("\ngoals=")
            .append(String.join(",", goals.stream().sorted().toList()))
            .append('\n');
    for (MaintenanceRepairMethodKnowledge.Step step : steps) {
      if (!reachable.containsAll(step.requires())) {
        throw new IllegalArgumentException("Unreachable engineering method shape");
      }
      canonical
          .append("transition=")
          .append(String.join(",", step.requires().stream().sorted().toList()))
          .append('>')
          .append(String.join(",", step.produces().stream().sorted().toList()))
          .append('\n');
      reachable.addAll(step.produces());
    }
    if (!reachable.containsAll(goals)) {
      throw new IllegalArgumentException("Incomplete engineering method shape");
    }
    // Because step order is kept, the same steps in a different order give a different identity.
    return Digests.sha256(canonical.toString());
  }

  /**
   * Goals are taken from the plan's achieved set, and steps are rebuilt as knowledge steps, so
   * both overloads digest the same canonical shape.
   */
  public static String procedureIdentity(MaintenanceWorkflowPlanner.Plan plan) {
    if (plan == null || !"GOAL_REACHABLE".equals(plan.status())) {
      throw new IllegalArgumentException("Unexecutable engineering method");
    }
    return procedureIdentity(
        plan.startingArtifacts(),
        plan.achieved(),
        plan.steps().stream()
            .map(
                step ->
                    new MaintenanceRepairMethodKnowledge.Step(step.requires(), step.produces()))
            .toList());
  }

  /**
   * inspectProcedure finds these observations again by recomputing the same digest from the raw
   * shape.
   */
  public String observeProcedure(
      MaintenanceWorkflowPlanner.Plan plan,
      String context,
      String outcome,
      String reason,
      long elapsedNanos)
      throws IOException {
    String id = procedureIdentity(plan);
    return observeAt(PROCEDURES, id, context, outcome, reason, elapsedNanos);
  }

  public Quality inspectProcedure(
      Set<String> inputs,
      Set<String> goals,
      List<MaintenanceRepairMethodKnowledge.Step> steps)
      throws IOException {
    return inspectAt(PROCEDURES, procedureIdentity(inputs, goals, steps));
  }

  /**
   * Returns the highest power of two not above the elapsed time, with 0 mapped to 1. For example,
   * 1500 ns gives 1024.
   */
  private static long timeBand(long elapsedNanos) {
    return Long.highestOneBit(Math.max(1L, elapsedNanos));
  }

  public String observe(
      String lesson, String context, String outcome, String failureCode, long elapsedNanos)
      throws IOException {
    return observeAt(ROOT, safeLesson(lesson), context, outcome, failureCode, elapsedNanos);
  }

  private String observeAt(
      Path folder, String id, String context, String outcome, String failureCode, long elapsedNanos)
      throws IOException {
    safeOutcome(outcome);
    // The reason must be 1 to 120 word characters, so it stays on a single line and passes the
    // reader's pattern.
    if (context == null
        || context.isBlank()
        || elapsedNanos < 0L
        || failureCode == null
        || !failureCode.matches("[A-Za-z0-9_]{1,120}")) {
      throw new IllegalArgumentException("Malformed engineering feedback");
    }
    // Only the context's hash is stored, never its text.
    String contextHash = Digests.sha256(context);
    long band = timeBand(elapsedNanos);
    String body =
        VERSION
            + "\nmethod="
            + id
            + "\ncontext="
            + contextHash
            + "\noutcome="
            + outcome
            + "\nreason="
            + failureCode
            + "\ntime_band_ns="
            + band
            + "\n";
    // The file name is the body digest, so the same method, context, outcome, reason and band map
    // to one file and are counted once. An existing file with different text throws instead of
    // being overwritten.
    String digest = Digests.sha256(body);
    Path file = folder.resolve(id).resolve(digest + ".observation");
    String complete = body + "checksum=" + digest + "\n";
    if (store.exists(file)) {
      if (!store.read(file).equals(complete)) {
        throw new IOException("Engineering feedback integrity drift");
      }
    } else {
      store.text(file, complete);
    }
    return digest;
  }

  public Quality inspect(String lesson) throws IOException {
    return inspectAt(ROOT, safeLesson(lesson));
  }

  private Quality inspectAt(Path folder, String id) throws IOException {
    // A missing directory or a symbolic link yields an all-zero Quality.
    Path dir = store.root().resolve(folder.resolve(id));
    if (Files.isSymbolicLink(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
      return new Quality(0, 0, 0, 0, 0);
    }
    long yes = 0, no = 0, unknown = 0, fast = Long.MAX_VALUE, slow = 0;
    Set<String> distinct = new HashSet<>();
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.observation")) {
      for (Path file : files) {
        // Symbolic links, non-regular files and files larger than 2048 bytes are skipped without
        // error.
        if (Files.isSymbolicLink(file)
            || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
            || Files.size(file) > 2048) {
          continue;
        }
        String name = file.getFileName().toString();
        if (!name.matches("[0-9a-f]{64}\\.observation")) {
          continue;
        }
        String contents = Files.readString(file);
        // The checksum line must be the last text, must repeat the file name, and the name must
        // equal the SHA-256 of everything before it.
        int p = contents.lastIndexOf("checksum=");
        if (p < 0
            || !contents.startsWith(VERSION + '\n')
            || !contents.substring(p).equals("checksum=" + name.substring(0, 64) + '\n')
            || !Digests.sha256(contents.substring(0, p)).equals(name.substring(0, 64))) {
          continue;
        }
        String observed = null, method = null, context = null, reason = null;
        long band = 0;
        for (String line : contents.substring(0, p).split("\n")) {
          if (line.startsWith("method=")) {
            method = line.substring(7);
          } else if (line.startsWith("outcome=")) {
            observed = line.substring(8);
          } else if (line.startsWith("context=")) {
            context = line.substring(8);
          } else if (line.startsWith("reason=")) {
            reason = line.substring(7);
          } else if (line.startsWith("time_band_ns=")) {
            try {
              // An unparsable band becomes 0 and is then rejected by the band check below.
              band = Long.parseLong(line.substring(13));
            } catch (NumberFormatException invalid) {
              band = 0;
            }
          }
        }
        // The band must be a positive power of two, matching what timeBand writes, and identical
        // contents are counted once.
        if (!id.equals(method)
            || context == null
            || !context.matches("[0-9a-f]{64}")
            || observed == null
            || !Set.of("VERIFIED", "FAILED", "INCONCLUSIVE").contains(observed)
            || reason == null
            || !reason.matches("[A-Za-z0-9_]{1,120}")
            || band <= 0
            || Long.bitCount(band) != 1
            || !distinct.add(contents)) {
          continue;
        }
        switch (observed) {
          case "VERIFIED" -> yes++;
          case "FAILED" -> no++;
          default -> unknown++;
        }
        fast = Math.min(fast, band);
        slow = Math.max(slow, band);
      }
    }
    // fast is still Long.MAX_VALUE when nothing was counted, and it is returned as 0, the value
    // combine treats as "no data".
    return new Quality(yes, no, unknown, slow, fast == Long.MAX_VALUE ? 0 : fast);
  }
}
