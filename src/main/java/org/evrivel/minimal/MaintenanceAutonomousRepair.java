/*
 * Runs a repair loop for one integer function with a fixed arity. It checks the observed and
 * independent examples, plus extra probe examples, against the independent oracle. When the
 * current implementation misses any of them, it plans and runs a three-step workflow that
 * synthesizes a candidate, verifies it, trials it and installs it as the active route. Once
 * installed, compute evaluates the oracle on every call, compares the candidate's answer with it,
 * and rolls back on the first divergence or exception. Receipts go through the Store, first as a
 * staged manifest and then as a confirmed one, and each state change also writes a readable
 * record.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Closes the AO-only repair loop for an integer subsystem contract:
 * investigate independent witnesses, generate a new JVM tool if needed,
 * verify it, execute it live behind the permanent oracle, and
 * roll back before any contract violation escapes.
 */
public final class MaintenanceAutonomousRepair {
  /**
   * Pure integer function over a fixed-length argument array. It is used both for the reference
   * oracle and for the implementation under repair.
   */
  @FunctionalInterface
  public interface Algorithm {
    long compute(long[] inputs);
  }

  /**
   * Immutable repair input. currentImplementation may be null, and the investigation then treats
   * the subsystem as failing. depth and the inventories are passed through to synthesis.
   */
  public record Contract(
      String subsystem, int arity, Algorithm independentOracle, Algorithm currentImplementation,
      List<MaintenanceCapabilityLearner.Example> observed,
      List<MaintenanceCapabilityLearner.Example> independent,
      List<Integer> inputInventory, List<Long> constantInventory,
      List<MaintenanceProgram.Operator> operatorInventory, int depth) {
    /**
     * The checks run on every construction, including the enriched copy built during
     * investigation. Probe examples with the wrong arity therefore fail there with
     * IllegalArgumentException.
     */
    public Contract {
      if (subsystem == null || !subsystem.matches("[a-z0-9_.-]{1,100}") || arity < 1
          || independentOracle == null || observed == null || observed.isEmpty()
          || independent == null || independent.isEmpty() || depth < 0) {
        throw new IllegalArgumentException("An independent typed repair contract is required");
      }
      // List.copyOf makes the lists unmodifiable and throws NullPointerException for a null list
      // or a null element, so the inventories are effectively required too.
      observed = List.copyOf(observed);
      independent = List.copyOf(independent);
      inputInventory = List.copyOf(inputInventory);
      constantInventory = List.copyOf(constantInventory);
      operatorInventory = List.copyOf(operatorInventory);
      // The arity checks run on the copied lists. inputInventory entries must be valid argument
      // indexes in [0, arity), so for arity 2 only 0 and 1 are accepted.
      if (observed.stream().anyMatch(e -> e.inputs().length != arity)
          || independent.stream().anyMatch(e -> e.inputs().length != arity)
          || inputInventory.stream().anyMatch(i -> i == null || i < 0 || i >= arity)) {
        throw new IllegalArgumentException("Invalid typed repair witness");
      }
    }
  }

  /**
   * image is the installed tool hash, or empty when nothing was installed. active says whether a
   * route is live after the call.
   */
  public record Outcome(String status, String image, boolean active, String detail) { }

  /**
   * Per-instance state. The active route and its hash are volatile because active() and
   * activeImageHash() read them without the lock. The counters and stagedReceipt are only touched
   * under synchronized methods.
   */
  private final Store store; private final Scope scope;
  private final Consumer<String> logger;
  private final Contract contract;
  private final Path receipt;
  private volatile MaintenanceProgram.Executable active;
  private volatile String activeHash; private volatile String lastStatus = "UNINVESTIGATED";
  private String stagedReceipt;
  private long compared; private long caughtRegressions;

