/*
 * Builds and runs a chain of capability providers that turns one observed callback image into the
 * witnessed capabilities named as a task's goals, and writes a readable checkpoint for each call
 * that finishes. Providers live in a shared registry keyed by contract id. expand copies that
 * registry into a per-run working set and grows it from bridge recipes, repair-method seeds,
 * engineering foundries and recovery foundries. It then plans, executes and re-plans until the
 * goals are witnessed or no relevant runnable provider remains. Providers registered before expand
 * are candidates for it, and providers added during a run stay registered for later calls on the
 * same instance.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Chooses an already-authorized AO tool chain for one current node. It does not download or
 * install authority; fixed local providers can only expand readable evidence.
 */
public final class MaintenanceCapabilityAutobuilder {

  /** Typed input. Independent witnesses are required before state rewrite can retain a candidate. */
  public record Task(
      String owner,
      String method,
      String descriptor,
      String sourceHash,
      Set<String> effects,
      byte[] callbackImage,
      List<MaintenanceStateSnapshotFoundry.Sample> independent,
      Set<String> goals,
      List<MaintenanceStateVectorFoundry.Sample> vectorIndependent) {
    /** Derives the goal from the declared effects: state effects need a state rewrite, others an external verifier. */
    public Task(
        String owner,
        String method,
        String descriptor,
        String sourceHash,
        Set<String> effects,
        byte[] callbackImage,
        List<MaintenanceStateSnapshotFoundry.Sample> independent) {
      // Example: effects {"WRITES_STATE"} gives goals {"state-lab-verified"}, while effects {} or
      // {"NETWORK"} give {"external-effect-verifier"}. Vector samples start as an empty list,
      // which the vector shadow and vector rewrite providers reject when they run.
      this(
          owner,
          method,
          descriptor,
          sourceHash,
          effects,
          callbackImage,
          independent,
          effects.contains("READS_STATE") || effects.contains("WRITES_STATE")
              ? Set.of("state-lab-verified")
              : Set.of("external-effect-verifier"),
          List.of());
    }

    /** Full constructor. The source hash must match the exact callback image. */
    public Task {
      // Every component is validated before any copying. independent must be non-empty, but
      // vectorIndependent may be empty. The hash is recomputed from the image with rawSha, so a
      // well-formed lowercase 64-hex hash of a different image is still rejected, and uppercase
      // hex fails the pattern outright.
      if (owner == null
          || owner.isBlank()
          || method == null
          || method.isBlank()
          || descriptor == null
          || descriptor.isBlank()
          || sourceHash == null
          || !sourceHash.matches("[0-9a-f]{64}")
          || effects == null
          || callbackImage == null
          || independent == null
          || independent.isEmpty()
          || goals == null
          || goals.isEmpty()
          || goals.stream().anyMatch(g -> g == null || g.isBlank())
          || vectorIndependent == null
          || !sourceHash.equals(MaintenanceDynamicPrearmBridge.rawSha(callbackImage))) {
        throw new IllegalArgumentException("Invalid observed method or independent evidence");
      }
      // Set.copyOf and List.copyOf throw NullPointerException on null elements. A null effect or
      // sample therefore fails here with that exception rather than with the
      // IllegalArgumentException above; null goals were already rejected above.
      effects = Set.copyOf(effects);
      // The image is cloned on entry and again in the accessor, so no caller holds the array whose
      // hash was just checked.
      callbackImage = callbackImage.clone();
      independent = List.copyOf(independent);
      goals = Set.copyOf(goals);
      vectorIndependent = List.copyOf(vectorIndependent);
    }

    public byte[] callbackImage() {
      return callbackImage.clone();
    }

    /**
     * The method's identity is the four identifying fields joined with '|' and hashed. expand uses
     * it in engineering questions, feedback context, learned-method evidence and the checkpoint
     * id.
     */
    public String identity() {
      return Digests.sha256(owner + "|" + method + "|" + descriptor + "|" + sourceHash);
    }

    /**
     * Both sides are sorted before joining, so the hash does not depend on sample order or set
     * iteration order. Each reduction starts from the empty string, so two samples a and b join as
     * ';a;b'. Goals are appended as a comma list after a second '|'.
     */
    public String witnessHash() {
      return Digests.sha256(
          independent.stream()
                  .map(s -> s.initialState() + ":" + s.first() + ":" + s.second())
                  .sorted()
                  .reduce("", (a, b) -> a + ";" + b)
              + "|"
              + vectorIndependent.stream()
                  .map(s -> s.initial().toString() + ":" + s.first() + ":" + s.second())
                  .sorted()
                  .reduce("", (a, b) -> a + ";" + b)
              + "|"
              + String.join(",", goals.stream().sorted().toList()));
    }
  }

  /** Executes one fixed/generated host action and returns only locally verified witnesses. */
  @FunctionalInterface
  public interface HostAction {
    /**
     * Receives the task and the artifacts verified so far, keyed by capability name, and returns
     * its witnesses keyed the same way. expand treats a null map as a failure. It accepts an entry
     * as contracted only when its key equals the artifact name and appears in the contract's
     * produces set.
     */
    Map<String, MaintenanceWorkflowPlanner.Artifact> execute(
        Task task, Map<String, MaintenanceWorkflowPlanner.Artifact> prior) throws IOException;
  }

  /**
   * Pairs a planner contract (id, requires, produces, estimated cost) with the code that fulfils
   * it. The contract id is the key in the registry and in each run's working set.
   */
  public record Provider(MaintenanceWorkflowPlanner.Tool contract, HostAction action) {
    public Provider {
      if (contract == null || action == null) {
        throw new IllegalArgumentException("Unbound provider");
      }
    }
  }

  /** Local foundry expansion point. It may return only candidate host-action bindings. */
  @FunctionalInterface
  public interface RecoveryFoundry {
    /**
     * expand calls this after a provider fails. It passes the failing provider id, the code
     * extracted by failureCode and a copy of the verified capability names. Returned providers
     * whose ids are not yet registered join both the registry and the current run.
     */
    List<Provider> construct(
        Task task, String failedProvider, String code, Set<String> witnessed);
  }

  /** Read-only coordinates and bounded evidence for exposing an engineering gap. */
  public record SelfAssessment(
      String problemCode,
      String missingCapability,
      Set<String> currentWitnesses,
      Set<String> reachableCapabilities,
      Map<String, Set<String>> blockedProviders,
      List<String> failureCodes) {
    /**
     * The copies make the assessment immutable. A null component fails here with
     * NullPointerException.
     */
    public SelfAssessment {
      currentWitnesses = Set.copyOf(currentWitnesses);
      reachableCapabilities = Set.copyOf(reachableCapabilities);
      blockedProviders = Map.copyOf(blockedProviders);
      failureCodes = List.copyOf(failureCodes);
    }
  }

  /** Builder-of-the-builder foundry. Its proposals are admitted by the normal builder path. */
  @FunctionalInterface
  public interface SelfEngineeringFoundry {
    /**
     * Called only when none of the run's engineering methods admitted a provider for a missing
     * capability. Each returned method is tried at once, and it is kept for the rest of the run
     * only if it admits at least one provider.
     */
    List<EngineeringFoundry> improve(Task task, SelfAssessment assessment);
  }

  /** Local foundry expansion point for capabilities that do not yet have any provider. */
  @FunctionalInterface
  public interface EngineeringFoundry {
    /**
     * relevantEngineeringProposals calls this once for the missing capability. It may call it
     * again for each intermediate proposal, with that proposal's outputs added as provisional
     * witnesses.
     */
    List<Provider> investigate(
        Task task, String missingCapability, Set<String> witnessed, Map<String, Set<String>> blocked);
  }

  /** Independent check for an alternative witness of one capability. */
  @FunctionalInterface
  public interface AlternativeWitnessCheck {
    /**
     * Applied through classifyAlternatives to artifacts a provider returned outside its declared
     * produces set. An IOException thrown here is wrapped as that provider's failure.
     */
    boolean independentlyVerifies(
        Task task, MaintenanceWorkflowPlanner.Artifact artifact) throws IOException;
  }

  /** Typed result. Goals count as verified only when all are resolved without witness conflicts. */
  public record Result(
      String status,
      String method,
      String descriptor,
      List<String> executed,
      List<String> failed,
      String artifactHash,
      String progressId,
      Set<String> verifiedCapabilities,
      Set<String> missingCapabilities,
      Set<String> unresolvedGoals,
      Map<String, String> reclassifiedCapabilities,
      Map<String, String> unverifiedAlternativeClaims) {
    /**
     * Copies freeze the lists and maps. A null collection or a null element throws
     * NullPointerException.
     */
    public Result {
      executed = List.copyOf(executed);
      failed = List.copyOf(failed);
      verifiedCapabilities = Set.copyOf(verifiedCapabilities);
      missingCapabilities = Set.copyOf(missingCapabilities);
      unresolvedGoals = Set.copyOf(unresolvedGoals);
      reclassifiedCapabilities = Map.copyOf(reclassifiedCapabilities);
      unverifiedAlternativeClaims = Map.copyOf(unverifiedAlternativeClaims);
    }

    /**
     * Needs both no unresolved goals and no failure entry starting with 'WITNESS_CONFLICT:'. A
     * non-empty failure list alone does not make the goals unverified.
     */
    public boolean goalsVerified() {
      return unresolvedGoals.isEmpty()
          && failed.stream().noneMatch(s -> s.startsWith("WITNESS_CONFLICT:"));
    }
  }

  /**
   * Returns the last token in the message that starts with one of the listed prefixes, then '_',
   * then 3 to 100 uppercase letters, digits or underscores. The token may not be embedded in a
   * longer identifier. Example: 'bad STATE_AB then ARRAY_REWRITE_NO_CURRENT_GRAMMAR_MATCH' yields
   * the ARRAY code, because STATE_AB has only two trailing characters. Without a match the result
   * is the exception's simple class name, and a null failure gives 'UNKNOWN'.
   */
  private static String failureCode(Throwable failure) {
    if (failure != null && failure.getMessage() != null) {
      java.util.regex.Matcher matcher =
          java.util.regex.Pattern.compile(
                  "(?<![A-Za-z0-9_])(?:ARRAY|STATE|VECTOR|ALIAS|BOOT|REFERENCE|WRITE|SHADOW|DYNAMIC|CAPABILITY)_[A-Z0-9_]{3,100}(?![A-Za-z0-9_])")
              .matcher(failure.getMessage());
      // The match is overwritten on each find, so the final match wins. A status appended after a
      // prose prefix, as in 'No verified array rewrite: ' + status, is what gets returned when it
      // fits the pattern.
      String last = null;
      while (matcher.find()) {
        last = matcher.group();
      }
      if (last != null) {
        return last;
      }
    }
    return failure == null ? "UNKNOWN" : failure.getClass().getSimpleName();
  }

  private final Store store;
  private final Scope scope;
  private final Consumer<String> logger;
  /**
   * Registry of every provider registered on this instance, kept in insertion order. register
   * refuses a duplicate id, and expand copies this map into a working set for each run.
   */
  private final Map<String, Provider> providers = new LinkedHashMap<>();
  /**
   * Consulted in registration order after each provider failure in expand.
   */
  private final List<RecoveryFoundry> recoveryFoundries = new ArrayList<>();
  /**
   * Base engineering methods. expand copies this list for each run, so methods proposed by
   * self-engineering stay local to that run.
   */
  private final List<EngineeringFoundry> engineeringFoundries = new ArrayList<>();
  /**
   * Consulted only when no engineering method extended a missing capability.
   */
  private final List<SelfEngineeringFoundry> selfEngineeringFoundries = new ArrayList<>();
  /**
   * At most one checker per capability name. expand wraps each one as a planner check for
   * witnesses a provider returned outside its contract.
   */
  private final Map<String, AlternativeWitnessCheck> alternativeChecks = new LinkedHashMap<>();
  /**
   * Dormant bridge hypotheses keyed by provider id. A recipe becomes a provider when its
   * capability is diagnosed missing or a repair seed calls for it. During execution, recipes whose
   * requirements are verified also supply recheck functions for alternative witnesses.
   */
  private final Map<String, MaintenanceGeneratedBridgeFoundry.Recipe> bridgeRecipes =
      new LinkedHashMap<>();

  /** A caller-owned second oracle supplies fresh labels for holdout-overfit reconciliation. */
  public record ConflictReconciliation(
      MaintenanceAutonomousRepair.Algorithm independentOracle,
      List<MaintenanceCapabilityLearner.Example> freshHoldouts) {
    /**
     * Requires at least one fresh holdout. independentlyReconcileLabels also rejects any holdout
     * whose inputs repeat a research probe or an earlier holdout.
     */
    public ConflictReconciliation {
      if (independentOracle == null || freshHoldouts == null || freshHoldouts.isEmpty()) {
        throw new IllegalArgumentException("Missing second independent reconciliation evidence");
      }
      freshHoldouts = List.copyOf(freshHoldouts);
    }
  }

  /**
   * One reconciliation host per capability, used only when conflict research reports
   * HOLDOUT_LABEL_REFINEMENT_CANDIDATE.
   */
  private final Map<String, ConflictReconciliation> conflictReconcilers = new LinkedHashMap<>();

  /**
   * A remembered repair observation that waits until the repair-method book lists an unbuilt
   * transition with exactly its prerequisites and capability. Record equality over all four
   * components drives the attempted-set lookup.
   */
  private record RepairTeachingSeed(
      String capability,
      Set<String> prerequisites,
      MaintenanceAutonomousRepair.Contract observation,
      long estimatedCost) {}

