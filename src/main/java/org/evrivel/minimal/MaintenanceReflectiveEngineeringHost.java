/*
 * Checks each question from the coverage atlas against the supplied set of current-host tools and
 * the set of artifacts actually witnessed. For every question it recomputes the matching tool's
 * unmet requirements, its downstream consumers and a witness digest, then submits a review whose
 * verifier predicate compares those recomputed values with the atlas's own view. A question that
 * cannot be matched, whose topology disagrees, or whose review does not pass is reported as
 * inconclusive rather than dropped. The result carries an evidence hash over the atlas topology,
 * all tool signatures and the witnessed set.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Current-host review adapter: every diagnostic is recomputed from live tools and witnesses. */
public final class MaintenanceReflectiveEngineeringHost {
  private MaintenanceReflectiveEngineeringHost() {}

  /** Identity-bound result; inconclusive stays explicit instead of becoming reassurance. */
  public record Findings(
      Set<String> examined, Set<String> unprovided, List<String> inconclusive, String evidenceHash) {
    /**
     * The copies are unmodifiable, and a null collection or a null element throws
     * NullPointerException.
     */
    public Findings {
      examined = Set.copyOf(examined);
      unprovided = Set.copyOf(unprovided);
      inconclusive = List.copyOf(inconclusive);
    }
  }

  /**
   * {@code actuallyWitnessed} is the set of artifacts actually witnessed on the current host.
   */
  public static Findings examine(
      MaintenanceReflectiveCoverage atlas,
      Collection<MaintenanceWorkflowPlanner.Tool> currentHostTools,
      Set<String> actuallyWitnessed)
      throws IOException {
    if (atlas == null || currentHostTools == null || actuallyWitnessed == null) {
      throw new IllegalArgumentException("Missing current reflection host evidence");
    }
    // Null tools are skipped, and a second tool with an id already seen throws. For example, tools
    // a, b, a fail on the third entry.
    Map<String, MaintenanceWorkflowPlanner.Tool> tools = new LinkedHashMap<>();
    for (MaintenanceWorkflowPlanner.Tool tool : currentHostTools) {
      if (tool != null && tools.putIfAbsent(tool.id(), tool) != null) {
        throw new IllegalArgumentException("Ambiguous reflection host contract");
      }
    }
    // This maps each output name to the ids of the tools producing it; only the key set is used
    // below, as the set of artifacts some tool produces.
    Map<String, Set<String>> producers = new HashMap<>();
    for (MaintenanceWorkflowPlanner.Tool tool : tools.values()) {
      for (String output : tool.produces()) {
        producers.computeIfAbsent(output, key -> new HashSet<>()).add(tool.id());
      }
    }
    HashSet<String> inspected = new HashSet<>();
    HashSet<String> missing = new HashSet<>();
    ArrayList<String> inconclusive = new ArrayList<>();
    for (MaintenanceReflectiveCoverage.Question question : atlas.inspect().questions()) {
      MaintenanceWorkflowPlanner.Tool target = tools.get(question.component());
      // A question whose component names none of the supplied tools is recorded as inconclusive
      // and gets no review.
      if (target == null) {
        inconclusive.add(question.component() + ":NO_SEPARATE_HOST_REVIEWER");
        continue;
      }
      // notProduced holds requirements that no tool produces, and stillMissing removes the
      // witnessed ones. For example, if the target requires {x, y}, some tool produces x and y is
      // witnessed, then notProduced is {y} and stillMissing is empty.
      Set<String> notProduced = new HashSet<>(target.requires());
      notProduced.removeAll(producers.keySet());
      Set<String> stillMissing = new HashSet<>(notProduced);
      stillMissing.removeAll(actuallyWitnessed);
      // Dependents are the other tools that require at least one of the target's outputs.
      HashSet<String> dependents = new HashSet<>();
      for (MaintenanceWorkflowPlanner.Tool consumer : tools.values()) {
        if (!consumer.id().equals(target.id())
            && !Collections.disjoint(consumer.requires(), target.produces())) {
          dependents.add(consumer.id());
        }
      }
      // The question's downstream set must equal the recomputed dependents exactly; any difference
      // skips the review.
      if (!question.downstream().equals(dependents)) {
        inconclusive.add(question.component() + ":TOPOLOGY_EVIDENCE_DIVERGED");
        continue;
      }
      // The separate reviewer independently recomputes witnesses/reachability from the stated
      // contract.
      MaintenanceWorkflowPlanner.Diagnosis independent =
          MaintenanceWorkflowPlanner.diagnose(actuallyWitnessed, target.produces(), tools.values());
      // Every set is sorted before being joined, so the digest does not depend on set iteration
      // order.
      String witness =
          Digests.sha256(
              target.id()
                  + '|'
                  + String.join(",", target.requires().stream().sorted().toList())
                  + '|'
                  + String.join(",", target.produces().stream().sorted().toList())
                  + '|'
                  + String.join(",", dependents.stream().sorted().toList())
                  + '|'
                  + String.join(",", stillMissing.stream().sorted().toList())
                  + '|'
                  + String.join(",", independent.reachable().stream().sorted().toList()));
      MaintenanceReflectiveCoverage.Review review =
          new MaintenanceReflectiveCoverage.Review(
              question.component(),
              question.identity(),
              "workflow-independent-reflection-host",
              question.evidenceHash(),
              "VERIFIED",
              witness);
      // The predicate accepts only when the subject matches the tool's id, requirements and
      // outputs, the current unverified needs equal notProduced (before witnessed artifacts are
      // removed), and the candidate carries this exact witness.
      boolean passed =
          atlas.review(
              question,
              review,
              (subject, current, candidate) ->
                  subject.component().equals(target.id())
                      && subject.needs().equals(target.requires())
                      && subject.provides().equals(target.produces())
                      && current.unverifiedNeeds().equals(notProduced)
                      && candidate.independentWitness().equals(witness));
      // Only passed questions add their still-missing artifacts to the unprovided set.
      if (passed) {
        inspected.add(target.id());
        missing.addAll(stillMissing);
      } else {
        inconclusive.add(target.id() + ":CONTRACT_REVIEW_NOT_INDEPENDENTLY_VERIFIED");
      }
    }
    // Tool signatures are sorted before reduction, so input order does not change the hash. The
    // reduction starts from an empty string, which leaves a leading '|' before the first
    // signature.
    String id =
        Digests.sha256(
            "self-review-current-host|"
                + atlas.inspect().topologyHash()
                + '|'
                + tools.values().stream()
                    .map(
                        t ->
                            t.id()
                                + '/'
                                + String.join(",", t.requires().stream().sorted().toList())
                                + '/'
                                + String.join(",", t.produces().stream().sorted().toList()))
                    .sorted()
                    .reduce("", (a, b) -> a + '|' + b)
                + '|'
                + String.join(",", actuallyWitnessed.stream().sorted().toList()));
    return new Findings(inspected, missing, inconclusive, id);
  }
}