  /**
   * The receipt path depends only on the pack, the world and the first 24 characters of the
   * subsystem digest. Each subsystem in a scope therefore reuses one receipt file.
   */
  public MaintenanceAutonomousRepair(Store store, Scope scope, Consumer<String> logger, Contract contract) {
    this.store = store; this.scope = scope; this.logger = logger; this.contract = contract;
    String key = Digests.sha256(contract.subsystem());
    Path base = Path.of("generated", "maintenance", "repairs", scope.pack(), scope.world());
    this.receipt = base.resolve(key.substring(0, 24) + ".route");
  }

  /**
   * Returns early while a route is active, so one instance installs at most one tool until
   * rollback clears it.
   */
  public synchronized Outcome investigateAndInstall() throws IOException {
    if (active != null) {
      return new Outcome("ALREADY_INSTALLED", activeHash, true, "current_session_route");
    }
    boolean failing = false;
    StringBuilder witnessTrace = new StringBuilder();
    Set<String> unique = new HashSet<>();
    List<MaintenanceCapabilityLearner.Example> all = new ArrayList<>(contract.observed());
    all.addAll(contract.independent());
    // Probe examples join both the checked sample list and the enriched contract's independent
    // witnesses. The observed list stays unchanged.
    MaintenanceContractProbe.Findings probes =
        MaintenanceContractProbe.investigate(contract);
    all.addAll(probes.additional());
    Contract enrichedContract = new Contract(contract.subsystem(), contract.arity(),
        contract.independentOracle(), contract.currentImplementation(), contract.observed(),
        combine(contract.independent(), probes.additional()), contract.inputInventory(),
        contract.constantInventory(), contract.operatorInventory(), contract.depth());
    // Every sample must agree with the oracle before any repair is attempted. One disagreement
    // aborts with CONFLICTING_INDEPENDENT_EVIDENCE, since the evidence itself is inconsistent. The
    // oracle gets a clone so it cannot alter the sample's inputs.
    for (MaintenanceCapabilityLearner.Example sample : all) {
      long[] args = sample.inputs(); String inputs = Arrays.toString(args); long oracle;
      try { oracle = contract.independentOracle().compute(args.clone()); }
      catch (RuntimeException failure) {
        return unresolved("ORACLE_UNAVAILABLE", failure.getClass().getSimpleName());
      }
      if (oracle != sample.output()) {
        return unresolved("CONFLICTING_INDEPENDENT_EVIDENCE", inputs);
      }
      // The trace builds text like "[1, 2]=3;" per sample. It is hashed below, so the same
      // evidence in the same scope gives the same evidenceHash.
      unique.add(inputs); witnessTrace.append(inputs).append('=').append(oracle).append(';');
      // A missing implementation, a wrong answer or a thrown RuntimeException all count as
      // failing. The loop keeps going so every sample is still checked against the oracle.
      if (contract.currentImplementation() == null) { failing = true; continue; }
      try {
        if (contract.currentImplementation().compute(args.clone()) != oracle) failing = true;
      } catch (RuntimeException failure) { failing = true; }
    }
    if (!failing) {
      return new Outcome("CURRENT_SUBSYSTEM_PASSES_OBSERVATIONS", "", false, "no_repair_necessary");
    }

    // The hash binds the witnesses to this pack and world. It keys the lesson name, the studio
    // request and the artifacts below.
    String evidenceHash = Digests.sha256(witnessTrace + "|" + scope.pack() + "|" + scope.world());
    // One-element arrays let the workflow lambdas hand results back out, since captured locals
    // must be effectively final.
    final MaintenanceCapabilityStudio.Result[] generated = new MaintenanceCapabilityStudio.Result[1];
    final MaintenanceProgram.Executable[] tested = new MaintenanceProgram.Executable[1];
    final MaintenanceVerifierFoundry.Verifier[] verifier =
        new MaintenanceVerifierFoundry.Verifier[1];
    // The chain is observed to independent-contract to generated-jvm-tool to tested-jvm-tool, with
    // costs 1, 3 and 2. Any plan status other than GOAL_REACHABLE ends in MISSING_TOOL_CHAIN.
    List<MaintenanceWorkflowPlanner.Tool> steps = List.of(
        new MaintenanceWorkflowPlanner.Tool("witness-current-contract",
            Set.of("observed"), Set.of("independent-contract"), 1L),
        new MaintenanceWorkflowPlanner.Tool("synthesize-missing-tool",
            Set.of("independent-contract"), Set.of("generated-jvm-tool"), 3L),
        new MaintenanceWorkflowPlanner.Tool("independently-test-tool",
            Set.of("generated-jvm-tool"), Set.of("tested-jvm-tool"), 2L));
    MaintenanceWorkflowPlanner.Plan plan = MaintenanceWorkflowPlanner.synthesize(
        Set.of("observed"), Set.of("tested-jvm-tool"), steps);
    if (!"GOAL_REACHABLE".equals(plan.status())) {
      return unresolved("MISSING_TOOL_CHAIN", plan.status());
    }
    MaintenanceWorkflowPlanner.Artifact input = MaintenanceWorkflowPlanner.Artifact.witnessed(
        "observed", evidenceHash, "independent_current_session_witnesses");
    try {
      MaintenanceWorkflowPlanner.executeVerified(plan, Map.of("observed", input), Map.of(
          "witness-current-contract", (MaintenanceWorkflowPlanner.EvidencedAction) available ->
              Map.of("independent-contract",
                  MaintenanceWorkflowPlanner.Artifact.witnessed("independent-contract",
                      evidenceHash, "oracle_checked_current_session")),
          "synthesize-missing-tool", (MaintenanceWorkflowPlanner.EvidencedAction) available -> {
        // Synthesis first learns from the observed examples only. The enriched independent
        // witnesses are passed separately, in the studio request.
        MaintenanceCapabilityLearner.Lesson lesson =
            new MaintenanceCapabilityLearner.Lesson("repair:" + contract.subsystem() + ":"
                + evidenceHash, contract.arity(), contract.inputInventory(),
                contract.constantInventory(), enrichedContract.observed(),
                enrichedContract.depth(), enrichedContract.operatorInventory());
        MaintenanceCapabilityStudio studio =
            new MaintenanceCapabilityStudio(store, scope, logger);
        String discovery = "ORIGINAL_OR_REUSED_VERIFIED_CONTRACT";
        try {
          generated[0] = studio.investigate(new MaintenanceCapabilityStudio.Request(lesson,
              enrichedContract.independent(), "verified_internal_repair",
              contract.subsystem() + "|" + evidenceHash));
        } catch (IllegalArgumentException missing) {
          // Only an IllegalArgumentException whose message starts with "Lesson not solved by"
          // triggers the discovery fallback. Any other one propagates to the outer catch.
          if (missing.getMessage() == null
              || !missing.getMessage().startsWith("Lesson not solved by")) {
            throw missing;
          }
          MaintenanceCapabilityDiscovery.Discovery expanded =
              MaintenanceCapabilityDiscovery.discover(enrichedContract);
          // A null discovery means no expanded lesson exists. The wrapped exception becomes
          // NEW_CAPABILITY_NEEDS_RESEARCH in the outer catch.
          if (expanded == null) {
            throw new IllegalArgumentException(
                "Verified primitives cannot yet express this contract", missing);
          }
          discovery = expanded.evidence();
          generated[0] = studio.investigate(new MaintenanceCapabilityStudio.Request(
              expanded.lesson(), enrichedContract.independent(), "verified_internal_repair",
              contract.subsystem() + "|" + evidenceHash));
        }
        // The discovery record is written only when the fallback lesson was used, because
        // discovery keeps its sentinel value otherwise.
        if (!"ORIGINAL_OR_REUSED_VERIFIED_CONTRACT".equals(discovery)) {
          record("AO_INTERNAL_CAPABILITY_DISCOVERED_V1\n"
              + "subsystem=" + contract.subsystem() + "\n"
              + "pack=" + scope.pack() + "\n"
              + "world=" + scope.world() + "\n"
              + "witness_sha256=" + evidenceHash + "\n"
              + "image_sha256=" + generated[0].hash() + "\n"
              + "research=" + discovery.replace('\n', ' ') + "\n"
              + "status=GENERATED_VERIFIED_AO_LOCAL_CAPABILITY\n");
          logger.accept("AO_MINIMAL phase=INTERNAL_CAPABILITY_AUTODISCOVERED subsystem="
              + contract.subsystem());
        }
        return Map.of("generated-jvm-tool", MaintenanceWorkflowPlanner.Artifact.witnessed(
            "generated-jvm-tool", generated[0].hash(), "new_verified_jvm_image"));
      }, "independently-test-tool", (MaintenanceWorkflowPlanner.EvidencedAction) available -> {
        // The verifier is generated from the full sample list, including probes, and checks the
        // candidate against it. tested is set only after verify returns normally.
        MaintenanceProgram.Executable candidate = generated[0].executable();
        verifier[0] = MaintenanceVerifierFoundry.generate(store, scope, contract.subsystem(),
            contract.independentOracle(), contract.arity(), all);
        verifier[0].verify(candidate, all);
        tested[0] = candidate;
        return Map.of("tested-jvm-tool", MaintenanceWorkflowPlanner.Artifact.witnessed(
            "tested-jvm-tool", generated[0].hash() + "|" + evidenceHash + "|"
            + verifier[0].imageHash(), "generated_verifier_host_adapter"));
      }));
    } catch (IOException | RuntimeException failure) {
      // Any IOException or RuntimeException from planning, synthesis or verification becomes an
      // unresolved outcome. The detail is the exception class name plus its sanitized message.
      return unresolved("NEW_CAPABILITY_NEEDS_RESEARCH",
          failure.getClass().getSimpleName() + "_" + sanitize(failure.getMessage()));
    }
    return publish(tested[0], generated[0].hash(), evidenceHash, verifier[0].imageHash(), false);
  }