  /**
   * Seeds are kept in arrival order and never removed, so a seed that was not yet used stays
   * available to later expand calls.
   */
  private final List<RepairTeachingSeed> repairTeachingSeeds = new ArrayList<>();
  /**
   * Holds seeds whose recipe was recorded. The seed filter skips them afterwards, which also stops
   * teachBridge from receiving the same recipe id a second time.
   */
  private final Set<RepairTeachingSeed> attemptedRepairTeachingSeeds = new HashSet<>();

  /**
   * All three collaborators are required. The store is passed to every foundry call, the scope's
   * pack and world go into retained ids and the checkpoint, and the logger receives the AO_MINIMAL
   * phase lines.
   */
  public MaintenanceCapabilityAutobuilder(Store store, Scope scope, Consumer<String> logger) {
    if (store == null || scope == null || logger == null) {
      throw new IllegalArgumentException("Missing AO host");
    }
    this.store = store;
    this.scope = scope;
    this.logger = logger;
  }

  /** Registers a fixed provider by exact unique declared contract. */
  public MaintenanceCapabilityAutobuilder register(Provider provider) {
    // putIfAbsent checks and inserts in one step, so on a duplicate the first provider stays in
    // place. A null provider fails with NullPointerException from the contract access, not with
    // the IllegalArgumentException.
    if (providers.putIfAbsent(provider.contract().id(), provider) != null) {
      throw new IllegalArgumentException("Duplicate capability provider");
    }
    return this;
  }

  /** Adds one locally generated/host-defined bridge expansion point after a declared failure. */
  public MaintenanceCapabilityAutobuilder registerRecoveryFoundry(RecoveryFoundry foundry) {
    if (foundry == null) {
      throw new IllegalArgumentException("Missing recovery foundry");
    }
    // Foundries run in the order they were added.
    recoveryFoundries.add(foundry);
    return this;
  }

  /** Adds one research method used only when a wanted capability has no runnable provider. */
  public MaintenanceCapabilityAutobuilder registerEngineeringFoundry(EngineeringFoundry foundry) {
    if (foundry == null) {
      throw new IllegalArgumentException("Missing engineering foundry");
    }
    engineeringFoundries.add(foundry);
    return this;
  }

  /** Adds supervised research over failed construction methods. */
  public MaintenanceCapabilityAutobuilder registerSelfEngineeringFoundry(
      SelfEngineeringFoundry foundry) {
    if (foundry == null) {
      throw new IllegalArgumentException("Missing self-engineering foundry");
    }
    selfEngineeringFoundries.add(foundry);
    return this;
  }

  /** Binds a fixed checker for one declared capability that may legitimately have variants. */
  public MaintenanceCapabilityAutobuilder verifyAlternativeWith(
      String capability, AlternativeWitnessCheck check) {
    // Capability names must be 1 to 80 lowercase letters, digits, '_' or '-'. putIfAbsent is
    // reached only after the earlier conditions pass, so invalid input leaves the map untouched
    // and a second checker for the same name throws without replacing the first.
    if (capability == null
        || !capability.matches("[a-z0-9_-]{1,80}")
        || check == null
        || alternativeChecks.putIfAbsent(capability, check) != null) {
      throw new IllegalArgumentException("Invalid or duplicate alternative verifier");
    }
    return this;
  }

  /** Adds only an unproved bridge hypothesis for a provider id that is not yet registered. */
  public MaintenanceCapabilityAutobuilder teachBridge(
      MaintenanceGeneratedBridgeFoundry.Recipe recipe) {
    // A recipe is refused if its provider id is already a registered provider or an existing
    // recipe. It stays dormant until investigateMissingBridges or synthesizeFromRepairMethods
    // builds a provider from it.
    if (recipe == null
        || providers.containsKey(recipe.providerId())
        || bridgeRecipes.putIfAbsent(recipe.providerId(), recipe) != null) {
      throw new IllegalArgumentException("Duplicate or missing bridge hypothesis");
    }
    return this;
  }

  /** Binds one independent reconciliation host per capability. */
  public MaintenanceCapabilityAutobuilder reconcileConflictWith(
      String capability, ConflictReconciliation reconciliation) {
    // Same name rule as the alternative checkers. Only one reconciliation host is allowed per
    // capability, and the first one stays on a duplicate.
    if (capability == null
        || !capability.matches("[a-z0-9_-]{1,80}")
        || reconciliation == null
        || conflictReconcilers.putIfAbsent(capability, reconciliation) != null) {
      throw new IllegalArgumentException("Missing or duplicate independent reconciliation host");
    }
    return this;
  }

  /**
   * Promotes a suggested label refinement only if a second oracle agrees everywhere. It must
   * reproduce each research probe's recorded output on two calls, and each fresh holdout must be
   * new, match the lesson's input count and give the same output from both oracles on repeated
   * calls. Any disagreement, a probe without an output or a runtime failure returns null, which
   * expand records as needing a second oracle.
   */
  private MaintenanceGeneratedBridgeFoundry.Recipe independentlyReconcileLabels(
      Task task,
      MaintenanceGeneratedBridgeFoundry.Recipe original,
      MaintenanceGeneratedBridgeFoundry.Recipe suggested,
      MaintenanceContractContextResearch.Findings research) {
    // The host is looked up by the original recipe's capability, not by the suggested one.
    ConflictReconciliation independent = conflictReconcilers.get(original.capability());
    if (independent == null
        || suggested == null
        || !"HOLDOUT_LABEL_REFINEMENT_CANDIDATE".equals(research.status())) {
      return null;
    }
    try {
      for (MaintenanceContractContextResearch.Probe probe : research.probes()) {
        if (probe.actual() == null) return null;
        // Each oracle call gets its own copy of the inputs, so an oracle that changes its argument
        // cannot affect the repeat call.
        long[] inputs = probe.inputs().stream().mapToLong(Long::longValue).toArray();
        long firstOracle =
            independent.independentOracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        long secondOracle =
            independent.independentOracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        // Two calls expose a nondeterministic oracle. Example: probe inputs [2, 3] recorded as 5
        // pass only if both calls return 5.
        if (firstOracle != secondOracle || firstOracle != probe.actual()) return null;
      }
      // Probe inputs are keyed by List.toString, which for Long values gives the same text as
      // Arrays.toString on a long array, e.g. '[2, 3]'. A holdout that repeats a probe is
      // therefore caught by the add below.
      java.util.HashSet<String> known = new java.util.HashSet<>();
      for (MaintenanceContractContextResearch.Probe sample : research.probes()) {
        known.add(sample.inputs().toString());
      }
      java.util.ArrayList<MaintenanceCapabilityLearner.Example> proof =
          new java.util.ArrayList<>();
      for (MaintenanceCapabilityLearner.Example holdout : independent.freshHoldouts()) {
        long[] inputs = holdout.inputs();
        // known.add returns false for repeated inputs, so one holdout that duplicates a probe or
        // an earlier holdout rejects the whole reconciliation.
        if (inputs.length != original.lesson().inputCount() || !known.add(Arrays.toString(inputs))) {
          return null;
        }
        long first =
            original.oracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        long repeated =
            original.oracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        long second =
            independent.independentOracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        long repeatedSecond =
            independent.independentOracle().compute(java.util.Arrays.copyOf(inputs, inputs.length));
        // Four oracle values and the supplied label must all agree. Example: the original oracle
        // gives 7 twice, the independent oracle gives 7 twice and the label is 7, so the holdout
        // is accepted; a label of 8 rejects everything.
        if (first != repeated || first != second || second != repeatedSecond
            || holdout.output() != first) {
          return null;
        }
        proof.add(new MaintenanceCapabilityLearner.Example(inputs, first));
      }
      if (proof.isEmpty()) return null;
      // Witnesses keep the suggested recipe's own examples, followed by the accepted holdouts.
      java.util.ArrayList<MaintenanceCapabilityLearner.Example> witnesses =
          new java.util.ArrayList<>(suggested.independent());
      witnesses.addAll(proof);
      // The id hashes the research receipt and the accepted holdouts, then keeps 24 hex
      // characters. The same evidence reproduces the same id, and expand checks that id against
      // the registry before teaching the recipe.
      String id =
          "reconciled-"
              + Digests.sha256(
                      research.receiptId()
                          + "|"
                          + proof.stream()
                              .map(p -> java.util.Arrays.toString(p.inputs()) + "=" + p.output())
                              .reduce("", (a, b) -> a + ";" + b))
                  .substring(0, 24);
      // Keeps the suggested capability, requirements and lesson, but reuses the original recipe's
      // oracle. Cost is the original plus 2 using saturating addition, e.g. 5 becomes 7.
      return new MaintenanceGeneratedBridgeFoundry.Recipe(
          id,
          suggested.capability(),
          suggested.requires(),
          suggested.lesson(),
          witnesses,
          original.oracle(),
          MaintenanceEvidenceMath.saturatedAdd(original.estimatedCost(), 2L));
    } catch (RuntimeException failed) {
      // Oracle or recipe construction failures count as a failed reconciliation and do not
      // propagate.
      return null;
    }
  }

  /** Turns a one-subsystem repair observation into a dormant capability hypothesis. */
  public MaintenanceCapabilityAutobuilder observeRepairContract(
      String capability,
      Set<String> prerequisites,
      MaintenanceAutonomousRepair.Contract observation,
      long estimatedCost) {
    // Only the observation is checked here. A null prerequisites set fails with
    // NullPointerException when the id is built below.
    if (observation == null) {
      throw new IllegalArgumentException("Missing observed repair contract");
    }
    // The lesson is named 'repair-contract:' plus the subsystem, and its other components are
    // copied from the observation.
    MaintenanceCapabilityLearner.Lesson lesson =
        new MaintenanceCapabilityLearner.Lesson(
            "repair-contract:" + observation.subsystem(),
            observation.arity(),
            observation.inputInventory(),
            observation.constantInventory(),
            observation.observed(),
            observation.depth(),
            observation.operatorInventory());
    // Fingerprint text is the subsystem, then each observed example as '|[inputs]=output', then
    // each independent example with a '|holdout:' marker. Example: subsystem 'mix' with one
    // example [1, 2]=3 gives 'mix|[1, 2]=3'.
    StringBuilder observed = new StringBuilder(observation.subsystem());
    for (MaintenanceCapabilityLearner.Example sample : observation.observed()) {
      observed
          .append('|')
          .append(java.util.Arrays.toString(sample.inputs()))
          .append('=')
          .append(sample.output());
    }
    for (MaintenanceCapabilityLearner.Example sample : observation.independent()) {
      observed
          .append("|holdout:")
          .append(java.util.Arrays.toString(sample.inputs()))
          .append('=')
          .append(sample.output());
    }
    // Prerequisites are sorted so set order does not change the id, and the hash is cut to 24 hex
    // characters. Identical observations therefore map to the same id, which teachBridge then
    // refuses as a duplicate.
    String id =
        "observed-"
            + Digests.sha256(
                    observed
                        + "|"
                        + capability
                        + "|"
                        + prerequisites.stream().sorted().toList()
                        + "|"
                        + lesson.inputCount()
                        + "|"
                        + lesson.usableInputs()
                        + "|"
                        + lesson.constants()
                        + "|"
                        + lesson.expressionDepth()
                        + "|"
                        + lesson.operators())
                .substring(0, 24);
    // Returning through teachBridge means this throws if the id already names a registered
    // provider or an earlier recipe.
    return teachBridge(
        new MaintenanceGeneratedBridgeFoundry.Recipe(
            id,
            capability,
            prerequisites,
            lesson,
            observation.independent(),
            observation.independentOracle(),
            estimatedCost));
  }

  /** Remembers an observed method, but never inserts it into the graph until its prerequisite witnesses exist. */
  public MaintenanceCapabilityAutobuilder observeRepairTeaching(
      String capability,
      Set<String> prerequisites,
      MaintenanceAutonomousRepair.Contract observation,
      long cost) {
    // Rejects a capability outside [a-z0-9_-]{1,80}, an empty prerequisite set, a seed that
    // requires its own capability and a negative cost.
    if (capability == null
        || !capability.matches("[a-z0-9_-]{1,80}")
        || prerequisites == null
        || prerequisites.isEmpty()
        || prerequisites.contains(capability)
        || observation == null
        || cost < 0) {
      throw new IllegalArgumentException("Incomplete observed repair method evidence");
    }
    // Prerequisites are copied here. The observation is held as given and turned into a recipe
    // only during expand.
    repairTeachingSeeds.add(
        new RepairTeachingSeed(capability, Set.copyOf(prerequisites), observation, cost));
    return this;
  }