  /**
   * Copies into a fresh list, because the contract's lists are unmodifiable.
   */
  private static List<MaintenanceCapabilityLearner.Example> combine(
      List<MaintenanceCapabilityLearner.Example> a,
      List<MaintenanceCapabilityLearner.Example> b) {
    ArrayList<MaintenanceCapabilityLearner.Example> result = new ArrayList<>(a);
    result.addAll(b);
    return result;
  }

  /** Adopts only after fresh oracle evidence and a generated verifier accept it. */
  public synchronized Outcome adoptVerifiedTool(MaintenanceCapabilityStudio.Result tool)
      throws IOException {
    return adoptVerifiedTool(tool, false);
  }

  /** Verifies and installs a route whose receipt stays staged until confirmed. */
  synchronized Outcome stageVerifiedTool(MaintenanceCapabilityStudio.Result tool)
      throws IOException {
    return adoptVerifiedTool(tool, true);
  }

  /**
   * Re-checks a tool prepared elsewhere against fresh probe examples, requiring both the oracle
   * and the tool to match every sample. The first mismatch rejects adoption before any verifier is
   * generated.
   */
  private Outcome adoptVerifiedTool(MaintenanceCapabilityStudio.Result tool,
      boolean stageOnly) throws IOException {
    if (tool == null) throw new IllegalArgumentException("No generated tool");
    StringBuilder evidence = new StringBuilder();
    List<MaintenanceCapabilityLearner.Example> all =
        new ArrayList<>(contract.observed());
    all.addAll(contract.independent());
    all.addAll(MaintenanceContractProbe.investigate(contract).additional());
    for (MaintenanceCapabilityLearner.Example sample : all) {
      long expected;
      try { expected = contract.independentOracle().compute(sample.inputs()); }
      catch (RuntimeException broken) {
        return unresolved("ORACLE_UNAVAILABLE", broken.getClass().getSimpleName());
      }
      if (expected != sample.output()
          || tool.executable().evaluate(sample.inputs()) != expected) {
        return unresolved("PREPARED_TOOL_REJECTED_BY_CURRENT_CONTRACT", contract.subsystem());
      }
      evidence.append(Arrays.toString(sample.inputs())).append('=')
          .append(expected).append(';');
    }
    String evidenceHash = Digests.sha256(
        evidence + "|" + scope.pack() + "|" + scope.world());
    MaintenanceVerifierFoundry.Verifier verifier;
    // Only an IOException from the verifier becomes an outcome here. A RuntimeException from
    // generate or verify reaches the caller.
    try {
      verifier = MaintenanceVerifierFoundry.generate(store, scope, contract.subsystem(),
          contract.independentOracle(), contract.arity(), all);
      verifier.verify(tool.executable(), all);
    }
    catch (IOException invalid) {
      return unresolved("GENERATED_VERIFIER_REJECTED_ADOPTION",
          invalid.getClass().getSimpleName());
    }
    return publish(tool.executable(), tool.hash(), evidenceHash, verifier.imageHash(), stageOnly);
  }

  private Outcome publish(MaintenanceProgram.Executable tested, String hash,
      String evidenceHash, String verifierHash, boolean stageOnly) throws IOException {
    // The trial uses the independent examples plus the observed ones, but not the probe examples.
    List<MaintenanceCapabilityLearner.Example> trialSamples =
        new ArrayList<>(contract.independent());
    trialSamples.addAll(contract.observed());
    // The budget is 250,000 per sample, clamped to between 4,000,000 and 50,000,000. For example,
    // 10 samples give 2,500,000, raised to 4,000,000. 100 samples give 25,000,000, and 400 samples
    // are capped at 50,000,000.
    long measurementBudget = Math.min(50_000_000L,
        Math.max(4_000_000L, 250_000L * trialSamples.size()));
    MaintenanceRepairExecutionTrial.Result trial =
        MaintenanceRepairExecutionTrial.compare(contract.independentOracle(),
            tested, trialSamples, measurementBudget);
    // Only these three trial statuses reject the candidate. Every other status continues to
    // installation.
    if ("LIVE_CANDIDATE_CONTRACT_MISMATCH".equals(trial.status())
        || "CANDIDATE_OR_REFERENCE_FAILED".equals(trial.status())
        || "ABAB_CHECKSUM_DIVERGENCE".equals(trial.status())) {
      return unresolved("EXECUTION_TRIAL_REJECTED", trial.status());
    }
    record("subsystem=" + contract.subsystem() + "\npack=" + scope.pack()
        + "\nworld=" + scope.world() + "\nimage_sha256=" + hash
        + "\nverifier_sha256=" + verifierHash + "\n" + trial.readable());
    String manifest = "AO_INTERNAL_REPAIR_ROUTE_V1\npack=" + scope.pack()
        + "\nworld=" + scope.world() + "\nsubsystem=" + contract.subsystem()
        + "\nimage_sha256=" + hash + "\nwitness_sha256=" + evidenceHash
        + "\nverifier_image_sha256=" + verifierHash
        + "\nexecution_trial=" + trial.status()
        + "\nexecution_trial_verified_invocations=" + trial.verified()
        + "\nobservations=" + contract.observed().size()
        + "\nindependent_witnesses=" + contract.independent().size()
        + "\nauthority=AO_LOCAL_ONLY_NO_EXTERNAL_ASM_OR_GRANTED_WORLD_PERMISSION"
        + "\nrollback=FRESH_ORACLE_AND_ORIGINAL_ROUTE"
        + "\nautoload_from_previous_session=FORBIDDEN_FRESH_EVIDENCE_REQUIRED"
        + "\nstatus=VERIFIED_RUNTIME_ROUTE_STAGED\n";
    // The checksum covers the manifest text above it. confirmStagedReceipt later strips and
    // recomputes it after changing the status line.
    String newReceipt = manifest + "checksum=" + Digests.sha256(manifest) + "\n";
    stagedReceipt = newReceipt;
    // The route is made active before the live check so that compute below actually runs the
    // candidate.
    activeHash = hash; active = tested;
    try {
      // The contract guarantees at least one independent example. compute compares the candidate
      // with the oracle internally, and on a mismatch it rolls back and returns the oracle's value
      // itself.
      long[] live = contract.independent().get(0).inputs();
      if (compute(live) != contract.independentOracle().compute(live)) {
        throw new IllegalStateException("Internal physical invocation failed");
      }
      lastStatus = stageOnly ? "VERIFIED_AO_TOOL_PREPARED_FOR_GROUP_COMMIT"
          : "GENERATED_AO_TOOL_INSTALLED_AND_EXECUTED";
      record("AO_INTERNAL_REPAIR_V1\nsubsystem=" + contract.subsystem() + "\n"
          + "pack=" + scope.pack() + "\nworld=" + scope.world()
          + "\nstatus=" + lastStatus + "\nimage_sha256=" + hash
          + "\nverifier_image_sha256=" + verifierHash
          + "\nverified_invocations=" + compared
          + "\nproof=AO_INTERNAL_ONLY_NOT_CAUSAL_FPS_OR_ARBITRARY_SUBSYSTEM_REPAIR\n");
      logger.accept("AO_MINIMAL phase="
          + (stageOnly ? "AUTONOMOUS_INTERNAL_REPAIR_PREPARED"
              : "AUTONOMOUS_INTERNAL_REPAIR_EXECUTED")
          + " subsystem=" + contract.subsystem() + " image="
          + hash.substring(0, 12));
      // A staged install keeps stagedReceipt for a later confirmStagedReceipt call. A direct
      // install confirms now, and a write failure leaves the route active with status
      // ACTIVE_RECEIPT_PENDING.
      if (!stageOnly) {
        try { confirmStagedReceipt(); }
        catch (IOException pending) {
          lastStatus = "ACTIVE_RECEIPT_PENDING";
          logger.accept("AO_MINIMAL phase=AO_LOCAL_ROUTE_RECEIPT_PENDING subsystem="
              + contract.subsystem() + " error=" + pending.getClass().getSimpleName());
        }
      }
    } catch (IOException | RuntimeException failed) {
      rollback("INSTALL_RECEIPT_OR_FIRST_INVOCATION_FAILED");
      return unresolved("INSTALL_FAILED_ROLLED_BACK",
          failed.getClass().getSimpleName());
    }
    return new Outcome(lastStatus, hash, true, "fresh_oracle_witness_and_runtime_execution");
  }