  /**
   * Repeatedly asks the repair-method book for transitions that lead from the current witnesses
   * toward the goals and are not covered by current providers. At the first transition it can
   * build, it adds a provider and starts over, and it ends after a full pass that builds nothing.
   * A step is built from a matching repair-teaching seed through a bridge recipe, or else from the
   * reference-effect foundry with the object-graph foundry as a fallback. Any IOException or
   * RuntimeException ends the loop with one log line and keeps the providers already added.
   */
  private void synthesizeFromRepairMethods(
      Task task, Set<String> inputs, Map<String, Provider> current) {
    try {
      MaintenanceRepairMethodKnowledge book = new MaintenanceRepairMethodKnowledge(store);
      boolean constructed;
      do {
        // Recomputed on each pass because every added provider changes which transitions are still
        // unbuilt.
        List<MaintenanceRepairMethodKnowledge.Step> possible =
            book.unbuiltTransitions(
                inputs, task.goals(), current.values().stream().map(Provider::contract).toList());
        constructed = false;
        for (MaintenanceRepairMethodKnowledge.Step step : possible) {
          // A seed qualifies if it is not yet attempted, its prerequisites equal the step's
          // requirements, the step produces exactly its one capability and no current provider
          // already produces that capability. Among qualifying seeds the lowest estimated cost
          // wins.
          RepairTeachingSeed seed =
              repairTeachingSeeds.stream()
                  .filter(
                      s ->
                          !attemptedRepairTeachingSeeds.contains(s)
                              && s.prerequisites().equals(step.requires())
                              && step.produces().equals(Set.of(s.capability()))
                              && current.values().stream()
                                  .noneMatch(
                                      provider ->
                                          provider.contract().produces().contains(s.capability())))
                  .min(java.util.Comparator.comparingLong(RepairTeachingSeed::estimatedCost))
                  .orElse(null);
          if (seed != null) {
            // Recording the recipe can throw on a duplicate id. The outer catch turns that into
            // the inconclusive log and ends the whole search.
            observeRepairContract(
                seed.capability(), seed.prerequisites(), seed.observation(), seed.estimatedCost());
            // Marked only after the recipe was recorded, so a seed that threw can be tried again
            // in a later expand call.
            attemptedRepairTeachingSeeds.add(seed);
            // Size snapshot used to tell whether this seed led to any new provider, directly or
            // through investigateMissingBridges.
            int before = current.size();
            for (MaintenanceGeneratedBridgeFoundry.Recipe recipe : bridgeRecipes.values()) {
              // Builds only recipes for the seed's capability with identical requirements and no
              // provider yet. More than one recipe can match.
              if (recipe.capability().equals(seed.capability())
                  && recipe.requires().equals(step.requires())
                  && !providers.containsKey(recipe.providerId())) {
                Provider built =
                    MaintenanceGeneratedBridgeFoundry.provider(recipe, store, scope, logger);
                register(built);
                current.put(built.contract().id(), built);
              }
            }
            // The new witnesses may make other dormant recipes relevant, so bridge investigation
            // runs on the same working map.
            investigateMissingBridges(task, inputs, current);
            // Restarts the outer pass only on growth. Otherwise the same step still gets the
            // generated-provider attempt below.
            if (current.size() > before) {
              constructed = true;
              break;
            }
          }
          // Generated providers are tried for every step, whether or not a seed matched it.
          Provider generated =
              MaintenanceReferenceEffectFoundry.forLearnedStep(task, step, store, scope);
          if (generated == null) {
            generated =
                MaintenanceObjectGraphEffectFoundry.forLearnedStep(task, step, store, scope);
          }
          // A generated id already in the working map counts as nothing new, and the search moves
          // on to the next step.
          if (generated != null && !current.containsKey(generated.contract().id())) {
            register(generated);
            current.put(generated.contract().id(), generated);
            // break restarts the do-while with a fresh list of transitions.
            constructed = true;
            break;
          }
        }
      } while (constructed);
    } catch (IOException | RuntimeException unresolved) {
      logger.accept(
          "AO_MINIMAL phase=REPAIR_METHOD_CONSTRUCTION_INCONCLUSIVE authority=NONE");
    }
  }

  /** Diagnoses declared-provider prerequisite gaps for the desired capabilities. */
  public MaintenanceWorkflowPlanner.Diagnosis diagnoseEffectContracts(
      Set<String> observedWitnesses, Set<String> desiredCapabilities) {
    // Diagnosis runs against the full registry, so providers built during earlier expand calls are
    // included.
    if (observedWitnesses == null
        || desiredCapabilities == null
        || desiredCapabilities.isEmpty()) {
      throw new IllegalArgumentException("Missing observed effect goals");
    }
    return MaintenanceWorkflowPlanner.diagnose(
        observedWitnesses,
        desiredCapabilities,
        providers.values().stream().map(Provider::contract).toList());
  }

  /** Independently derives and replays the bootstrap dependency inventory. */
  public MaintenanceWorkflowPlanner.Artifact verifyObservedBootstrapInventory(
      byte[] callbackImage, MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
    // Derive, retain, then reopen from the store. The id from retain must equal the id recomputed
    // by reopen; otherwise the stored witness is not reproducible and an IOException is thrown.
    MaintenanceBootstrapWitnessFoundry.Witness witness =
        MaintenanceBootstrapWitnessFoundry.verify(callbackImage, study);
    String id = MaintenanceBootstrapWitnessFoundry.retain(store, scope, witness);
    if (!id.equals(MaintenanceBootstrapWitnessFoundry.reopen(store, scope, callbackImage, study))) {
      throw new IOException("Bootstrap inventory failed independent replay");
    }
    // The artifact's content is the witness certificate hash, and its origin is tagged with the
    // retained id.
    return new MaintenanceWorkflowPlanner.Artifact(
        "bootstrap-dependencies-inventoried",
        witness.certificateSha256(),
        "exact_callback_independent_static_recheck:" + id);
  }

  /** Independently derives the current callback's static state-write surface. */
  public MaintenanceWorkflowPlanner.Artifact verifyObservedStateWrites(
      byte[] callbackImage, MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
    // Same derive, retain and reopen pattern, applied to state-write sites. The state-write guard
    // provider takes its content hash and origin from the artifact returned here.
    MaintenanceStateWriteWitnessFoundry.Witness witness =
        MaintenanceStateWriteWitnessFoundry.verify(callbackImage, study);
    String id = MaintenanceStateWriteWitnessFoundry.retain(store, scope, witness);
    if (!id.equals(MaintenanceStateWriteWitnessFoundry.reopen(store, scope, callbackImage, study))) {
      throw new IOException("State-write inventory failed independent replay");
    }
    return new MaintenanceWorkflowPlanner.Artifact(
        "state-write-sites-inventoried",
        witness.certificateSha256(),
        "exact_callback_independent_static_write_recheck:" + id);
  }

  /** Independently inventories the callback's reference accesses. */
  public MaintenanceWorkflowPlanner.Artifact verifyObservedReferenceFootprint(
      byte[] callbackImage, MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
    // Used by the reference-access guard provider. If the retained and reopened ids differ, this
    // throws.
    MaintenanceReferenceFootprintFoundry.Witness witness =
        MaintenanceReferenceFootprintFoundry.verify(callbackImage, study);
    String id = MaintenanceReferenceFootprintFoundry.retain(store, scope, witness);
    if (!id.equals(
        MaintenanceReferenceFootprintFoundry.reopen(store, scope, callbackImage, study))) {
      throw new IOException("Reference witness failed independent replay");
    }
    return new MaintenanceWorkflowPlanner.Artifact(
        "reference-accesses-inventoried",
        witness.certificateSha256(),
        "exact_callback_independent_reference_recheck:" + id);
  }

  /** Independently labels the callback's heap accesses with a conservatively derived alias origin. */
  public MaintenanceWorkflowPlanner.Artifact verifyObservedAliasProvenance(
      byte[] callbackImage, MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
    // Unlike the other inventories, the certificate sits under found.witness().
    MaintenanceAliasProvenanceFoundry.Result found =
        MaintenanceAliasProvenanceFoundry.verify(callbackImage, study);
    String id = MaintenanceAliasProvenanceFoundry.retain(store, scope, found);
    if (!id.equals(
        MaintenanceAliasProvenanceFoundry.reopen(store, scope, callbackImage, study))) {
      throw new IOException("Alias provenance cannot be independently reopened");
    }
    return new MaintenanceWorkflowPlanner.Artifact(
        "alias-provenance-inventoried",
        found.witness().certificateSha256(),
        "exact_callback_conservative_dataflow_recheck:" + id);
  }

  /** Correlates every current capability research receipt against the exact callback image. */
  public MaintenanceStaticResearchBundle.Verified verifyObservedStaticResearch(
      byte[] callbackImage, MaintenanceMethodEffectAnalyzer.Study study) throws IOException {
    // Delegates entirely to the bundle, with no separate replay comparison here.
    return MaintenanceStaticResearchBundle.verifyAndRetain(store, scope, callbackImage, study);
  }

  /**
   * Rebuilds the whole observed rework set, then hands the prepared changes to the supervisor for
   * adoption.
   */
  public MaintenanceAutonomousSupervisor.ReworkOutcome rebuildObservedRework(
      Map<String, MaintenanceAutonomousRepair.Contract> observations,
      MaintenanceAutonomousSupervisor supervisor)
      throws IOException {
    // Public entry without a checkpoint. The package-private overload accepts one and passes it on
    // to the supervisor.
    return rebuildObservedRework(observations, supervisor, null);
  }

  /**
   * Validates every observation before doing any work. It then learns each contract through the
   * studio in sorted key order and hands the full prepared map to the supervisor in one call. If a
   * contract can be neither learned nor rediscovered, it returns a pending outcome at once and the
   * supervisor is not called, so no partial set is adopted.
   */
  MaintenanceAutonomousSupervisor.ReworkOutcome rebuildObservedRework(
      Map<String, MaintenanceAutonomousRepair.Contract> observations,
      MaintenanceAutonomousSupervisor supervisor,
      MaintenanceAutonomousSupervisor.ReworkCheckpoint checkpoint)
      throws IOException {
    if (observations == null || observations.isEmpty() || supervisor == null) {
      throw new IllegalArgumentException("Missing observed AO rework");
    }
    // The supervisor must report a match for this builder's scope before anything is prepared.
    if (!supervisor.matchesScope(scope)) {
      throw new IllegalArgumentException("Supervisor scope mismatch");
    }
    for (Map.Entry<String, MaintenanceAutonomousRepair.Contract> entry : observations.entrySet()) {
      // Each key must equal its contract's subsystem. Example: key 'mixer' with subsystem 'mixer'
      // passes, while a null key or value throws.
      if (entry.getKey() == null
          || entry.getValue() == null
          || !entry.getKey().equals(entry.getValue().subsystem())) {
        throw new IllegalArgumentException("Mismatched observed rework identity");
      }
    }
    Map<String, MaintenanceAutonomousSupervisor.VerifiedChange> prepared =
        new LinkedHashMap<>();
    Map<String, String> progress = new LinkedHashMap<>();
    MaintenanceCapabilityStudio workshop =
        new MaintenanceCapabilityStudio(store, scope, logger);
    // A TreeMap gives a sorted processing order regardless of the caller's map type. Null keys,
    // which it would refuse, were already rejected above.
    for (Map.Entry<String, MaintenanceAutonomousRepair.Contract> entry :
        new TreeMap<>(observations).entrySet()) {
      MaintenanceAutonomousRepair.Contract contract = entry.getValue();
      // The lesson is built from the contract's inventories and named with a 'rework:' prefix.
      MaintenanceCapabilityLearner.Lesson lesson =
          new MaintenanceCapabilityLearner.Lesson(
              "rework:" + contract.subsystem(),
              contract.arity(),
              contract.inputInventory(),
              contract.constantInventory(),
              contract.observed(),
              contract.depth(),
              contract.operatorInventory());
      String origin = "world_observed_rework_contract";
      MaintenanceCapabilityStudio.Result generated;
      try {
        generated =
            workshop.investigate(
                new MaintenanceCapabilityStudio.Request(
                    lesson, contract.independent(), origin, contract.subsystem()));
      } catch (IllegalArgumentException insufficient) {
        // Only the studio's 'Lesson not solved by' message triggers the discovery fallback. Any
        // other IllegalArgumentException propagates.
        if (insufficient.getMessage() == null
            || !insufficient.getMessage().startsWith("Lesson not solved by")) {
          throw insufficient;
        }
        // An unsolved lesson falls back to discovering a different lesson for the same contract.
        MaintenanceCapabilityDiscovery.Discovery discovered =
            MaintenanceCapabilityDiscovery.discover(contract);
        // Returns before the supervisor sees anything. progress holds the keys processed so far
        // plus this one.
        if (discovered == null) {
          progress.put(entry.getKey(), "NEEDS_INDEPENDENT_CONTRACT_OR_VERIFIED_GRAMMAR");
          return new MaintenanceAutonomousSupervisor.ReworkOutcome(
              "REWORK_RESEARCH_PENDING_NO_PARTIAL_INSTALL", false, progress);
        }
        // The second attempt is not guarded, so a failure on the discovered lesson propagates to
        // the caller.
        generated =
            workshop.investigate(
                new MaintenanceCapabilityStudio.Request(
                    discovered.lesson(),
                    contract.independent(),
                    origin,
                    contract.subsystem()));
      }
      progress.put(entry.getKey(), "GENERATED_JVM_PENDING_SUPERVISOR_RECHECK");
      prepared.put(
          entry.getKey(), new MaintenanceAutonomousSupervisor.VerifiedChange(contract, generated));
    }
    // Reached only after every contract was prepared. The checkpoint, which is null from the
    // public overload, is passed through.
    return supervisor.adoptVerifiedRework(prepared, checkpoint);
  }

  /** Synthesizes bridge providers for missing capabilities until no further one can be added. */
  private void investigateMissingBridges(
      Task task, Set<String> liveArtifacts, Map<String, Provider> availableProviders) {
    // Loops until a full pass over the recipes builds nothing. Each pass re-diagnoses against the
    // growing map and builds every recipe whose capability is listed as missing and whose provider
    // id is not yet registered. One new bridge can make another capability missing-but-reachable,
    // which is why the loop repeats.
    boolean grew;
    do {
      grew = false;
      MaintenanceWorkflowPlanner.Diagnosis gap =
          MaintenanceWorkflowPlanner.diagnose(
              liveArtifacts,
              task.goals(),
              availableProviders.values().stream().map(Provider::contract).toList());
      for (MaintenanceGeneratedBridgeFoundry.Recipe recipe : bridgeRecipes.values()) {
        if (!gap.missingProviders().contains(recipe.capability())
            || providers.containsKey(recipe.providerId())) {
          continue;
        }
        Provider synthesized =
            MaintenanceGeneratedBridgeFoundry.provider(recipe, store, scope, logger);
        register(synthesized);
        // The provider is registered first, so the containsKey test skips this recipe on the next
        // pass.
        availableProviders.put(recipe.providerId(), synthesized);
        grew = true;
      }
    } while (grew);
  }