  /** True while an active route still awaits confirmation of its receipt. */
  synchronized boolean receiptPending() {
    return active != null && stagedReceipt != null;
  }

  /** Writes the published receipt for the staged active route. */
  synchronized void confirmStagedReceipt() throws IOException {
    // Requires an active route that still has a staged receipt. Both are cleared by rollback, and
    // stagedReceipt is also cleared by a successful confirmation.
    if (active == null || stagedReceipt == null) {
      throw new IllegalStateException("No staged active route to confirm");
    }
    int digestStart = stagedReceipt.lastIndexOf("checksum=");
    if (digestStart < 0) {
      throw new IllegalStateException("Missing prepared receipt checksum");
    }
    // Everything from the last "checksum=" onward is dropped. The staged status line is then
    // swapped for the published one so a fresh checksum can be appended.
    String manifest = stagedReceipt.substring(0, digestStart).replace(
        "status=VERIFIED_RUNTIME_ROUTE_STAGED\n",
        "status=PUBLISHED_IN_ACTIVE_WORLD\n");
    String confirmed = manifest + "checksum=" + Digests.sha256(manifest) + "\n";
    // The write is skipped when the file already holds identical text, so repeated confirmations
    // are idempotent.
    if (!store.exists(receipt) || !store.read(receipt).equals(confirmed)) {
      store.text(receipt, confirmed);
    }
    stagedReceipt = null;
    lastStatus = "GENERATED_AO_TOOL_INSTALLED_AND_EXECUTED";
  }

  /**
   * The oracle always runs first and its value is the fallback, so callers get the oracle's answer
   * with or without an active route. An exception from the oracle itself propagates.
   */
  public synchronized long compute(long... inputs) {
    if (inputs == null || inputs.length != contract.arity()) {
      throw new IllegalArgumentException("Wrong slot arity");
    }
    long[] observation = inputs.clone();
    long safe = contract.independentOracle().compute(observation.clone());
    // Reads the volatile field once, so the evaluation and the comparison use the same candidate.
    MaintenanceProgram.Executable candidate = active;
    if (candidate == null) return safe;
    try {
      // A divergent answer is turned into an exception so that it shares the rollback path with a
      // candidate that throws. compared counts only calls where the candidate matched.
      long result = candidate.evaluate(observation.clone());
      if (result != safe) throw new IllegalStateException("Live generated output diverged");
      compared++;
      return result;
    } catch (RuntimeException problem) {
      caughtRegressions++;
      rollback("LIVE_CONTRACT_VIOLATION_" + problem.getClass().getSimpleName());
      return safe;
    }
  }

  /**
   * Clears the route and any staged receipt before recording. The instance is then back in
   * oracle-only mode even when the record write fails, which is only logged.
   */
  public synchronized void rollback(String reason) {
    active = null; activeHash = null; stagedReceipt = null;
    lastStatus = "ROLLED_BACK_" + sanitize(reason);
    try {
      record("AO_INTERNAL_ROLLBACK_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
          + "\nsubsystem=" + contract.subsystem()
          + "\nreason=" + sanitize(reason)
          + "\nregressions=" + caughtRegressions
          + "\nstatus=RECOVERED_BY_ORACLE\n");
    } catch (IOException ignored) {
      logger.accept("AO_MINIMAL phase=INTERNAL_ROLLBACK_RECEIPT_PENDING");
    }
  }