  /**
   * Returns provider candidates that lie on the missing capability's dependency closure.
   * Intermediate providers are probed as potential branch members by asking the foundry again
   * with their outputs provisionally witnessed.
   */
  private List<Provider> relevantEngineeringProposals(
      EngineeringFoundry foundry,
      Task task,
      String missing,
      Set<String> witnessed,
      Map<String, Set<String>> blocked)
      throws RuntimeException {
    // The foundry receives an immutable copy of the witnesses and cannot alter the caller's set.
    List<Provider> first =
        foundry.investigate(task, missing, Set.copyOf(witnessed), blocked);
    if (first == null || first.isEmpty()) {
      return List.of();
    }
    // Proposals are deduplicated by contract id, keeping the first one and dropping nulls.
    LinkedHashMap<String, Provider> all = new LinkedHashMap<>();
    for (Provider candidate : first) {
      if (candidate != null) {
        all.putIfAbsent(candidate.contract().id(), candidate);
      }
    }
    // Each proposal that does not itself produce the missing capability is an intermediate. The
    // foundry is asked again as if that intermediate's outputs were witnessed, and only follow-ups
    // that consume one of those outputs are kept.
    for (Provider intermediate : first) {
      if (intermediate == null || intermediate.contract().produces().contains(missing)) {
        continue;
      }
      Set<String> provisional = new HashSet<>(witnessed);
      provisional.addAll(intermediate.contract().produces());
      // An intermediate that adds no new witness is skipped, since the query would repeat the
      // first one.
      if (provisional.size() == witnessed.size()) {
        continue;
      }
      List<Provider> next = foundry.investigate(task, missing, Set.copyOf(provisional), blocked);
      if (next == null) {
        continue;
      }
      for (Provider candidate : next) {
        // Example: the intermediate produces {x}. A follow-up requiring {x, y} is kept, and one
        // requiring only {y} is not.
        if (candidate != null
            && !Collections.disjoint(candidate.contract().requires(), intermediate.contract().produces())) {
          all.putIfAbsent(candidate.contract().id(), candidate);
        }
      }
    }
    // Backward closure from the missing capability: the requirements of each candidate that
    // produces something demanded are added until nothing changes. Example: missing m, A:
    // {x}->{m}, B: {}->{x}, C: {}->{z} gives demanded {m, x}, so C is dropped.
    Set<String> demanded = new HashSet<>(Set.of(missing));
    boolean grew;
    do {
      grew = false;
      for (Provider candidate : all.values()) {
        if (!Collections.disjoint(candidate.contract().produces(), demanded)) {
          grew |= demanded.addAll(candidate.contract().requires());
        }
      }
    } while (grew);
    ArrayList<Provider> accepted = new ArrayList<>();
    // A candidate is accepted if it produces something demanded and does not already require
    // everything it produces. A candidate with an empty produces set is dropped, because any
    // requires set contains the empty set.
    for (Provider candidate : all.values()) {
      if (!Collections.disjoint(candidate.contract().produces(), demanded)
          && !candidate.contract().requires().containsAll(candidate.contract().produces())) {
        accepted.add(candidate);
      }
    }
    return accepted;
  }

  /** Advances every simultaneous provider gap before the next execution attempt. */
  private void discoverMissingEngineering(
      Task task,
      Set<String> witnessed,
      Map<String, Provider> available,
      Set<String> examined,
      List<EngineeringFoundry> localMethods,
      List<String> failures,
      Map<String, String> selfResearch) {
    // Nothing to ask when there are no base, self or run-local methods.
    if (engineeringFoundries.isEmpty()
        && selfEngineeringFoundries.isEmpty()
        && localMethods.isEmpty()) {
      return;
    }
    // Each missing capability is asked about once per distinct question. Proposals from the run's
    // methods are admitted, and only if none of them extended the capability are the
    // self-engineering foundries asked for new methods, which are tried at once. The outcome of
    // self research goes into selfResearch, keyed by capability and evidence state.
    MaintenanceWorkflowPlanner.Diagnosis diagnosis =
        MaintenanceWorkflowPlanner.diagnose(
            witnessed,
            task.goals(),
            available.values().stream().map(Provider::contract).toList());
    // Re-ask after state changes or after new failure evidence, but never the same question twice.
    String evidence = String.join(",", witnessed.stream().sorted().toList());
    // Failure entries have the form 'provider:code'. Only the part after the first colon is kept,
    // then deduplicated and sorted, so ['a:X', 'b:X', 'c:Y'] gives [X, Y].
    List<String> failureKinds =
        failures.stream()
            .map(
                f -> {
                  int colon = f.indexOf(':');
                  return colon < 0 ? f : f.substring(colon + 1);
                })
            .distinct()
            .sorted()
            .toList();
    // Sorted so questions are asked, and methods proposed, in a stable order.
    for (String missing : diagnosis.missingProviders().stream().sorted().toList()) {
      // The question combines the task, its witness hash, the current witnesses, the missing
      // capability and the failure kinds. examined lasts for the whole expand call, so a repeated
      // question is skipped, and a new witness or failure kind makes it a new question.
      String question =
          task.identity()
              + "|"
              + task.witnessHash()
              + "|"
              + evidence
              + "|"
              + missing
              + "|"
              + String.join(",", failureKinds);
      if (!examined.add(question)) {
        continue;
      }
      boolean extended = false;
      // Iterates a copy because self-engineering below appends to localMethods. A method added for
      // one missing capability takes part in the questions for later ones.
      for (EngineeringFoundry foundry : List.copyOf(localMethods)) {
        List<Provider> proposals;
        try {
          proposals =
              relevantEngineeringProposals(foundry, task, missing, witnessed, diagnosis.blockedProviders());
        } catch (RuntimeException unsafe) {
          // A throwing method is logged and skipped, and the other methods still run.
          logger.accept(
              "AO_MINIMAL phase=ENGINEERING_GAP_RESEARCH_INCONCLUSIVE capability="
                  + missing
                  + " reason="
                  + unsafe.getClass().getSimpleName()
                  + " authority=NONE");
          continue;
        }
        // The non-short-circuit |= evaluates every method's proposals, even after an earlier one
        // succeeded.
        extended |= admitEngineeringProposals(proposals, missing, available);
      }
      if (!extended && !selfEngineeringFoundries.isEmpty()) {
        // The problem code tells apart no recorded failure kinds from failures recorded earlier in
        // this run.
        SelfAssessment assessment =
            new SelfAssessment(
                failureKinds.isEmpty()
                    ? "BUILDER_HAS_NO_METHOD_FOR_MISSING_CAPABILITY"
                    : "BUILDER_METHOD_FAILED_NEEDS_SELF_REWORK",
                missing,
                Set.copyOf(witnessed),
                diagnosis.reachable(),
                diagnosis.blockedProviders(),
                failureKinds);
        // The key is the capability plus the first 12 hex characters of a hash over the witnesses
        // and failure kinds, so research is tracked per evidence state. expand later splits the
        // key at the first '@'.
        String selfKey =
            missing + "@"
                + Digests.sha256(evidence + "|" + failureKinds).substring(0, 12);
        boolean recovered = false;
        for (SelfEngineeringFoundry selfFoundry : selfEngineeringFoundries) {
          List<EngineeringFoundry> improvements;
          try {
            improvements = selfFoundry.improve(task, assessment);
          } catch (RuntimeException incomplete) {
            // put overwrites, so within one key the latest inconclusive or unusable outcome
            // replaces earlier ones.
            selfResearch.put(
                selfKey, "SELF_RESEARCH_INCONCLUSIVE:" + incomplete.getClass().getSimpleName());
            continue;
          }
          if (improvements == null) {
            continue;
          }
          for (EngineeringFoundry proposedMethod : improvements) {
            if (proposedMethod == null) {
              continue;
            }
            List<Provider> proposed;
            try {
              proposed =
                  relevantEngineeringProposals(
                      proposedMethod, task, missing, witnessed, diagnosis.blockedProviders());
            } catch (RuntimeException invalid) {
              selfResearch.put(
                  selfKey, "SELF_METHOD_UNUSABLE:" + invalid.getClass().getSimpleName());
              continue;
            }
            // A method that admitted at least one provider is kept in localMethods, the run's
            // copy, so it does not reach the shared foundry list.
            if (admitEngineeringProposals(proposed, missing, available)) {
              localMethods.add(proposedMethod);
              recovered = true;
              selfResearch.put(selfKey, "SELF_CONSTRUCTION_METHOD_PROPOSED_WITNESS_PENDING");
              logger.accept(
                  "AO_MINIMAL phase=AUTOBUILDER_SELF_METHOD_PROPOSED for="
                      + missing
                      + " evidence="
                      + assessment.problemCode()
                      + " authority=NONE");
            }
          }
        }
        // putIfAbsent keeps any more specific outcome already recorded under this key.
        if (!recovered) {
          selfResearch.putIfAbsent(selfKey, "SELF_CONSTRUCTION_METHOD_NOT_YET_AVAILABLE_RESEARCH_RETAINED");
        }
      }
    }
  }

  /**
   * Registers each non-null candidate whose id is new to both the working map and the registry and
   * that produces something it does not require. Returns whether any was added. Admitted providers
   * are not run here; they must still pass expand's witness checks when executed.
   */
  private boolean admitEngineeringProposals(
      List<Provider> proposals, String missing, Map<String, Provider> available) {
    boolean added = false;
    if (proposals == null) {
      return false;
    }
    for (Provider candidate : proposals) {
      if (candidate == null
          || available.containsKey(candidate.contract().id())
          || providers.containsKey(candidate.contract().id())
          || candidate.contract().requires().containsAll(candidate.contract().produces())) {
        continue;
      }
      register(candidate);
      available.put(candidate.contract().id(), candidate);
      added = true;
      logger.accept(
          "AO_MINIMAL phase=ENGINEERING_MISSING_PROVIDER_CONSTRUCTED capability="
              + missing
              + " provider="
              + candidate.contract().id()
              + " status=UNEXECUTED_NEEDS_INDEPENDENT_WITNESS authority=NONE");
    }
    return added;
  }

  /**
   * Carries the failing provider id next to the original cause. expand attributes the failure by
   * this id and derives the code from the cause, because this wrapper's own message contains no
   * code token.
   */
  private static final class ToolFailure extends IOException {
    private final String provider;

    ToolFailure(String provider, Throwable cause) {
      super("Capability provider failed: " + provider, cause);
      this.provider = provider;
    }
  }

  /**
   * Builds an array-rewrite provider with the same four requirements and the same output as
   * synthesize-array-alias-rewrite, driven instead by the grammar autobuilder. expand adds it with
   * cost 2 when a stored hint matches, and the recovery foundry offers it with cost 7.
   */
  private Provider observedArrayGrammarProvider(String id, long cost) {
    return new Provider(
        new MaintenanceWorkflowPlanner.Tool(
            id,
            Set.of(
                "array-alias-shadow-replayed",
                "state-write-guard-ready",
                "reference-access-guard-ready",
                "alias-provenance-guard-ready"),
            Set.of("array-alias-lab-verified"),
            cost),
        (observed, prior) -> {
          // For the inherited variant the research hint is looked up again at execution time, so a
          // hint that no longer matches the image makes this provider fail instead of running.
          if ("synthesize-array-inherited-grammar".equals(id)
              && MaintenanceArrayGrammarKnowledge.matchingResearchHint(
                      store,
                      observed.callbackImage(),
                      observed.method(),
                      observed.descriptor())
                  == null) {
            throw new IOException("Portable grammar no longer matches this bytecode");
          }
          MaintenanceArrayGrammarAutobuilder.Verified generated =
              MaintenanceArrayGrammarAutobuilder.retainAndVerify(
                  store, scope, observed.callbackImage(), observed.method(), observed.descriptor());
          // Any other status goes into the exception message, where failureCode can pick it up.
          if (!"ARRAY_GRAMMAR_FRESH_REPLAY_VERIFIED_LAB_ONLY".equals(generated.status())) {
            throw new IOException(
                "Generated grammar not yet executable: " + generated.status());
          }
          if ("synthesize-array-inherited-grammar".equals(id)) {
            logger.accept(
                "AO_MINIMAL phase=PORTABLE_GRAMMAR_REGENERATED_AND_RETESTED owner="
                    + observed.owner()
                    + " method="
                    + observed.method()
                    + " authority=NONE_LAB_ONLY");
          }
          // Content is the raw SHA of the generated candidate bytes, and the origin carries both
          // the generation id and the review id.
          return Map.of(
              "array-alias-lab-verified",
              new MaintenanceWorkflowPlanner.Artifact(
                  "array-alias-lab-verified",
                  MaintenanceDynamicPrearmBridge.rawSha(generated.candidate()),
                  "observed_bytecode_generated_array_grammar_fresh_verified:"
                      + generated.id()
                      + ":"
                      + generated.reviewId()
                      + ":NO_LIVE_AUTHORITY"));
        });
  }