  /**
   * Reads the volatile field without locking, so it may briefly lag a concurrent install or
   * rollback.
   */
  public boolean active() { return active != null; }
  public String activeImageHash() { return activeHash; }
  public synchronized long witnessedCalls() { return compared; }
  public synchronized String lastStatus() { return lastStatus; }

  /**
   * Stores the status and writes a research record. The outcome carries an empty image and
   * active=false. An IOException from the record write propagates to the caller.
   */
  private Outcome unresolved(String status, String detail) throws IOException {
    this.lastStatus = status;
    String safe = sanitize(detail);
    record("AO_INTERNAL_REPAIR_RESEARCH_V1\nsubsystem=" + contract.subsystem()
        + "\npack=" + scope.pack() + "\nworld=" + scope.world()
        + "\nstatus=" + status + "\nreason=" + safe
        + "\nnext=expand_verified_operator_inventory_or_repair_contract_and_retry"
        + "\nauthority=NONE\n");
    logger.accept("AO_MINIMAL phase=AUTONOMOUS_INTERNAL_REPAIR_RESEARCH_PENDING subsystem="
        + contract.subsystem() + " reason=" + status);
    return new Outcome(status, "", false, safe);
  }

  /**
   * The file name joins the first 16 characters of the subsystem digest with the first 24 of a
   * digest over pack, world and content. Identical content maps to the same file and is written
   * only once.
   */
  private void record(String content) throws IOException {
    String id = Digests.sha256(contract.subsystem());
    String checksum = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + content);
    Path path = Path.of("readable", "maintenance", "repairs",
        id.substring(0, 16) + "-" + checksum.substring(0, 24) + ".txt");
    if (!store.exists(path)) store.text(path, content);
  }

  /**
   * Null becomes "none". Each character outside letters, digits, underscore, dot and hyphen
   * becomes an underscore, and the result is cut to 100 characters, so "Bad input!" becomes
   * "Bad_input_".
   */
  private static String sanitize(String value) {
    return value == null ? "none" : value.replaceAll("[^a-zA-Z0-9_.-]", "_")
        .substring(0, Math.min(100, value.length()));
  }
}