  /** Registers AO-local generators only, with proof of identity and inputs at every step. */
  public MaintenanceCapabilityAutobuilder registerKnownFoundries() {
    // Registers the fixed chain: three guards and the array shadow from observed-node, array and
    // state rewrites that each need a shadow plus all three guards, then the vector shadow, vector
    // rewrite and vector trace proof, plus one recovery foundry. Calling this twice throws at the
    // first duplicate id.
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-state-write-guard", Set.of("observed-node"), Set.of("state-write-guard-ready"), 1),
            (task, prior) -> {
              // The image is inspected again instead of trusting the task, and the study's owner
              // and image hash must match the task's.
              MaintenanceMethodEffectAnalyzer.Study study =
                  MaintenanceMethodEffectAnalyzer.inspect(task.callbackImage());
              if (!task.owner().equals(study.owner()) || !task.sourceHash().equals(study.imageSha256())) {
                throw new IOException("State-write guard source differs from observed task");
              }
              MaintenanceWorkflowPlanner.Artifact inventory =
                  verifyObservedStateWrites(task.callbackImage(), study);
              // Candidate and baseline are the same image, so the guard must report only preserved
              // write sites. The guard is thereby exercised on the current source before the
              // capability is claimed.
              MaintenanceStateWriteWitnessFoundry.RewriteGuard selfCheck =
                  MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(
                      task.callbackImage(), task.callbackImage());
              if (!"WRITE_SITES_PRESERVED_ONLY".equals(selfCheck.status())
                  || !task.sourceHash().equals(selfCheck.baselineSha256())) {
                throw new IOException("Generated source write guard did not execute");
              }
              // The content hash comes from the inventory, which ties the guard witness to the
              // replayed write-site certificate.
              return Map.of(
                  "state-write-guard-ready",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-write-guard-ready",
                      inventory.contentHash(),
                      "exact_callback_ao_local_generated_guard:" + inventory.origin()));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-reference-access-guard",
                Set.of("observed-node"),
                Set.of("reference-access-guard-ready"),
                1),
            (task, prior) -> {
              MaintenanceMethodEffectAnalyzer.Study study =
                  MaintenanceMethodEffectAnalyzer.inspect(task.callbackImage());
              if (!task.owner().equals(study.owner()) || !task.sourceHash().equals(study.imageSha256())) {
                throw new IOException("Reference guard task source differs");
              }
              MaintenanceWorkflowPlanner.Artifact inventory =
                  verifyObservedReferenceFootprint(task.callbackImage(), study);
              // Self-check with identical images, as in the write guard. The baseline hash must
              // equal the task's source hash.
              MaintenanceReferenceFootprintFoundry.RewriteGuard selfCheck =
                  MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(
                      task.callbackImage(), task.callbackImage());
              if (!"REFERENCE_SITES_PRESERVED_ONLY".equals(selfCheck.status())
                  || !task.sourceHash().equals(selfCheck.baselineSha256())) {
                throw new IOException("Generated reference guard could not recheck current source");
              }
              return Map.of(
                  "reference-access-guard-ready",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "reference-access-guard-ready",
                      inventory.contentHash(),
                      "exact_callback_generated_reference_guard:" + inventory.origin()));
            }));
    // Requires the reference guard, so the planner can schedule this only after
    // derive-reference-access-guard has been witnessed.
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-alias-provenance-guard",
                Set.of("observed-node", "reference-access-guard-ready"),
                Set.of("alias-provenance-guard-ready"),
                2),
            (task, prior) -> {
              MaintenanceMethodEffectAnalyzer.Study study =
                  MaintenanceMethodEffectAnalyzer.inspect(task.callbackImage());
              if (!task.owner().equals(study.owner()) || !task.sourceHash().equals(study.imageSha256())) {
                throw new IOException("Alias provenance source differs from observed task");
              }
              MaintenanceWorkflowPlanner.Artifact inventory =
                  verifyObservedAliasProvenance(task.callbackImage(), study);
              MaintenanceAliasProvenanceFoundry.RewriteGuard selfCheck =
                  MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(
                      task.callbackImage(), task.callbackImage());
              // This guard compares originalSha256, where the other two guards compare
              // baselineSha256.
              if (!"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(selfCheck.status())
                  || !task.sourceHash().equals(selfCheck.originalSha256())) {
                throw new IOException("Generated provenance guard has unresolved control-flow analysis");
              }
              return Map.of(
                  "alias-provenance-guard-ready",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "alias-provenance-guard-ready",
                      inventory.contentHash(),
                      "exact_callback_generated_conservative_alias_guard:" + inventory.origin()));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-array-alias-shadow-oracle",
                Set.of("observed-node"),
                Set.of("array-alias-shadow-replayed"),
                3),
            (task, prior) -> {
              MaintenanceMethodEffectAnalyzer.Study study =
                  MaintenanceMethodEffectAnalyzer.inspect(task.callbackImage());
              if (!task.owner().equals(study.owner()) || !task.sourceHash().equals(study.imageSha256())) {
                throw new IOException("Array oracle callback identity differs");
              }
              // The shadow replay runs against this store and scope. Only the exact no-authority
              // status is accepted.
              MaintenanceArrayAliasTransactionFoundry.Research receipt =
                  MaintenanceArrayAliasTransactionFoundry.verifyObserved(
                      store, scope, task.callbackImage(), task.method(), task.descriptor());
              if (!"ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY"
                  .equals(receipt.status())) {
                throw new IOException("Array-state shadow could not be independently replayed");
              }
              return Map.of(
                  "array-alias-shadow-replayed",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "array-alias-shadow-replayed",
                      receipt.traceSha256(),
                      "current_scope_isolated_array_state_jvm_replay:" + receipt.id()));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "synthesize-array-alias-rewrite",
                Set.of(
                    "array-alias-shadow-replayed",
                    "state-write-guard-ready",
                    "reference-access-guard-ready",
                    "alias-provenance-guard-ready"),
                Set.of("array-alias-lab-verified"),
                4),
            (task, prior) -> {
              // Search probes and review probes come from separate calls, and the candidate is
              // rechecked with the second set.
              java.util.List<MaintenanceArrayAliasTransactionFoundry.Probe>
                  probes = MaintenanceArrayAliasTransactionFoundry.probesFor(task.descriptor());
              MaintenanceArrayAliasRewriteWorkbench.Proposal plan =
                  MaintenanceArrayAliasRewriteWorkbench.explore(
                      task.callbackImage(), task.method(), task.descriptor(), probes);
              if (!"ARRAY_REWRITE_SHADOW_VERIFIED_NO_RUNTIME_AUTHORITY"
                  .equals(plan.status())) {
                throw new IOException("No verified array rewrite: " + plan.status());
              }
              String id =
                  MaintenanceArrayAliasRewriteWorkbench.retain(
                      store, scope, plan, task.method(), task.descriptor());
              MaintenanceArrayAliasRewriteWorkbench.FreshReview review =
                  MaintenanceArrayAliasRewriteWorkbench.recheckWithFreshProbes(
                      store,
                      scope,
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      id,
                      MaintenanceArrayAliasTransactionFoundry.freshProbesFor(task.descriptor()));
              // The reviewed candidate must be the retained one, matched by id and byte for byte.
              if (!"ARRAY_CANDIDATE_RECHECKED_FRESH_LAB_ONLY".equals(review.status())
                  || !id.equals(review.candidateId())
                  || !java.util.Arrays.equals(plan.candidate(), review.candidate())) {
                throw new IOException(
                    "Array candidate fresh-oracle review: " + review.status());
              }
              return Map.of(
                  "array-alias-lab-verified",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "array-alias-lab-verified",
                      plan.candidateHash(),
                      "current_scope_array_state_rewrite_fresh_replay_no_runtime_authority:"
                          + id
                          + ":"
                          + review.reviewId()));
            }));
    // Offers the observed-grammar provider at cost 7 only when synthesize-array-alias-rewrite
    // failed with exactly ARRAY_REWRITE_NO_CURRENT_GRAMMAR_MATCH, the descriptor's ABI is
    // supported and all four prerequisites are witnessed. Otherwise it proposes nothing.
    registerRecoveryFoundry(
        (task, failedProvider, code, witnesses) -> {
          if ("synthesize-array-alias-rewrite".equals(failedProvider)
              && "ARRAY_REWRITE_NO_CURRENT_GRAMMAR_MATCH".equals(code)
              && MaintenanceArrayAliasTransactionFoundry.supportsAbi(task.descriptor())
              && witnesses.containsAll(
                  Set.of(
                      "array-alias-shadow-replayed",
                      "state-write-guard-ready",
                      "reference-access-guard-ready",
                      "alias-provenance-guard-ready"))) {
            return List.of(
                observedArrayGrammarProvider(
                    "synthesize-array-observed-grammar", 7));
          }
          return List.of();
        });
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-state-shadow",
                Set.of("observed-node"),
                Set.of("state-shadow-verified"),
                2),
            (task, prior) -> {
              // The derived adapter is retained, then reopened from the store, and the reopened id
              // must equal the retained one.
              MaintenanceStateSnapshotFoundry.Adapter adapter =
                  MaintenanceStateSnapshotFoundry.derive(
                      task.callbackImage(), task.method(), task.descriptor());
              String id = MaintenanceStateSnapshotFoundry.retain(store, scope, adapter);
              MaintenanceStateSnapshotFoundry.Reopened reopened =
                  MaintenanceStateSnapshotFoundry.reopen(
                      store, scope, task.callbackImage(), task.method(), task.descriptor());
              if (!"SHADOW_VERIFIER_RECHECKED_AO_LOCAL_ONLY".equals(reopened.status())
                  || !id.equals(reopened.id())) {
                throw new IOException("Generated shadow failed current-scope check");
              }
              // Every independent sample is run through the adapter. No return value is used here,
              // so a throw from any sample is what fails the provider.
              for (MaintenanceStateSnapshotFoundry.Sample sample : task.independent()) {
                MaintenanceStateSnapshotFoundry.sample(adapter, sample);
              }
              return Map.of(
                  "state-shadow-verified",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-shadow-verified",
                      MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()),
                      "current_session_generated_and_executed_shadow:" + id));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "synthesize-state-rewrite",
                Set.of(
                    "state-shadow-verified",
                    "state-write-guard-ready",
                    "reference-access-guard-ready",
                    "alias-provenance-guard-ready"),
                Set.of("state-lab-verified"),
                3),
            (task, prior) -> {
              // The rewrite search uses the task's independent snapshot samples as evidence.
              MaintenanceStatefulRewriteWorkbench.Proposal proposal =
                  MaintenanceStatefulRewriteWorkbench.explore(
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      task.independent());
              if (!"STATE_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
                  .equals(proposal.status())) {
                throw new IOException(
                    "No verified rewrite from present grammar: " + proposal.status());
              }
              String id =
                  MaintenanceStatefulRewriteWorkbench.retain(
                      store, scope, proposal, task.owner(), task.method(), task.descriptor());
              MaintenanceStatefulRewriteWorkbench.Reopened rechecked =
                  MaintenanceStatefulRewriteWorkbench.reopen(
                      store,
                      scope,
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      task.independent());
              // Reopening must reproduce the same id and identical candidate bytes.
              if (!"STATE_CANDIDATE_REOPENED_LAB_ONLY".equals(rechecked.status())
                  || !id.equals(rechecked.id())
                  || !java.util.Arrays.equals(proposal.candidate(), rechecked.candidate())) {
                throw new IOException(
                    "Generated state candidate failed exact evidence recheck");
              }
              return Map.of(
                  "state-lab-verified",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-lab-verified",
                      proposal.candidateSha256(),
                      "current_session_verified_state_rewrite:" + id));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-state-vector-shadow",
                Set.of("observed-node"),
                Set.of("state-vector-shadow-verified"),
                2),
            (task, prior) -> {
              MaintenanceStateVectorFoundry.Adapter adapter =
                  MaintenanceStateVectorFoundry.derive(
                      task.callbackImage(), task.method(), task.descriptor());
              // The check follows derivation, so a task without vector samples, such as one from
              // the short Task constructor, fails here unless derive throws first.
              if (task.vectorIndependent().isEmpty()) {
                throw new IOException("State vector requires independently supplied probes");
              }
              String id = MaintenanceStateVectorFoundry.retain(store, scope, adapter);
              MaintenanceStateVectorFoundry.Reopened rechecked =
                  MaintenanceStateVectorFoundry.reopen(
                      store, scope, task.callbackImage(), task.method(), task.descriptor());
              if (!"VECTOR_VERIFIER_RECHECKED_AO_LOCAL_ONLY".equals(rechecked.status())
                  || !id.equals(rechecked.id())) {
                throw new IOException("Generated vector shadow failed integrity recheck");
              }
              for (MaintenanceStateVectorFoundry.Sample probe : task.vectorIndependent()) {
                MaintenanceStateVectorFoundry.sample(adapter, probe);
              }
              return Map.of(
                  "state-vector-shadow-verified",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-vector-shadow-verified",
                      MaintenanceDynamicPrearmBridge.rawSha(adapter.shadowImage()),
                      "current_session_generated_and_executed_vector:" + id));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "synthesize-state-vector-rewrite",
                Set.of(
                    "state-vector-shadow-verified",
                    "state-write-guard-ready",
                    "reference-access-guard-ready",
                    "alias-provenance-guard-ready"),
                Set.of("state-vector-lab-verified"),
                3),
            (task, prior) -> {
              // Checked before the search, so a rewrite is never explored without multi-cell
              // samples.
              if (task.vectorIndependent().isEmpty()) {
                throw new IOException("Vector rewrite requires independent multi-cell evidence");
              }
              MaintenanceStateVectorRewriteWorkbench.Proposal proposal =
                  MaintenanceStateVectorRewriteWorkbench.explore(
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      task.vectorIndependent());
              if (!"VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
                  .equals(proposal.status())) {
                throw new IOException(
                    "Current algebraic grammar has no verified vector rewrite: " + proposal.status());
              }
              String id =
                  MaintenanceStateVectorRewriteWorkbench.retain(
                      store, scope, proposal, task.owner(), task.method(), task.descriptor());
              MaintenanceStateVectorRewriteWorkbench.Reopened reopened =
                  MaintenanceStateVectorRewriteWorkbench.reopen(
                      store,
                      scope,
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      task.vectorIndependent());
              if (!"VECTOR_CANDIDATE_REOPENED_AO_LOCAL_LAB_ONLY".equals(reopened.status())
                  || !id.equals(reopened.id())
                  || !java.util.Arrays.equals(proposal.candidate(), reopened.candidate())) {
                throw new IOException("Generated vector candidate was not reproducible");
              }
              return Map.of(
                  "state-vector-lab-verified",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-vector-lab-verified",
                      proposal.candidateSha256(),
                      "current_session_verified_vector_state_rewrite:" + id));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "prove-state-vector-trace",
                Set.of("state-vector-lab-verified"),
                Set.of("state-vector-trace-proven"),
                2),
            (task, prior) -> {
              // Runs the vector rewrite search again instead of reading the prior artifact, so the
              // proof is taken over a candidate produced in this execution.
              MaintenanceStateVectorRewriteWorkbench.Proposal proposal =
                  MaintenanceStateVectorRewriteWorkbench.explore(
                      task.callbackImage(),
                      task.method(),
                      task.descriptor(),
                      task.vectorIndependent());
              if (!"VECTOR_REWRITE_SHADOW_VERIFIED_NO_LIVE_AUTHORITY"
                  .equals(proposal.status())) {
                throw new IOException("Cannot prove a vector with no runnable candidate");
              }
              MaintenanceVectorTraceProof.Proof proof =
                  MaintenanceVectorTraceProof.verify(
                      task.callbackImage(),
                      proposal.candidate(),
                      task.method(),
                      task.descriptor());
              if (!proof.accepted()) {
                throw new IOException("Vector trace differs: " + proof.status());
              }
              // Retained first, then reopened. reopen must return the exact reopened-status
              // string.
              MaintenanceVectorTraceProof.retain(store, scope, proof);
              if (!"VECTOR_TRACE_REOPENED_EXACT_SCOPE_NO_AUTHORITY"
                  .equals(
                      MaintenanceVectorTraceProof.reopen(
                          store,
                          scope,
                          task.callbackImage(),
                          proposal.candidate(),
                          task.method(),
                          task.descriptor()))) {
                throw new IOException("Vector identity proof cannot be reopened");
              }
              // Content is the proof certificate hash, not the candidate's hash.
              return Map.of(
                  "state-vector-trace-proven",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-vector-trace-proven",
                      proof.certificateSha256(),
                      "exact_source_derived_algebraic_identity_no_live_authority"));
            }));
    return this;
  }

  /** Adds the dormant vector BOOT staging step only for a real captured BOOT callback. */
  public MaintenanceCapabilityAutobuilder registerVectorPrearm(
      MaintenancePredefinitionWitnessSource.Captured callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Missing real BOOT callback");
    }
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "stage-state-vector-boot-dormant",
                Set.of("state-vector-trace-proven"),
                Set.of("state-vector-boot-dormant"),
                4),
            (task, prior) -> {
              // The task must be the captured callback: same image bytes, same before-node hash
              // and same target owner. It must also carry vector samples.
              if (!java.util.Arrays.equals(task.callbackImage(), callback.before())
                  || !task.sourceHash().equals(callback.receipt().beforeNodeHash())
                  || !task.owner().equals(callback.receipt().target())
                  || task.vectorIndependent().isEmpty()) {
                throw new IOException("BOOT capture does not match current vector investigation");
              }
              MaintenanceVectorPrearmBridge.Stage stage =
                  MaintenanceVectorPrearmBridge.stage(
                      store,
                      scope,
                      callback,
                      task.method(),
                      task.descriptor(),
                      task.vectorIndependent());
              if (!"VECTOR_BOOT_DORMANT_STAGED_NEEDS_LIVE_TRANSACTION"
                  .equals(stage.status())) {
                throw new IOException(
                    "No exact dormant vector BOOT adapter: " + stage.status());
              }
              // Content is the stage id rather than a hash of bytes.
              return Map.of(
                  "state-vector-boot-dormant",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "state-vector-boot-dormant",
                      stage.id(),
                      "captured_modlauncher_and_dormant_boot_adapter_no_live_authority"));
            }));
    return this;
  }

  /** Adds the transparent-state contract and dormant BOOT staging only for a real BOOT callback. */
  public MaintenanceCapabilityAutobuilder registerTransparentStatePrearm(
      MaintenancePredefinitionWitnessSource.Captured capture) {
    if (capture == null) {
      throw new IllegalArgumentException("Missing BOOT callback");
    }
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "derive-transparent-state-effect-contract",
                Set.of("observed-node"),
                Set.of("transparent-state-effect-contract-ready"),
                3),
            (task, prior) -> {
              // Drift check against the capture on owner, hash and image. failureCode finds no
              // token in this message, because TRANSPARENT is not a listed prefix and the embedded
              // STATE_ follows '_'. The failure code is therefore 'IOException'.
              if (!task.owner().equals(capture.receipt().target())
                  || !task.sourceHash().equals(capture.receipt().beforeNodeHash())
                  || !java.util.Arrays.equals(task.callbackImage(), capture.before())) {
                throw new IOException("TRANSPARENT_STATE_CALLBACK_DRIFT");
              }
              MaintenanceGeneralIdentityFoundry.Proposal proposal =
                  MaintenanceGeneralIdentityFoundry.propose(
                      task.callbackImage(), task.method(), task.descriptor());
              // A null image or a failed contract check means there is no acceptable identity
              // rewrite.
              if (proposal.image() == null
                  || !MaintenanceTransparentStateRewriteContract.verifies(
                      task.callbackImage(),
                      proposal.image(),
                      task.method(),
                      task.descriptor())) {
                throw new IOException(
                    "TRANSPARENT_STATE_EFFECT_CONTRACT_NEEDS_ORACLE");
              }
              return Map.of(
                  "transparent-state-effect-contract-ready",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "transparent-state-effect-contract-ready",
                      proposal.candidateHash(),
                      "exact_current_callback_independent_effect_order_and_alias_guards_no_grant"));
            }));
    register(
        new Provider(
            new MaintenanceWorkflowPlanner.Tool(
                "stage-transparent-state-boot-dormant",
                Set.of("transparent-state-effect-contract-ready"),
                Set.of("transparent-state-boot-dormant"),
                4),
            (task, prior) -> {
              // Proposes again and requires the candidate hash to equal the contract artifact in
              // prior, so the staged rewrite is the one verified in the earlier step.
              MaintenanceGeneralIdentityFoundry.Proposal proposal =
                  MaintenanceGeneralIdentityFoundry.propose(
                      task.callbackImage(), task.method(), task.descriptor());
              MaintenanceWorkflowPlanner.Artifact verified =
                  prior.get("transparent-state-effect-contract-ready");
              if (verified == null
                  || proposal.image() == null
                  || !verified.contentHash().equals(proposal.candidateHash())
                  || !MaintenanceTransparentStateRewriteContract.verifies(
                      task.callbackImage(),
                      proposal.image(),
                      task.method(),
                      task.descriptor())) {
                throw new IOException("TRANSPARENT_STATE_CONTRACT_STALE");
              }
              // The id is the raw SHA of pack, world, owner, method, descriptor, source hash and
              // candidate hash, so a change in any of them gives a new id.
              String id =
                  MaintenanceDynamicPrearmBridge.rawSha(
                      (scope.pack()
                              + "|"
                              + scope.world()
                              + "|"
                              + task.owner()
                              + "|"
                              + task.method()
                              + "|"
                              + task.descriptor()
                              + "|"
                              + task.sourceHash()
                              + "|"
                              + proposal.candidateHash())
                          .getBytes(java.nio.charset.StandardCharsets.UTF_8));
              // Reopen comes first. Staging happens only when no dormant selection exists for this
              // id, and then the reopen is repeated.
              MaintenanceTypedIdentityPrearmBridge.Reopened selection =
                  MaintenanceTypedIdentityPrearmBridge.reopen(store, scope, id);
              if (!"TYPED_IDENTITY_REOPENED_EXACT_SCOPE_DORMANT"
                  .equals(selection.status())) {
                MaintenanceTypedIdentityPrearmBridge.Result staged =
                    MaintenanceTypedIdentityPrearmBridge.stage(store, scope, capture);
                if (!"TYPED_IDENTITY_BOOT_DORMANT_STAGED"
                    .equals(staged.status())) {
                  throw new IOException("TRANSPARENT_STATE_BOOT_STAGE_UNAVAILABLE");
                }
                selection =
                    MaintenanceTypedIdentityPrearmBridge.reopen(store, scope, id);
              }
              // On either path, the selection must match the task's method, descriptor, owner and
              // original image bytes.
              if (!"TYPED_IDENTITY_REOPENED_EXACT_SCOPE_DORMANT"
                      .equals(selection.status())
                  || !task.method().equals(selection.method())
                  || !task.descriptor().equals(selection.descriptor())
                  || !task.owner().equals(selection.target())
                  || !java.util.Arrays.equals(
                      task.callbackImage(), selection.original())) {
                throw new IOException("TRANSPARENT_STATE_PREARM_REOPEN_DRIFT");
              }
              return Map.of(
                  "transparent-state-boot-dormant",
                  new MaintenanceWorkflowPlanner.Artifact(
                      "transparent-state-boot-dormant",
                      id,
                      "current_pack_world_reopened_boot_dormant_immutable_original_no_live_authority"));
            }));
    return this;
  }

  /**
   * Reports one plan execution to the feedback store: against the inherited lesson when one was
   * chosen, otherwise against the executed plan. The context ties it to pack, world, task and
   * witnesses, and elapsed time is clamped at zero. A failure to record is only logged.
   */
  private void recordEngineeringOutcome(
      String lesson,
      MaintenanceWorkflowPlanner.Plan executedPlan,
      Task task,
      String outcome,
      String code,
      long startedNanos) {
    try {
      String context =
          scope.pack() + "|" + scope.world() + "|" + task.identity() + "|" + task.witnessHash();
      long elapsed = Math.max(0L, System.nanoTime() - startedNanos);
      MaintenanceRepairMethodFeedback feedback = new MaintenanceRepairMethodFeedback(store);
      if (lesson != null) {
        feedback.observe(lesson, context, outcome, code, elapsed);
      } else {
        // Without an inherited lesson, the outcome is recorded against the executed plan itself.
        feedback.observeProcedure(executedPlan, context, outcome, code, elapsed);
      }
      logger.accept(
          "AO_MINIMAL phase=REPAIR_METHOD_EXECUTION_FEEDBACK outcome="
              + outcome
              + " method="
              + (lesson == null ? "fresh_procedure" : lesson)
              + " authority=NONE");
    } catch (IOException | RuntimeException unavailable) {
      logger.accept("AO_MINIMAL phase=REPAIR_METHOD_FEEDBACK_INCONCLUSIVE authority=NONE");
    }
  }

  /** Plans first; executes one provider only when every declared edge has a local witness. */
  public Result expand(Task task) throws IOException {
    if (task == null) {
      throw new IllegalArgumentException("Missing AO observation");
    }
    // Goals come from the task. The only starting witness is observed-node, whose artifact content
    // is the task's source hash.
    Set<String> required = task.goals();
    Set<String> initial = Set.of("observed-node");
    Map<String, MaintenanceWorkflowPlanner.Artifact> observed =
        Map.of(
            "observed-node",
            new MaintenanceWorkflowPlanner.Artifact("observed-node", task.sourceHash(), "exact_callback_image"));
    // Per-run working set of providers. Failures remove entries here only, while construction
    // paths also add to the shared registry.
    LinkedHashMap<String, Provider> remaining = new LinkedHashMap<>(providers);
    // The inherited-grammar provider goes into this run only, not the registry, at cost 2, and
    // only when a stored research hint matches this image.
    if (required.contains("array-alias-lab-verified")
        && MaintenanceArrayAliasTransactionFoundry.supportsAbi(task.descriptor())) {
      try {
        String hint =
            MaintenanceArrayGrammarKnowledge.matchingResearchHint(
                store, task.callbackImage(), task.method(), task.descriptor());
        if (hint != null) {
          remaining.put(
              "synthesize-array-inherited-grammar",
              observedArrayGrammarProvider("synthesize-array-inherited-grammar", 2));
        }
      } catch (IOException damaged) {
        logger.accept(
            "AO_MINIMAL phase=PORTABLE_GRAMMAR_HINT_UNAVAILABLE reason="
                + damaged.getClass().getSimpleName()
                + " authority=NONE");
      }
    }
    // Verified artifacts keyed by capability. Helpers receive its keySet, a live view, so they see
    // witnesses added later in the loop.
    LinkedHashMap<String, MaintenanceWorkflowPlanner.Artifact> verified = new LinkedHashMap<>(observed);
    // Construction order before the first plan is repair-method seeds, then dormant bridge
    // recipes, then engineering foundries.
    synthesizeFromRepairMethods(task, verified.keySet(), remaining);
    investigateMissingBridges(task, verified.keySet(), remaining);
    // Shared across the run so each distinct engineering question is asked only once.
    HashSet<String> examinedEngineeringQuestions = new HashSet<>();
    ArrayList<EngineeringFoundry> localEngineeringMethods = new ArrayList<>(engineeringFoundries);
    LinkedHashMap<String, String> selfEngineeringResearch = new LinkedHashMap<>();
    ArrayList<String> failures = new ArrayList<>();
    discoverMissingEngineering(
        task,
        verified.keySet(),
        remaining,
        examinedEngineeringQuestions,
        localEngineeringMethods,
        failures,
        selfEngineeringResearch);
    ArrayList<String> attempted = new ArrayList<>();
    ArrayList<MaintenanceWorkflowPlanner.Tool> witnessedSteps = new ArrayList<>();
    LinkedHashMap<String, String> reclassified = new LinkedHashMap<>();
    LinkedHashMap<String, String> unverifiedAlternatives = new LinkedHashMap<>();
    // Default status when no goal artifact, shadow or partial artifact is produced.
    String status = "RESEARCH_NEEDS_VERIFIED_CAPABILITY_PROVIDER";
    String artifact = null;
    // Each pass runs engineering again, plans, may swap in a learned plan or fall back to one
    // frontier provider, and then executes. A partial step or a provider failure continues the
    // loop; full success or no relevant runnable provider leaves it.
    while (!remaining.isEmpty()) {
      discoverMissingEngineering(
          task,
          verified.keySet(),
          remaining,
          examinedEngineeringQuestions,
          localEngineeringMethods,
          failures,
          selfEngineeringResearch);
      // Plans from the current witnesses over all contracts still in the working set.
      MaintenanceWorkflowPlanner.Plan fresh =
          MaintenanceWorkflowPlanner.synthesize(
              verified.keySet(),
              required,
              remaining.values().stream().map(Provider::contract).toList());
      MaintenanceWorkflowPlanner.Plan plan = fresh;
      String selectedTeaching = null;
      // A learned plan replaces a reachable fresh plan only when its adjusted cost is no higher,
      // so ties favour the learned plan. Example: learned 5 against fresh 5 picks learned, while 6
      // against 5 keeps fresh.
      if ("GOAL_REACHABLE".equals(fresh.status())) {
        try {
          MaintenanceRepairMethodKnowledge.Comparison comparison =
              new MaintenanceRepairMethodKnowledge(store)
                  .compareWithFresh(
                      fresh, remaining.values().stream().map(Provider::contract).toList());
          MaintenanceRepairMethodKnowledge.Selection inherited = comparison.learned();
          if (inherited != null && inherited.adjustedCost() <= comparison.adjustedFreshCost()) {
            plan = inherited.plan();
            selectedTeaching = inherited.lesson();
          }
        } catch (IOException teachingUnavailable) {
          logger.accept("AO_MINIMAL phase=REPAIR_METHOD_LEARNING_UNAVAILABLE authority=NONE");
        }
      }
      // When the chosen plan cannot reach the goals, a single-step plan is built for the best
      // frontier provider instead.
      boolean partial = !"GOAL_REACHABLE".equals(plan.status());
      if (partial) {
        // Take the lowest-cost runnable provider on a dependency frontier that might affect the
        // wanted capability, refusing unrelated or non-executable providers.
        Set<String> demanded = new HashSet<>(required);
        boolean grew;
        do {
          grew = false;
          for (Provider provider : remaining.values()) {
            if (!Collections.disjoint(provider.contract().produces(), demanded)) {
              grew |= demanded.addAll(provider.contract().requires());
            }
          }
        } while (grew);
        // A candidate must be runnable (requirements witnessed), still useful (produces something
        // unwitnessed) and relevant (produces a demanded capability). The cheapest wins, then the
        // lower id, so costs 1 for 'b' and 1 for 'a' pick 'a'.
        Provider next =
            remaining.values().stream()
                .filter(p -> verified.keySet().containsAll(p.contract().requires()))
                .filter(p -> !verified.keySet().containsAll(p.contract().produces()))
                .filter(p -> !Collections.disjoint(p.contract().produces(), demanded))
                .min(
                    java.util.Comparator.comparingLong(
                            (Provider p) -> p.contract().estimatedCost())
                        .thenComparing(p -> p.contract().id()))
                .orElse(null);
        if (next == null) {
          // No relevant runnable provider is left, so the loop stops and reports what was
          // verified.
          break;
        }
        // 'GOAL_REACHABLE' here describes only this one step. partial stays true, so success is
        // not claimed.
        plan =
            new MaintenanceWorkflowPlanner.Plan(
                List.of(next.contract()),
                Set.copyOf(verified.keySet()),
                next.contract().produces(),
                next.contract().estimatedCost(),
                "GOAL_REACHABLE");
      }
      // Each plan step gets a wrapper that runs the provider and enforces its contract before the
      // planner accepts the output.
      Map<String, MaintenanceWorkflowPlanner.EvidencedAction> actions = new HashMap<>();
      for (MaintenanceWorkflowPlanner.Tool step : plan.steps()) {
        Provider provider = remaining.get(step.id());
        actions.put(
            step.id(),
            items -> {
              try {
                Map<String, MaintenanceWorkflowPlanner.Artifact> produced =
                    provider.action().execute(task, items);
                if (produced == null) {
                  throw new IOException("Provider has no witnesses");
                }
                Map<String, MaintenanceWorkflowPlanner.Artifact> expected = new HashMap<>();
                Map<String, MaintenanceWorkflowPlanner.Artifact> other = new HashMap<>();
                for (Map.Entry<String, MaintenanceWorkflowPlanner.Artifact> entry :
                    produced.entrySet()) {
                  MaintenanceWorkflowPlanner.Artifact witness = entry.getValue();
                  // An entry counts as contracted only if its key names the artifact and the step
                  // declares it. Everything else, including null artifacts, goes to other for
                  // classification as an alternative.
                  if (witness == null
                      || !entry.getKey().equals(witness.name())
                      || !step.produces().contains(entry.getKey())) {
                    other.put(entry.getKey(), witness);
                    continue;
                  }
                  // A capability produced again must equal its earlier witness, and a differing
                  // one fails the step.
                  MaintenanceWorkflowPlanner.Artifact previous = verified.get(entry.getKey());
                  if (previous != null && !previous.equals(witness)) {
                    throw new IOException("Conflicting contracted witness");
                  }
                  expected.put(entry.getKey(), witness);
                }
                // Checks are rebuilt on each execution: registered checkers first, then recipe
                // rechecks for capabilities still unchecked whose recipe requirements are already
                // verified.
                HashMap<String, MaintenanceWorkflowPlanner.IndependentWitnessCheck> checks =
                    new HashMap<>();
                for (Map.Entry<String, AlternativeWitnessCheck> entry :
                    alternativeChecks.entrySet()) {
                  checks.put(
                      entry.getKey(),
                      witness -> entry.getValue().independentlyVerifies(task, witness));
                }
                for (MaintenanceGeneratedBridgeFoundry.Recipe recipe : bridgeRecipes.values()) {
                  if (checks.containsKey(recipe.capability())
                      || !verified.keySet().containsAll(recipe.requires())) {
                    continue;
                  }
                  // Fixed host code, not the hypothesis, independently regenerates and rechecks
                  // the discovered local decision rule.
                  checks.put(
                      recipe.capability(),
                      witness ->
                          MaintenanceGeneratedBridgeFoundry.independentlyRechecks(
                              recipe, task, verified, witness, store, scope, logger));
                }
                MaintenanceWorkflowPlanner.ClassifiedAlternatives classified =
                    MaintenanceWorkflowPlanner.classifyAlternatives(other, verified, checks);
                // Each unresolved claim is recorded under 'step:label' with its name and hash, or
                // MISSING_RECEIPT, before the step is failed below.
                for (String label : classified.unresolvedClaims()) {
                  MaintenanceWorkflowPlanner.Artifact receipt = other.get(label);
                  unverifiedAlternatives.put(
                      step.id() + ":" + label,
                      receipt == null
                          ? "MISSING_RECEIPT"
                          : receipt.name() + ":" + receipt.contentHash());
                }
                // Accepted alternatives and contracted witnesses are stored before the failure
                // checks below, so they stay in verified even if this step is then rejected.
                verified.putAll(classified.accepted());
                verified.putAll(expected);
                reclassified.putAll(classified.reclassified());
                if (!classified.unresolvedClaims().isEmpty()) {
                  throw new IOException("Unverified alternative capability witness");
                }
                // The step must deliver exactly its declared produces set. Example: declared {a,
                // b} with only a returned fails, after a was already stored.
                if (!expected.keySet().equals(step.produces())) {
                  throw new IOException("Provider returned an independently verified OTHER capability");
                }
                // Only steps that met their contract reach here, and witnessedSteps feeds the
                // learning later on.
                witnessedSteps.add(step);
                attempted.add(step.id());
                return produced;
              } catch (IOException | RuntimeException failure) {
                // Provider failures, including runtime errors, are wrapped so the catch below can
                // tell them apart. Other IOExceptions from executeVerified propagate out of
                // expand.
                throw new ToolFailure(step.id(), failure);
              }
            });
      }
      long engineeringStarted = System.nanoTime();
      try {
        // The planner receives an immutable snapshot of verified, while the wrappers update
        // verified directly.
        Map<String, MaintenanceWorkflowPlanner.Artifact> produced =
            MaintenanceWorkflowPlanner.executeVerified(plan, Map.copyOf(verified), actions);
        if (partial) {
          // One verified bridge expanded the graph. Continue planning; this run has still not
          // reached the requested goals, so it must not be counted as success.
          continue;
        }
        // Goals are sorted and joined as 'goal:hash' from an empty start, so goals {b, a} give
        // '|a:ha|b:hb' before hashing. Each hash is read from the execution result.
        artifact =
            Digests.sha256(
                required.stream()
                    .sorted()
                    .map(g -> g + ":" + produced.get(g).contentHash())
                    .reduce("", (a, b) -> a + "|" + b));
        status = "AO_LOCAL_CAPABILITY_CHAIN_VERIFIED_NO_EXTERNAL_AUTHORITY";
        recordEngineeringOutcome(
            selectedTeaching, plan, task, "VERIFIED", "HOST_WITNESSED", engineeringStarted);
        // Learning the witnessed steps is best effort. The plan's cost is recorded as 0 and its
        // start as observed-node only.
        try {
          new MaintenanceRepairMethodKnowledge(store)
              .learn(
                  new MaintenanceWorkflowPlanner.Plan(
                      witnessedSteps, initial, required, 0L, "GOAL_REACHABLE"),
                  task.identity() + "|" + task.witnessHash() + "|" + artifact);
        } catch (IOException | IllegalArgumentException learningIssue) {
          logger.accept(
              "AO_MINIMAL phase=REPAIR_METHOD_LEARNING_PENDING reason="
                  + learningIssue.getClass().getSimpleName()
                  + " authority=NONE");
        }
      } catch (ToolFailure failed) {
        // Feedback, the attempted list and the 'provider:code' failure entry all take the code
        // from the cause.
        recordEngineeringOutcome(
            selectedTeaching,
            plan,
            task,
            "FAILED",
            failureCode(failed.getCause()),
            engineeringStarted);
        attempted.add(failed.provider);
        failures.add(failed.provider + ":" + failureCode(failed.getCause()));
        // A conflict from a bridge recipe triggers context research on that recipe. A holdout
        // refinement also needs the reconciliation host, and any revised recipe is taught, built
        // and added to this run as an alternative.
        if (failed.getCause()
            instanceof MaintenanceGeneratedBridgeFoundry.ContractConflictException conflict) {
          unverifiedAlternatives.put(
              "research:" + failed.provider,
              "REVISABLE_CONFLICT_RECEIPT:" + conflict.receipt());
          MaintenanceGeneratedBridgeFoundry.Recipe recipe =
              bridgeRecipes.get(failed.provider);
          if (recipe != null) {
            try {
              MaintenanceContractContextResearch.Findings research =
                  MaintenanceContractContextResearch.investigate(store, scope, task, recipe);
              unverifiedAlternatives.put(
                  "context:" + failed.provider,
                  "RESEARCH_ONLY:" + research.status() + ":" + research.receiptId());
              MaintenanceGeneratedBridgeFoundry.Recipe revised = research.revised();
              if ("HOLDOUT_LABEL_REFINEMENT_CANDIDATE".equals(research.status())) {
                revised =
                    independentlyReconcileLabels(task, recipe, revised, research);
                if (revised == null) {
                  unverifiedAlternatives.put(
                      "reconciliation:" + failed.provider,
                      "SECOND_INDEPENDENT_HOST_ORACLE_REQUIRED_NO_PROMOTION");
                }
              }
              // A revised recipe whose provider id is already registered is not rebuilt.
              if (revised != null
                  && !providers.containsKey(revised.providerId())) {
                // A conflict is a hypothesis, not a law. Record the revised recipe, then build its
                // provider as an alternative inside this same plan.
                teachBridge(revised);
                Provider repaired =
                    MaintenanceGeneratedBridgeFoundry.provider(revised, store, scope, logger);
                register(repaired);
                remaining.put(repaired.contract().id(), repaired);
                logger.accept(
                    "AO_MINIMAL phase=CONFLICT_CONTRACT_REVISED_AS_RESEARCH original="
                        + failed.provider
                        + " alternative="
                        + repaired.contract().id()
                        + " authority=NONE");
              }
            } catch (IOException | RuntimeException researchBlocked) {
              unverifiedAlternatives.put(
                  "context:" + failed.provider,
                  "RESEARCH_INCONCLUSIVE:" + researchBlocked.getClass().getSimpleName());
            }
          }
        }
        // The failed provider leaves only this run's working set and stays registered for later
        // calls.
        remaining.remove(failed.provider);
        // Recovery foundries see the failure code and the current witnesses. Their providers go
        // into the registry through a direct put after an id check, not through register.
        for (RecoveryFoundry foundry : recoveryFoundries) {
          List<Provider> recovered =
              foundry.construct(task, failed.provider, failureCode(failed.getCause()), Set.copyOf(verified.keySet()));
          if (recovered == null) {
            continue;
          }
          for (Provider provider : recovered) {
            if (provider != null && !providers.containsKey(provider.contract().id())) {
              providers.put(provider.contract().id(), provider);
              remaining.put(provider.contract().id(), provider);
              logger.accept(
                  "AO_MINIMAL phase=CAPABILITY_PROVIDER_SELF_EXPANDED from="
                      + failed.provider
                      + " provider="
                      + provider.contract().id()
                      + " authority=NONE");
            }
          }
        }
        // After a failure, construction runs again as bridges, repair methods, then engineering,
        // since the new failure kind changes the engineering questions.
        investigateMissingBridges(task, verified.keySet(), remaining);
        synthesizeFromRepairMethods(task, verified.keySet(), remaining);
        discoverMissingEngineering(
            task,
            verified.keySet(),
            remaining,
            examinedEngineeringQuestions,
            localEngineeringMethods,
            failures,
            selfEngineeringResearch);
        continue;
      }
      // Reached after a full-goal execution, which ends the loop.
      break;
    }
    // Fallback when state-lab-verified was a goal and no goal artifact exists. A verified state
    // shadow is reused, or derive-state-shadow runs directly with only the observed-node artifact,
    // and its hash is reported with a research status.
    if (artifact == null && required.contains("state-lab-verified")
        && (verified.containsKey("state-shadow-verified")
            || providers.containsKey("derive-state-shadow"))) {
      try {
        MaintenanceWorkflowPlanner.Artifact shadow = verified.get("state-shadow-verified");
        if (shadow == null) {
          Provider foundry = providers.get("derive-state-shadow");
          shadow = foundry.action().execute(task, observed).get("state-shadow-verified");
        }
        if (shadow != null) {
          artifact = shadow.contentHash();
          status = "AO_LOCAL_SHADOW_READY_REWRITE_GRAMMAR_NEEDS_RESEARCH";
          if (!attempted.contains("derive-state-shadow")) {
            attempted.add("derive-state-shadow");
          }
        }
      } catch (IOException | RuntimeException unsupported) {
        // A shadow failure is recorded like a provider failure but does not stop the checkpoint.
        failures.add("derive-state-shadow:" + failureCode(unsupported));
      }
    }
    // Same fallback for either vector goal, using the vector shadow provider.
    if (artifact == null
        && (required.contains("state-vector-lab-verified")
            || required.contains("state-vector-boot-dormant"))
        && (verified.containsKey("state-vector-shadow-verified")
            || providers.containsKey("derive-state-vector-shadow"))) {
      try {
        MaintenanceWorkflowPlanner.Artifact shadow = verified.get("state-vector-shadow-verified");
        if (shadow == null) {
          Provider foundry = providers.get("derive-state-vector-shadow");
          shadow = foundry.action().execute(task, observed).get("state-vector-shadow-verified");
        }
        if (shadow != null) {
          artifact = shadow.contentHash();
          status = "AO_LOCAL_VECTOR_SHADOW_READY_REWRITE_GRAMMAR_NEEDS_RESEARCH";
          if (!attempted.contains("derive-state-vector-shadow")) {
            attempted.add("derive-state-vector-shadow");
          }
        }
      } catch (IOException | RuntimeException unsupported) {
        failures.add("derive-state-vector-shadow:" + failureCode(unsupported));
      }
    }
    // Otherwise any verified capability beyond observed-node yields a partial artifact. It hashes
    // those witnesses sorted by name as 'name:hash'.
    if (artifact == null && verified.size() > observed.size()) {
      artifact =
          Digests.sha256(
              verified.entrySet().stream()
                  .filter(e -> !observed.containsKey(e.getKey()))
                  .sorted(java.util.Map.Entry.comparingByKey())
                  .map(e -> e.getKey() + ":" + e.getValue().contentHash())
                  .reduce("", (a, b) -> a + "|" + b));
      status = "AO_LOCAL_PARTIAL_CAPABILITY_VERIFIED_NEXT_BRIDGE_RESEARCH";
    }
    // Walks the witnessed steps in execution order and keeps those whose requirements are
    // reachable and whose outputs are all verified. That prefix is learned as a method starting
    // from observed-node, so partial progress is reusable.
    if (!verified.keySet().containsAll(required) && !witnessedSteps.isEmpty()) {
      // Keep the proof of this dependency branch even if its final provider hit a data gap.
      HashSet<String> reachable = new HashSet<>(initial);
      ArrayList<MaintenanceWorkflowPlanner.Tool> prefix = new ArrayList<>();
      for (MaintenanceWorkflowPlanner.Tool step : witnessedSteps) {
        if (reachable.containsAll(step.requires())
            && verified.keySet().containsAll(step.produces())) {
          reachable.addAll(step.produces());
          prefix.add(step);
        }
      }
      if (!prefix.isEmpty() && reachable.size() > initial.size()) {
        try {
          String evidence =
              task.identity()
                  + "|"
                  + task.witnessHash()
                  + "|"
                  + reachable.stream()
                      .filter(k -> !initial.contains(k))
                      .sorted()
                      .map(k -> k + ":" + verified.get(k).contentHash())
                      .reduce("", (a, b) -> a + ";" + b);
          MaintenanceWorkflowPlanner.Plan method =
              new MaintenanceWorkflowPlanner.Plan(
                  prefix, initial, Set.copyOf(reachable), 0L, "GOAL_REACHABLE");
          String lesson = new MaintenanceRepairMethodKnowledge(store).learn(method, evidence);
          logger.accept(
              "AO_MINIMAL phase=REPAIR_METHOD_PARTIAL_LEARNED method="
                  + lesson
                  + " authority=NONE");
        } catch (IOException | RuntimeException unresolved) {
          logger.accept(
              "AO_MINIMAL phase=REPAIR_METHOD_PARTIAL_LEARNING_INCONCLUSIVE authority=NONE");
        }
      }
    }
    // Settles pending self-engineering entries. The capability before '@' is looked up in
    // verified, and each entry ends as host-witnessed or unproven.
    for (Map.Entry<String, String> entry : new ArrayList<>(selfEngineeringResearch.entrySet())) {
      if (!"SELF_CONSTRUCTION_METHOD_PROPOSED_WITNESS_PENDING".equals(entry.getValue())) {
        continue;
      }
      String requested = entry.getKey().substring(0, entry.getKey().indexOf('@'));
      selfEngineeringResearch.put(
          entry.getKey(),
          verified.containsKey(requested)
              ? "SELF_CONSTRUCTION_METHOD_HOST_WITNESSED_AO_LOCAL_ONLY"
              : "SELF_CONSTRUCTION_METHOD_UNPROVEN_REVISABLE_RESEARCH");
    }
    // Fingerprint of the whole registry, including providers added during this run, and of the
    // alternative-check names. Sorting makes it independent of registration order.
    String fingerprint =
        Digests.sha256(
            providers.values().stream()
                .map(
                    p ->
                        p.contract().id()
                            + "|"
                            + String.join(",", p.contract().requires().stream().sorted().toList())
                            + "|"
                            + String.join(",", p.contract().produces().stream().sorted().toList())
                            + "|"
                            + p.contract().estimatedCost())
                .sorted()
                .reduce("", (a, b) -> a + ";" + b)
                + "|alternative_checks="
                + String.join(
                    ",", alternativeChecks.keySet().stream().sorted().toList()));
    // The final diagnosis uses the working set, which no longer holds providers that failed in
    // this run.
    MaintenanceWorkflowPlanner.Diagnosis gap =
        MaintenanceWorkflowPlanner.diagnose(
            verified.keySet(), required, remaining.values().stream().map(Provider::contract).toList());
    String reflectiveEvidence = "NONE";
    String reflectiveReviewed = "NONE";
    String reflectiveMissing = "NONE";
    try {
      MaintenanceReflectiveCoverage reflection =
          new MaintenanceReflectiveCoverage(
              store, scope, "capability-autobuilder-live-tool-graph");
      reflection.observe(
          new MaintenanceReflectiveCoverage.Observation(
              "ao-capability-autobuilder",
              Set.of("observed-node"),
              Set.of("autobuilder-research"),
              Digests.sha256(
                  "builder-methods="
                      + localEngineeringMethods.size()
                      + "|self-methods="
                      + selfEngineeringFoundries.size()
                      + "|repair-outcome="
                      + status)));
      for (Provider provider : remaining.values()) {
        reflection.observe(provider.contract());
      }
      MaintenanceReflectiveCoverage.Coverage uncovered = reflection.inspect();
      MaintenanceReflectiveEngineeringHost.Findings findings =
          MaintenanceReflectiveEngineeringHost.examine(
              reflection,
              remaining.values().stream().map(Provider::contract).toList(),
              verified.keySet());
      reflectiveReviewed = String.join(",", findings.examined().stream().sorted().toList());
      reflectiveMissing = String.join(",", findings.unprovided().stream().sorted().toList());
      // The retained coverage comes from a fresh inspect call made after examine has run.
      reflectiveEvidence = reflection.retain(reflection.inspect());
      logger.accept(
          "AO_MINIMAL phase=SELF_REFLECTION_COVERAGE_DISCOVERED components="
              + uncovered.discovered().size()
              + " questions="
              + reflection.inspect().questions().size()
              + " reviewed="
              + findings.examined().size()
              + " unprovided="
              + findings.unprovided().size()
              + " evidence="
              + reflectiveEvidence
              + " authority=NONE");
    } catch (IOException | RuntimeException unavailable) {
      logger.accept(
          "AO_MINIMAL phase=SELF_REFLECTION_RESEARCH_INCONCLUSIVE reason="
              + unavailable.getClass().getSimpleName()
              + " authority=NONE");
    }
    String missing = String.join(",", gap.missingProviders().stream().sorted().toList());
    // Blocked entries are rendered as 'provider:req1+req2' joined by commas, e.g. {p: {b, a}}
    // gives 'p:a+b'.
    String blocked =
        gap.blockedProviders().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(
                e ->
                    e.getKey()
                        + ":"
                        + String.join("+", e.getValue().stream().sorted().toList()))
            .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b);
    String reclassifiedIdentity =
        reclassified.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> e.getKey() + ">" + e.getValue())
            .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b);
    String unverifiedIdentity =
        unverifiedAlternatives.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> e.getKey() + ">" + e.getValue())
            .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b);
    // The checkpoint id hashes scope, task, registry fingerprint, outcome and research maps.
    // Failures keep their occurrence order, and selfEngineeringResearch appears through
    // LinkedHashMap.toString in insertion order.
    String id =
        Digests.sha256(
            scope.pack()
                + "|"
                + scope.world()
                + "|"
                + task.identity()
                + "|"
                + task.witnessHash()
                + "|"
                + fingerprint
                + "|"
                + status
                + "|"
                + (artifact == null ? "NONE" : artifact)
                + "|failures="
                + String.join(",", failures)
                + "|reclassified="
                + reclassifiedIdentity
                + "|unverified="
                + unverifiedIdentity
                + "|selfengineering="
                + selfEngineeringResearch);
    // Readable checkpoint body. The attempted and failed lists keep execution order, and the other
    // collections are sorted.
    String body =
        "AO_CAPABILITY_AUTOBUILDER_V2\n"
            + "pack="
            + scope.pack()
            + "\nworld="
            + scope.world()
            + "\nowner="
            + task.owner()
            + "\nmethod="
            + task.method()
            + "\ndescriptor="
            + task.descriptor()
            + "\nimage_sha256="
            + task.sourceHash()
            + "\nwitness_sha256="
            + task.witnessHash()
            + "\nproviders_sha256="
            + fingerprint
            + "\ngoals="
            + String.join(",", required.stream().sorted().toList())
            + "\nstatus="
            + status
            + "\nartifact_sha256="
            + (artifact == null ? "NONE" : artifact)
            + "\nattempted="
            + String.join(",", attempted)
            + "\nfailed="
            + String.join(",", failures)
            + "\nmissing_capabilities="
            + missing
            + "\nblocked_provider_prerequisites="
            + blocked
            + "\nreclassified_capabilities="
            + reclassified.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + ">" + e.getValue())
                .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b)
            + "\nuncertain_alternative_research="
            + unverifiedAlternatives.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + ">" + e.getValue())
                .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b)
            + "\nself_reflection_coverage="
            + reflectiveEvidence
            + "\nself_reflection_reviewed="
            + reflectiveReviewed
            + "\nself_reflection_unprovided="
            + reflectiveMissing
            + "\nautobuilder_self_research="
            + selfEngineeringResearch.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + ">" + e.getValue())
                .reduce("", (a, b) -> a.isEmpty() ? b : a + "," + b)
            + "\nunresolved_goals="
            + String.join(",", gap.unresolvedGoals().stream().sorted().toList())
            + "\nauthority=NONE_NO_MINECRAFT_INSTALL\n"
            + "next=RESEARCH_MISSING_CAPABILITY_OR_REPLAN_ON_NEW_PROVIDER_EVIDENCE\n";
    Path path = Path.of("readable", "maintenance", "capability-autobuilder", id + ".txt");
    // An existing file for this id must hold exactly this body, or an IOException is thrown. A
    // matching rerun writes nothing.
    if (store.exists(path)) {
      if (!body.equals(store.read(path))) throw new IOException("Autobuilder checkpoint integrity drift");
    } else {
      store.text(path, body);
    }
    logger.accept("AO_MINIMAL phase=CAPABILITY_AUTOBUILDER status=" + status + " method=" + task.method() + " authority=NONE");
    // observed-node is removed, so only capabilities built during the run are reported.
    HashSet<String> verifiedCapabilities = new HashSet<>(verified.keySet());
    verifiedCapabilities.remove("observed-node");
    return new Result(
        status,
        task.method(),
        task.descriptor(),
        attempted,
        failures,
        artifact,
        id,
        verifiedCapabilities,
        gap.missingProviders(),
        gap.unresolvedGoals(),
        reclassified,
        unverifiedAlternatives);
  }
}
