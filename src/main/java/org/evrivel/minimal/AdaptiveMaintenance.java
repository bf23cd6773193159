/*
 * Runs an adaptive scheduler for optional work. It turns a measured profile into a generated
 * policy class, checks that class against reference math, writes backup, plan, class and grant
 * files through Store, and then swaps it in as the live policy. Per-tick calls to shouldRun,
 * recordBatch and recordHook feed the evidence and the live benchmark. review() then does one of
 * three things: evaluates a canary trial, builds a repair from a queued incident, or proposes a
 * revised profile. A later install is compared against the benchmark window taken before it and is
 * promoted, extended, accepted provisionally, or rolled back with a repair queued. State is
 * guarded by the instance monitor, and slow file work runs outside it behind the improving flag.
 * Grant deletions and error records are queued and flushed by drainRepairs.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/** Generates, verifies, installs and audits the AO internal maintenance scheduler policy. */
public final class AdaptiveMaintenance implements AutoCloseable {
  /**
   * Artifact name for the first generated policy and for the readable status file; later
   * generations are named from their image hash instead.
   */
  private static final String NAME = "scheduler-adaptive-v1";
  /**
   * Cadence used when no policy is installed, the starting interval, and the last-resort fallback
   * after a runtime failure or rollback.
   */
  private static final int LEGACY_INTERVAL = 20;
  private final Store store;
  private final Scope scope;
  private final Consumer<String> logger;
  private final MaintenanceEvidence evidence = new MaintenanceEvidence();
  private final MaintenanceLiveBenchmark liveBenchmark = new MaintenanceLiveBenchmark();
  /**
   * Own cost of the most recent optional batch, held until the next recordHook passes it to the
   * live benchmark and resets it to zero.
   */
  private long pendingOptionalForTick;
  /**
   * A candidate under live comparison. baseline is the benchmark window captured before install,
   * startingTick the benchmark tick count at install, and targetTicks how far ticks must advance
   * before review. evaluation counts extensions, and lastReviewBatches is the canary batch count
   * at the last extension.
   */
  private record Trial(String artifact, String replacedHash, String candidateHash,
      MaintenanceLiveBenchmark.Window baseline, long startingTick, long targetTicks, String reason,
      int evaluation, long lastReviewBatches) {}
  /**
   * Non-null while a canary is installed and unresolved; while set, review proposals and repair
   * generation are refused. trialNeedsReview is raised by recordHook once the target ticks have
   * elapsed.
   */
  private Trial pendingTrial;
  private boolean trialNeedsReview;
  /**
   * Counters shown only in report(); each is incremented in evaluateLiveTrial according to the
   * verdict.
   */
  private long trialsExtended, provisionalReferences, liveTrialsCompleted, promotedWithMeasurement, repairedAfterTrial;
  private String lastLiveVerdict = "not_evaluated";
  /**
   * Generated horizon policy used by nextTrialTicks; null selects the built-in
   * MaintenanceEvidenceMath. It is written outside the monitor in repairEvidenceEvaluator and
   * nextTrialTicks, and it is reset to null after a runtime failure or rollback.
   */
  @SuppressWarnings("java:S3077") private volatile MaintenanceEvidencePolicy evidencePolicy;
  @SuppressWarnings("java:S3077") private volatile String evidencePolicyHash;
  /**
   * Witness count the installed evaluator was generated for; repairEvidenceEvaluator regenerates
   * only when a baseline needs more witnesses than this.
   */
  private int evidenceWitnesses;
  private long evaluatorRepairs, evaluatorLongHorizonTrials;
  private String lastEvidenceDiagnosis = "not_evaluated";
  /**
   * Persisted knowledge for this store and scope: hints consulted by improve, lessons from
   * repairs, and outcome records written after each install or trial.
   */
  private final MaintenanceKnowledge learning;
  /**
   * Filled from the tick path, the review path and under the monitor, and drained by drainRepairs.
   * pendingRevocations holds grant paths to delete, and pendingErrors holds short error tokens to
   * record as lessons.
   */
  private final ConcurrentLinkedQueue<Path> pendingRevocations = new ConcurrentLinkedQueue<>();
  private final ConcurrentLinkedQueue<String> pendingErrors = new ConcurrentLinkedQueue<>();
  /**
   * Incidents waiting for generateRepair, which consumes one per review call.
   */
  private final ConcurrentLinkedQueue<MaintenanceRepairPlanner.Incident> pendingRepair =
      new ConcurrentLinkedQueue<>();
  /**
   * Tracks the incident whose repaired candidate is on trial. repairTrialHash is matched against a
   * trial's candidateHash to tell repair trials apart, and the next incident's revision continues
   * from activeRepair.revision() + 1.
   */
  private MaintenanceRepairPlanner.Incident activeRepair;
  private String repairTrialHash;
  private Path activeRepairReport;
  private long repairAttempts, repairVerified, repairProvisional;
  private long workerTasks, workerTotalNanos, workerMaxNanos;
  /**
   * Generated policy that sets reviewBatches after each review. It stays null until
   * prepareAndApply installs the seed, and it returns to null after a rollback or when the policy
   * throws.
   */
  private MaintenanceReviewPolicy reviewPolicy;
  private String reviewPolicyHash;
  /**
   * reviewBatches is how many new evidence batches must accumulate since lastReviewBatch before a
   * proposal; it starts at 4 and is floored at 3 after each policy update. reviewerLearnedWeight
   * is the last evolution weight, and evolutions only install a higher one.
   */
  private int reviewBatches = 4, reviewerLearnedWeight;
  private long lastReviewWorkNanos, reviews;
  /**
   * Consecutive reviews that proposed nothing; it is reset to zero as soon as a review proposes a
   * change.
   */
  private long ineffectiveReviews;
  /**
   * Every meta-review grant file written this session, deleted by close.
   */
  private final List<Path> reviewerGrants = new ArrayList<>();
  private long reviewerEvolutions;
  private String reviewerLastOutcome = "seed_policy";
  /**
   * The policy displaced by the last install, kept so that a failed trial or a runtime exception
   * can restore it. The slot is cleared on promotion, on restore and on rollback, so only one
   * prior policy is ever held.
   */
  private MaintenancePolicy previousSafe;
  private MaintenanceFactory.Profile previousProfile;
  private String previousHash;
  private Path previousGrant;
  private int previousInterval = LEGACY_INTERVAL;

  /**
   * Live generated policy, where null means the legacy cadence; it is volatile so installed() can
   * read it without the lock.
   */
  @SuppressWarnings("java:S3077")
  private volatile MaintenancePolicy current;
  private volatile String installedHash;
  private volatile boolean closed;
  /**
   * Set while improve, the proposal path of review, or generateRepair is generating, so that these
   * slow paths do not overlap.
   */
  private boolean improving;
  private MaintenanceFactory.Profile currentProfile;
  private Path activeGrant;
  /**
   * ticksSinceExecution counts shouldRun calls since the last run, and interval is the gap the
   * policy last chose.
   */
  private int ticksSinceExecution, interval = LEGACY_INTERVAL;
  /**
   * executionWitness is set once the current policy has chosen a run; review proposals and the
   * execution receipt wait for it. receiptIssued limits the receipt to once per install.
   */
  private boolean executionWitness, receiptIssued;
  private String receiptBody;
  private int decisions, generations, rejected;
  /**
   * Evidence batch count at the last review or install; the distance from it decides when the next
   * proposal may run.
   */
  private long lastReviewBatch;
  private String lastOutcome = "not_started", lastFailure = "none";
  private Instant firstInstallAt;

  /**
   * Nothing is installed here; improve must run first, and until then shouldRun uses the legacy
   * cadence.
   */
  public AdaptiveMaintenance(Store store, Scope scope, Consumer<String> logger) {
    this.store = store;
    this.scope = scope;
    this.logger = logger;
    this.learning = new MaintenanceKnowledge(store, scope);
  }

  /**
   * Reads the volatile policy without the monitor, so the answer can change right after it
   * returns.
   */
  public boolean installed() {
    return current != null;
  }

  public synchronized int interval() {
    return interval;
  }

  public String installedHash() {
    return installedHash;
  }

  public synchronized int generations() {
    return generations;
  }

  public MaintenanceEvidence.Snapshot evidence() {
    return evidence.snapshot();
  }

  public synchronized boolean improving() {
    return improving;
  }

  /**
   * Installs the first policy only: it returns false with no work when closed, when a policy is
   * already live, or while another generation runs. The profile comes from a validated hint
   * recorded by an earlier promotion, else from a repair lesson, else from
   * MaintenanceFactory.derive on the current measurements.
   */
  public boolean improve(long observedTickNanos, long ownWorkNanos, int mods) {
    synchronized (this) {
      if (closed || current != null || improving) return false;
      // Claimed under the lock so that a concurrent review or repair sees the flag before any file
      // work starts.
      improving = true;
    }
    try {
      var hint = learning.validatedHint(mods, observedTickNanos);
      if (hint != null)
        logger.accept("AO_MINIMAL phase=MAINTENANCE_KNOWLEDGE_REUSED source=measured_profile_hint"
            + " authorization=fresh");
      // The repair lesson is only consulted when no validated hint exists, so a positive hint
      // always wins.
      var negativeHint = hint == null ? learning.repairHint(mods, observedTickNanos) : null;
      if (negativeHint != null)
        logger.accept("AO_MINIMAL phase=MAINTENANCE_NEGATIVE_KNOWLEDGE_REUSED source=repair_lesson"
            + " authorization=fresh status=HYPOTHESIS");
      return prepareAndApply(
          hint != null ? hint
              : negativeHint != null ? negativeHint
                  : MaintenanceFactory.derive(observedTickNanos, mods), observedTickNanos,
          ownWorkNanos, "fixed_20_tick_interval");
    } finally {
      // Cleared in finally so that an exception from learning or generation cannot leave every
      // later improve and review refused.
      synchronized (this) {
        improving = false;
      }
    }
  }

  /** Generates a deeper internal change only after measured evidence justifies it. */
  public boolean review() {
    // Flushing the queues first means each review call deletes queued grants and records queued
    // errors even when it then does nothing else. After that, trial evaluation takes priority over
    // a queued repair, and both take priority over a new proposal.
    drainRepairs();
    if (trialNeedsReview) return evaluateLiveTrial();
    if (!pendingRepair.isEmpty()) return generateRepair();
    MaintenanceEvidence.Snapshot snapshot;
    MaintenanceFactory.Profile prior;
    int previous;
    synchronized (this) {
      // A proposal needs a live policy that has already run at least once and no trial in
      // progress.
      if (closed || improving || current == null || !executionWitness || pendingTrial != null)
        return false;
      snapshot = evidence.snapshot();
      // Example: with reviewBatches 4 and lastReviewBatch 10, a snapshot of 13 batches gives
      // distance 3 and returns false, while 14 batches proceeds and moves lastReviewBatch to 14.
      var distance = snapshot.batches() - lastReviewBatch;
      if (distance < reviewThreshold()) return false;
      improving = true;
      // Recorded before the lock is released, so reviewDue stops reporting this review as due
      // while it runs.
      lastReviewBatch = snapshot.batches();
      prior = currentProfile;
      previous = interval;
    }
    var reviewStart = System.nanoTime();
    var proposedChange = false;
    try {
      // reconsider returns a profile, and an equal profile means the evidence supports no change;
      // only the no-change outcome is logged and benchmarked here.
      var proposal = MaintenanceFactory.reconsider(prior, snapshot, previous);
      if (proposal.equals(prior)) {
        synchronized (this) {
          lastOutcome = "review_no_change";
        }
        logger.accept("AO_MINIMAL phase=MAINTENANCE_REVIEW_NO_CHANGE batches=" + snapshot.batches());
        writeBenchmark(snapshot, "NO_CHANGE", prior);
        return false;
      }
      writeBenchmark(snapshot, "REVISION_PROPOSED", proposal);
      proposedChange = true;
      // Takes the median observed tick time and the p95 own cost as the measurements for the
      // revised candidate.
      return prepareAndApply(proposal, snapshot.medianObservedNanos(), snapshot.p95OwnNanos(),
          "evidence_driven_self_revision");
    } finally {
      // Review cost is floored at 1 ns so that the review policy and the evolution check always
      // receive a positive duration.
      var work = Math.max(1, System.nanoTime() - reviewStart);
      try {
        // Only a review that produced a proposal resets the ineffective count; otherwise the count
        // grows and may trigger a reviewer evolution.
        if (proposedChange)
          ineffectiveReviews = 0;
        else
          ineffectiveReviews = Math.min(Long.MAX_VALUE, ineffectiveReviews + 1);
        if (!proposedChange) evolveReviewerFromEvidence(work, snapshot);
        var policy = reviewPolicy;
        if (policy != null) {
          // The review policy maps this review's cost and the median optional cost to the next
          // cadence; the result is floored at 3 batches.
          var next = policy.nextReviewBatches(work, snapshot.medianOwnNanos(), reviewBatches);
          synchronized (this) {
            reviewBatches = Math.max(3, next);
            lastReviewWorkNanos = work;
            reviews++;
          }
          logger.accept("AO_MINIMAL phase=MAINTENANCE_SELF_REVIEW_EXECUTED cadence_batches="
              + reviewBatches + " own_review_ns=" + work);
        }
      } catch (RuntimeException invalid) {
        pendingErrors.add("self_review_policy_" + invalid.getClass().getSimpleName());
        reviewPolicy = null;
      }
      synchronized (this) {
        improving = false;
      }
    }
  }

  /**
   * Synchronized read of reviewBatches; the monitor is reentrant, so callers already holding it
   * can use it.
   */
  private synchronized int reviewThreshold() {
    return reviewBatches;
  }

  /**
   * True when review would do work: queued revocations or errors (which review drains first), a
   * trial awaiting evaluation, a repair that could start, or enough new batches for a proposal.
   * The last two repeat the guards in review and generateRepair.
   */
  public synchronized boolean reviewDue() {
    return !pendingRevocations.isEmpty() || !pendingErrors.isEmpty() || trialNeedsReview
        || (!closed && !improving && pendingTrial == null && !pendingRepair.isEmpty())
        || (!closed && !improving && pendingTrial == null && current != null && executionWitness
            && evidence.batchCount() - lastReviewBatch >= reviewThreshold());
  }

  /**
   * Core install path. It generates the image and records the pre-install benchmark baseline, then
   * runs the contract check and writes backups, plan, class bytes and grant, re-reading the grant.
   * Only then does it swap the policy in under the lock. It returns true when installed, and false
   * when closed, when the image matches the live hash, or when any step before the swap throws; in
   * that case the rejection is counted and the previous policy stays live.
   */
  private boolean prepareAndApply(MaintenanceFactory.Profile profile, long observedTickNanos,
      long ownWorkNanos, String reason) {
    var image = MaintenanceFactory.generate(profile);
    // The baseline is taken before the swap, so a trial compares the window under the old policy
    // with the window after install.
    var baseline = liveBenchmark.epoch();
    boolean first;
    int generation;
    synchronized (this) {
      first = generations == 0;
      generation = generations + 1;
      // An image whose hash equals the live policy's is a no-op and is not counted as rejected.
      if (closed || (current != null && image.hash().equals(installedHash))) return false;
    }
    // The first install uses the fixed name; later ones use the first 16 characters of the image
    // hash, so distinct images get distinct files.
    var artifact = first ? NAME : "scheduler-adaptive-" + image.hash().substring(0, 16);
    var base = Path.of("generated", "maintenance");
    var grant = Path.of("trusted", scope.pack(), scope.world(), artifact + ".grant");
    // The grant value binds pack, world, image hash and profile text, so a grant written for one
    // scope or image does not match another.
    var authorization = Digests.sha256("AO_MAINTENANCE_GRANT_V2|" + scope.pack() + '|'
        + scope.world() + '|' + image.hash() + '|' + profile);
    // The receipt text is reused in the plan, the history and readable status files, and as
    // receiptBody for consumeExecutionReceipt.
    var receipt = "who=adaptive_maintenance\nwhen=" + Instant.now()
        + "\nwhat=revise_AO_optional_unit_scheduler\nwhere=MiniEngine.generated_unit_scheduler"
        + "\nwhy=" + reason + "\nhow=generated_jvm_policy_verified_and_scoped\nprofile=" + profile
        + "\nimage_sha256=" + image.hash() + "\nauthorization=" + authorization + "\npack="
        + scope.pack() + "\nworld=" + scope.world() + "\ngeneration=" + generation
        + "\nrollback=previous_validated_policy_or_original_scheduler"
        + "\nlimits=No arbitrary source/JAR rewrite; BOOT changes require restart\n";
    logger.accept(
        "AO_MINIMAL phase=MAINTENANCE_DIAGNOSED target=MiniEngine.generated_unit_scheduler reason="
            + reason);
    try {
      var proposed = MaintenanceFactory.define(image);
      // A failed contract becomes an exception so that it takes the same rejection path as I/O
      // failures.
      if (!experiment(proposed, profile))
        throw new IllegalStateException("Candidate contract rejected");
      logger.accept(
          "AO_MINIMAL phase=MAINTENANCE_EXPERIMENT_OK image=" + image.hash().substring(0, 12));
      store.text(base.resolve("backups/" + artifact + "-fallback.txt"),
          "AO_MAINTENANCE_BACKUP_V2\nprevious_hash=" + installedHash
              + "\nfallback=previous_policy_or_legacy_20_ticks\npack=" + scope.pack() + "\nworld="
              + scope.world() + "\n");
      // The legacy cadence backup is only written on the first install.
      if (first)
        store.text(base.resolve("backups/scheduler-legacy.txt"),
            "AO_MAINTENANCE_BACKUP_V1\nkind=AO_INTERNAL_FALLBACK\ninterval_ticks="
                + LEGACY_INTERVAL + "\n");
      store.text(base.resolve(artifact + ".plan"),
          "AO_MAINTENANCE_PLAN_V2\n" + receipt + "tick_observed_ns=" + observedTickNanos
              + "\nself_cost_ns=" + ownWorkNanos + "\n");
      store.write(base.resolve(artifact + ".class"), image.bytes());
      store.text(grant, "AO_MAINTENANCE_TRUSTED_V2\n" + authorization + "\n");
      // Re-reading the grant confirms the write was committed; a mismatch rejects the candidate
      // before it goes live.
      if (!store.read(grant).equals("AO_MAINTENANCE_TRUSTED_V2\n" + authorization + "\n"))
        throw new IOException("Grant re-read failed");
      // The seed review policy is installed lazily on the first install that gets this far; its
      // failure is only queued and does not block this policy.
      if (reviewPolicy == null) {
        try {
          installSelfReviewPolicy();
        } catch (Exception selfReviewError) {
          pendingErrors.add("review_factory_" + selfReviewError.getClass().getSimpleName());
        }
      }
      store.text(Path.of("readable", "maintenance", "history", artifact + ".txt"),
          "status=PREPARED\n" + receipt);
      String replaced;
      synchronized (this) {
        // The hash this install displaces; it is stored in the Trial as replacedHash for the
        // benchmark record.
        replaced = installedHash;
      }
      synchronized (this) {
        // Checked again under the lock because close may have run during the file writes; throwing
        // here sends the candidate through the rejection cleanup.
        if (closed)
          throw new IOException("Session closed before live installation");
        // The prior slot is about to be overwritten, so the grant of the policy two installs back
        // is queued for deletion.
        if (previousGrant != null) pendingRevocations.add(previousGrant);
        previousInterval = interval;
        previousSafe = current;
        previousProfile = currentProfile;
        previousHash = installedHash;
        previousGrant = activeGrant;
        current = proposed;
        currentProfile = profile;
        installedHash = image.hash();
        activeGrant = grant;
        receiptBody = receipt;
        receiptIssued = false;
        // Reset so that review proposals and the receipt wait until the new policy has chosen a
        // run.
        executionWitness = false;
        ticksSinceExecution = 0;
        decisions = 0;
        generations = generation;
        // Moves the review baseline to now, so the next proposal waits for a full reviewBatches of
        // evidence under this policy.
        lastReviewBatch = evidence.snapshot().batches();
        lastOutcome = first ? "initial_validated_pending_measurement"
            : "canary_trial_pending_live_evaluation";
        // Starts a fresh benchmark epoch so the canary window contains only ticks after the swap.
        liveBenchmark.resetEpoch();
        // The first install has nothing to compare against, so only later generations become
        // pending trials.
        if (!first) {
          // Example: a baseline of 600 ticks with 20 batches gives a cadence of 30, so the trial
          // lasts max(128, 600, 90) = 600 ticks.
          var duration = initialTrialTicks(baseline, interval);
          pendingTrial = new Trial(artifact, replaced, image.hash(), baseline, liveBenchmark.ticks(),
              duration, reason, 0, 0);
          trialNeedsReview = false;
        }
        if (firstInstallAt == null) firstInstallAt = Instant.now();
      }
      // A failed learning write is only logged; the install has already taken effect.
      try {
        learning.record("generated_policy_revision",
            first ? "INITIAL_CONTRACT_VALID" : "CANARY_PENDING_MEASUREMENT", reason,
            image.hash(), "JVM contract passed; only a live comparison may promote a revision",
            evidence.snapshot());
      } catch (IOException writeProblem) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_LEARNING_WRITE_FAILED");
      }
      logger.accept(
          "AO_MINIMAL phase=" + (first ? "MAINTENANCE_INSTALLED" : "MAINTENANCE_TRIAL_INSTALLED")
              + " target=AO_INTERNAL_SCHEDULER mode=LIVE_CLASSLOADER generation=" + generation
              + " image=" + image.hash().substring(0, 12));
      try {
        store.text(Path.of("readable", "maintenance", NAME + ".txt"),
            "status="
                + (first ? "LIVE_INSTALLED_AWAITING_EXECUTION" : "CANARY_TRIAL_AWAITING_COMPARISON")
                + "\n" + receipt);
      } catch (IOException warning) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_READABLE_RETRY_REQUIRED");
      }
      return true;
    } catch (Exception problem) {
      synchronized (this) {
        rejected++;
        lastOutcome = "rejected";
        lastFailure = problem.getClass().getSimpleName();
      }
      try {
        Files.deleteIfExists(store.root().resolve(grant));
        if (closed)
          Files.deleteIfExists(store.root()
              .resolve(Path.of("trusted", scope.pack(), scope.world(), "self-review-policy.grant")));
      } catch (IOException ignored) {
      }
      try {
        // The rejection is recorded so a later hint lookup can see that this image failed; a write
        // failure is ignored.
        learning.record("generated_policy_revision", "REJECTED",
            problem.getClass().getSimpleName(), image.hash(),
            "Inspect failed contract, preserve last safe policy and retry with new evidence",
            evidence.snapshot());
      } catch (IOException ignored) {
      }
      logger.accept("AO_MINIMAL phase=MAINTENANCE_REJECTED reason="
          + problem.getClass().getSimpleName() + " previous_policy_preserved=" + (current != null));
      try {
        store.text(Path.of("readable", "maintenance", "history", artifact + "-failure.txt"),
            "status=REJECTED_REPAIRABLE\nwhen=" + Instant.now() + "\nerror="
                + problem.getClass().getSimpleName() + "\nproposal_sha256=" + image.hash()
                + "\nrepair=retain_last_known_good_and_reinvestigate\npack=" + scope.pack()
                + "\nworld=" + scope.world() + "\n");
      } catch (IOException ignored) {
      }
      return false;
    }
  }

  /**
   * Trial length in benchmark ticks: the largest of 128, the baseline length, and three
   * optional-batch cadences. The cadence is baseline ticks per batch (at least 1), or the previous
   * interval when the baseline saw no batches. Example: 0 batches with interval 50 gives a cadence
   * of 50, so a 100-tick baseline yields max(128, 100, 150) = 150.
   */
  static long initialTrialTicks(MaintenanceLiveBenchmark.Window before, int previousInterval) {
    var cadence = before.optionalBatches() > 0
        ? Math.max(1, (long) before.ticks() / before.optionalBatches())
        : Math.max(1, previousInterval);
    return Math.max(128, Math.max(before.ticks(), MaintenanceEvidenceMath.saturatedMultiply(cadence, 3)));
  }

  /**
   * Replaces the trial-horizon evaluator when the baseline needs more witnesses than the installed
   * evaluator was built for, or when none is installed. It generates, defines and exercises the
   * class, writes backup, plan, class, capability note and grant, verifies the grant, and then
   * swaps the volatile fields. It is called from evaluateLiveTrial outside the monitor.
   */
  private void repairEvidenceEvaluator(Trial trial, MaintenanceLiveBenchmark.Window after,
      String problem) {
    var witnesses = MaintenanceEvidenceFactory.diagnoseWitnesses(trial.baseline());
    // Example: with an evaluator built for 4 witnesses, a baseline needing 4 or fewer returns at
    // once, while one needing 5 regenerates.
    if (evidencePolicy != null && witnesses <= evidenceWitnesses) return;
    try {
      logger.accept("AO_MINIMAL phase=MAINTENANCE_EVALUATOR_DIAGNOSED problem=" + problem
          + " baseline_ticks=" + trial.baseline().ticks() + " baseline_batches="
          + trial.baseline().optionalBatches() + " canary_ticks=" + after.ticks()
          + " canary_batches=" + after.optionalBatches() + " old_ring_ticks="
          + MaintenanceLiveBenchmark.capacity());
      var image = MaintenanceEvidenceFactory.generate(witnesses);
      var proposed = MaintenanceEvidenceFactory.define(image);
      // The result is not checked here; the install stops only if this call throws.
      MaintenanceEvidenceFactory.experiment(proposed, witnesses);
      var grantId = Digests.sha256("AO_EVIDENCE_EVALUATOR_V1|" + scope.pack() + '|' + scope.world()
          + '|' + image.hash() + '|' + witnesses);
      // One evaluator grant per scope, overwritten on each repair and deleted by close.
      var grant = Path.of("trusted", scope.pack(), scope.world(), "evidence-evaluator.grant");
      var base = Path.of("generated", "maintenance", "evaluator");
      var plan = "AO_EVIDENCE_EVALUATOR_REPAIR_V1\nwhen=" + Instant.now()
          + "\nwho=adaptive_maintenance\nwhat=repair_sparse_benchmark_evidence_loss"
          + "\nwhere=AdaptiveMaintenance.live_evaluator\nwhy=" + problem
          + "\nhow=generated_jvm_class_and_epoch_accumulator\nprevious_policy_hash="
          + evidencePolicyHash + "\nnew_policy_sha256=" + image.hash()
          + "\nrequired_witnesses=" + witnesses + "\npack=" + scope.pack() + "\nworld="
          + scope.world() + "\nauthorization=" + grantId
          + "\nrollback=previous_evaluator_policy_or_safe_math"
          + "\nsource_attribution=AO_INTERNAL_ONLY\nlearning_origin="
          + "verified_operator_composition_from_examples\ngenerated_expression="
          + image.program() + "\n";
      // The backup is numbered by the repair count, so earlier backups are kept.
      store.text(base.resolve("backups/evaluator-" + evaluatorRepairs + ".txt"),
          "previous_hash=" + evidencePolicyHash + "\nfallback=safe_evidence_math\n");
      store.text(base.resolve("evaluator-" + image.hash().substring(0, 16) + ".plan"), plan);
      store.write(base.resolve("evaluator-" + image.hash().substring(0, 16) + ".class"), image.bytes());
      store.text(Path.of("generated", "maintenance", "knowledge",
          "learned-capability-" + image.hash().substring(0, 16) + ".txt"),
          "AO_TEACHABLE_CAPABILITY_V1\n" + image.lesson()
              + "contract=nonnegative_time_horizon\nimplementation_sha256=" + image.hash()
              + "\nreuse=only_after_new_contract_tests_no_permission_transfer\n");
      store.text(grant, "AO_EVIDENCE_TRUSTED_V1\n" + grantId + "\n");
      // The grant is re-read before the swap; a mismatch leaves the existing evaluator in place
      // and is queued as an error.
      if (!store.read(grant).equals("AO_EVIDENCE_TRUSTED_V1\n" + grantId + "\n"))
        throw new IOException("Evaluator grant verification failed");
      evidencePolicy = proposed;
      evidencePolicyHash = image.hash();
      evidenceWitnesses = witnesses;
      evaluatorRepairs++;
      lastEvidenceDiagnosis = problem;
      store.text(Path.of("readable", "maintenance", "evaluator-repair-" + image.hash().substring(0, 16)
          + ".txt"), "status=LIVE_INSTALLED_PENDING_LONG_EPOCH_EVIDENCE\n" + plan);
      learning.record("benchmark_self_repair", "REPAIR_INSTALLED_NEEDS_LIVE_EVIDENCE", problem,
          image.hash(), "Old fixed 2048 tick sampling hides sparse work; keep prior evaluator"
              + " fallback and extend trials by actual work cadence", evidence.snapshot());
      logger.accept("AO_MINIMAL phase=MAINTENANCE_EVALUATOR_REPAIRED mode=LIVE_CLASSLOADER policy="
          + image.hash().substring(0, 12) + " witnesses=" + witnesses);
    } catch (Exception failure) {
      pendingErrors.add("evidence_evaluator_" + failure.getClass().getSimpleName());
      logger.accept("AO_MINIMAL phase=MAINTENANCE_EVALUATOR_REPAIR_PENDING error="
          + failure.getClass().getSimpleName());
    }
  }

  /**
   * Builds the seed review policy, writes its class and grant, verifies the grant, and then swaps
   * it in under the lock. If the session closed in the meantime, it deletes the grant instead of
   * installing. It then tries to reapply a reviewer weight saved by an earlier session.
   */
  private void installSelfReviewPolicy() throws IOException {
    if (closed) return;
    var image = MaintenanceReviewFactory.generate();
    var generated = MaintenanceReviewFactory.define(image);
    // A contract failure here throws to prepareAndApply, which queues it as an error and continues
    // the policy install.
    MaintenanceReviewFactory.experiment(generated);
    var grant = Path.of("trusted", scope.pack(), scope.world(), "self-review-policy.grant");
    var authorization = Digests.sha256("AO_SELF_REVIEW_V1|" + scope.pack() + '|' + scope.world()
        + '|' + image.hash());
    store.write(Path.of("generated", "maintenance", "self-review-policy.class"), image.bytes());
    store.text(grant, "AO_SELF_REVIEW_TRUSTED_V1\n" + authorization + "\n");
    if (!store.read(grant).equals("AO_SELF_REVIEW_TRUSTED_V1\n" + authorization + "\n"))
      throw new IOException("Self review authorization not committed");
    synchronized (this) {
      if (closed) {
        Files.deleteIfExists(store.root().resolve(grant));
        return;
      }
      reviewPolicy = generated;
      reviewPolicyHash = image.hash();
    }
    logger.accept("AO_MINIMAL phase=MAINTENANCE_SELF_REVIEW_INSTALLED hash="
        + image.hash().substring(0, 12));
    var inherited = learning.reviewHint();
    // A positive hint is a weight saved by installReviewerEvolution; it is reinstalled with a
    // freshly computed grant, and a failure is queued without undoing the seed policy.
    if (inherited > 0)
      try {
        installReviewerEvolution(inherited, "inherited_meta_lesson_reauthorized_fresh");
        logger.accept("AO_MINIMAL phase=MAINTENANCE_META_LESSON_REUSED authorization=fresh");
      } catch (IOException | RuntimeException malformed) {
        pendingErrors.add("inherited_meta_lesson_" + malformed.getClass().getSimpleName());
      }
  }

  /**
   * Evolves the review policy only when at least one review was ineffective and this review cost
   * more than the median optional work (floored at 1 ns). The weight is the highest power of two
   * not above the ineffective count, capped at 536870911, and it installs only if it exceeds the
   * current weight. Example: counts 1, 2 to 3, and 4 to 7 give weights 1, 2 and 4, so a new
   * evolution can only happen as the count reaches each power of two.
   */
  private void evolveReviewerFromEvidence(long auditCost, MaintenanceEvidence.Snapshot observed) {
    if (closed || reviewPolicy == null || ineffectiveReviews < 1
        || auditCost <= Math.max(1, observed.medianOwnNanos())) return;
    var level = Long.highestOneBit(ineffectiveReviews);
    var weight = (int) Math.min(536870911L, level);
    if (weight <= reviewerLearnedWeight) return;
    try {
      installReviewerEvolution(weight, "ineffective_audits_cost_exceeds_optional_work");
    } catch (Exception problem) {
      reviewerLastOutcome = "repair_needed_" + problem.getClass().getSimpleName();
      pendingErrors.add("reviewer_evolution_" + problem.getClass().getSimpleName());
      logger.accept("AO_MINIMAL phase=MAINTENANCE_META_REPAIR_PENDING error="
          + problem.getClass().getSimpleName());
    }
  }

  /**
   * Generates an evolved review policy for the given weight and checks its contract. It then
   * writes a backup of the previous hash and weight, the class, the plan and a scoped grant,
   * verifies the grant, and swaps under the lock. Afterwards it records a readable revision, a
   * learning entry, and the review hint reused by later sessions. IOException and contract
   * failures propagate to the caller.
   */
  private void installReviewerEvolution(int weight, String reason) throws IOException {
    var image = MaintenanceReviewFactory.generateEvolution(weight);
    var candidate = MaintenanceReviewFactory.define(image);
    MaintenanceReviewFactory.experiment(image, candidate);
    // Checked before any file is written, so a closed session writes nothing; it is checked again
    // under the lock after the grant exists.
    if (closed) return;
    var base = Path.of("generated", "maintenance", "meta-review");
    var grant = Path.of("trusted", scope.pack(), scope.world(),
        "meta-review-" + image.program().hash().substring(0, 16) + ".grant");
    var authorization = Digests.sha256("AO_META_REVIEW_V1|" + scope.pack() + '|' + scope.world()
        + '|' + image.program().hash() + '|' + weight);
    var receipt = "AO_META_REVIEW_V1\nwhen=" + Instant.now() + "\nreason=" + reason
        + "\npack=" + scope.pack() + "\nworld=" + scope.world()
        + "\nsource=AO_GENERATED_DERIVED\nseed=developer_taught_revisable"
        + "\nevidence_no_change_count=" + ineffectiveReviews + "\nAO_audit_cost_vs_work="
        + "recorded_worker_only\nweight=" + weight + "\nnew_class_sha256="
        + image.program().hash() + "\nprogram=" + image.program().description()
        + "\nauthorization=" + authorization + "\nrollback=previous_meta_policy_or_verified_seed"
        + "\noutcome=PROVISIONAL_CONTRACT_VALID_NOT_CAUSAL_FPS_PROOF\n";
    store.text(base.resolve("backups/reviewer-" + reviewerEvolutions + ".txt"),
        "previous_sha256=" + reviewPolicyHash + "\nweight=" + reviewerLearnedWeight + "\n");
    store.write(base.resolve("meta-" + image.program().hash().substring(0, 16) + ".class"),
        image.program().bytes());
    store.text(base.resolve("meta-" + image.program().hash().substring(0, 16) + ".plan"), receipt);
    store.text(grant, "AO_META_TRUSTED_V1\n" + authorization + "\n");
    if (!store.read(grant).equals("AO_META_TRUSTED_V1\n" + authorization + "\n"))
      throw new IOException("Meta reviewer scoped grant mismatch");
    synchronized (this) {
      // Close ran during the writes, so the just-written grant is deleted and the policy is not
      // installed.
      if (closed) {
        Files.deleteIfExists(store.root().resolve(grant));
        return;
      }
      reviewPolicy = candidate;
      reviewPolicyHash = image.program().hash();
      reviewerLearnedWeight = weight;
      reviewerEvolutions++;
      // Remembered so close can delete every meta-review grant; rollback does not touch these.
      reviewerGrants.add(grant);
      reviewerLastOutcome = "PROVISIONAL_META_POLICY_INSTALLED";
    }
    store.text(Path.of("readable", "maintenance", "meta-review",
        "revision-" + reviewerEvolutions + "-" + image.program().hash().substring(0, 12)
            + ".txt"), receipt);
    learning.record("self_review_policy_evolution", "CONTRACT_VALID_PROVISIONAL", reason,
        image.program().hash(),
        "Re-evaluate benefits after later audits; never count fewer audits as optimized FPS",
        evidence.snapshot());
    // Persisted so installSelfReviewPolicy can reapply this weight via learning.reviewHint in a
    // later session.
    learning.saveReviewHint(weight, image.program().hash(), ineffectiveReviews);
    logger.accept("AO_MINIMAL phase=MAINTENANCE_META_REVIEW_GENERATED generation="
        + reviewerEvolutions + " weight=" + weight + " image="
        + image.program().hash().substring(0, 12));
  }

  /**
   * Contract check on a candidate. Across 5 × 5 × 5 = 125 combinations of tick time, own cost and
   * previous interval, every result must be at least 1 and equal MaintenancePolicyMath.choose for
   * the profile's budget divisor and expected tick time. The candidate must also lengthen a
   * 20-tick interval when own work (80,000,000 ns) exceeds the tick (50,000,000 ns).
   */
  private static boolean experiment(MaintenancePolicy policy, MaintenanceFactory.Profile profile) {
    for (var tickNanos : List.of(1L, 1_000_000L, 25_000_000L, 50_000_000L, 95_000_000L))
      for (var ownNanos : List.of(0L, 1_000L, 50_000L, 5_000_000L, 90_000_000L))
        for (var previous : List.of(1, 5, 20, 100, 10_000)) {
          var result = policy.nextInterval(tickNanos, ownNanos, previous);
          if (result < 1 || result != MaintenancePolicyMath.choose(tickNanos, ownNanos, previous,
              profile.budgetDivisor(), profile.expectedTickNanos()))
            return false;
        }
    return policy.nextInterval(50_000_000L, 80_000_000L, 20) > 20;
  }

  /** Decides whether optional work runs this tick; without a policy the legacy 20-tick cadence applies. */
  public synchronized boolean shouldRun(long tick, long tickNanos, long lastOwnWorkNanos) {
    var policy = current;
    if (policy == null) return tick % LEGACY_INTERVAL == 0;
    if (++ticksSinceExecution < interval) return false;
    ticksSinceExecution = 0;
    try {
      // Inputs are clamped to a tick time of at least 1 and an own cost of at least 0 before
      // reaching generated code.
      var next = policy.nextInterval(Math.max(1, tickNanos), Math.max(0, lastOwnWorkNanos), interval);
      if (next < 1) throw new IllegalStateException("Invalid generated interval");
      interval = next;
      decisions++;
      // The first run under an install is logged once and unblocks review proposals and the
      // execution receipt.
      if (!executionWitness) {
        executionWitness = true;
        logger.accept("AO_MINIMAL phase=MAINTENANCE_EXECUTED interval=" + interval + " decisions="
            + decisions + " generation=" + generations);
      }
      return true;
    } catch (RuntimeException problem) {
      evidence.failed();
      lastFailure = problem.getClass().getSimpleName();
      pendingErrors.add(lastFailure + '|' + installedHash);
      if (currentProfile != null)
        pendingRepair.add(new MaintenanceRepairPlanner.Incident(installedHash, currentProfile,
            previousProfile, "runtime_exception_" + lastFailure, null, null, interval,
            activeRepair == null ? 0 : activeRepair.revision() + 1));
      if (activeGrant != null) pendingRevocations.add(activeGrant);
      pendingTrial = null;
      trialNeedsReview = false;
      receiptBody = null;
      // With the body null and the flag set, no execution receipt is issued for the failed policy.
      receiptIssued = true;
      if (previousSafe != null) {
        current = previousSafe;
        currentProfile = previousProfile;
        installedHash = previousHash;
        activeGrant = previousGrant;
        interval = Math.max(1, previousInterval);
        previousSafe = null;
        previousHash = null;
        previousProfile = null;
        previousGrant = null;
        ticksSinceExecution = 0;
        // The restored policy has already run before, so the witness is set and reviews can resume
        // without waiting for another run.
        executionWitness = true;
        lastOutcome = "restored_prior_policy_pending_repair";
        logger.accept("AO_MINIMAL phase=MAINTENANCE_FALLBACK_RESTORED"
            + " action=restore_prior_policy repair_still_pending=true");
      } else {
        current = null;
        currentProfile = null;
        installedHash = null;
        activeGrant = null;
        interval = LEGACY_INTERVAL;
        ticksSinceExecution = 0;
        lastOutcome = "legacy_fallback_pending_repair";
        logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_PENDING"
            + " action=restore_legacy_scheduler");
      }
      // This tick's answer comes from the legacy modulo whichever branch ran; the restored policy
      // decides from the next call onward.
      return tick % LEGACY_INTERVAL == 0;
    }
  }

  /** Records the duration of one background worker task. */
  public synchronized void recordWorkerTask(long nanos) {
    var value = Math.max(0, nanos);
    workerTasks++;
    workerTotalNanos = Long.MAX_VALUE - workerTotalNanos < value ? Long.MAX_VALUE
        : workerTotalNanos + value;
    workerMaxNanos = Math.max(workerMaxNanos, value);
  }

  /** Records one completed public-hook window. */
  public synchronized void recordHook(long hookNanos, long lockWaitNanos) {
    // Uses a fixed observed event time of 50,000,000 ns for callers that do not measure one.
    recordHook(hookNanos, lockWaitNanos, 50_000_000L);
  }

  /** Accumulates AO-local hook work and flags the pending trial once its target ticks have elapsed. */
  public synchronized void recordHook(long hookNanos, long lockWaitNanos, long observedEventNanos) {
    evidence.tickHook(hookNanos, lockWaitNanos);
    liveBenchmark.tick(hookNanos, observedEventNanos, pendingOptionalForTick);
    pendingOptionalForTick = 0;
    var trial = pendingTrial;
    if (trial != null && liveBenchmark.ticks() - trial.startingTick() >= trial.targetTicks())
      trialNeedsReview = true;
  }

  /** Records an optional batch; its cost is attributed to the next recorded hook tick. */
  public synchronized void recordBatch(long ownNanos, long observedTickNanos, long schedulingNanos) {
    // The cost is floored at 1 so that a batch measured at zero still shows up as optional work on
    // the next hook tick.
    evidence.batch(ownNanos, observedTickNanos, schedulingNanos);
    pendingOptionalForTick = Math.max(1, ownNanos);
  }

  /** Emits a receipt only after the generated implementation has actually controlled work. */
  public synchronized String consumeExecutionReceipt() {
    // Returns the receipt at most once per install and only after the policy has run; otherwise it
    // returns null. The status marks canary execution while a trial is pending.
    if (!executionWitness || receiptIssued || receiptBody == null) return null;
    receiptIssued = true;
    return "status=" + (pendingTrial != null ? "CANARY_LIVE_EXECUTED" : "LIVE_EXECUTED")
        + "\nfirst_execution_when=" + Instant.now()
        + "\nexecution_decisions=" + decisions
        + "\ninterval_after_first_execution=" + interval + '\n' + receiptBody;
  }

  /**
   * Not synchronized; it relies on the concurrent queues and the volatile installedHash. A grant
   * that fails to delete is logged and dropped rather than requeued, and errors are recorded as
   * lessons against the current hash, with write failures ignored.
   */
  public void drainRepairs() {
    Path path;
    while ((path = pendingRevocations.poll()) != null)
      try {
        Files.deleteIfExists(store.root().resolve(path));
      } catch (IOException failure) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_GRANT_REVOKE_RETRY_REQUIRED");
      }
    String error;
    while ((error = pendingErrors.poll()) != null)
      try {
        learning.record("runtime_policy_failure", "REPAIR_PENDING", error, installedHash,
            "Use prior validated scheduler while constructing a corrected candidate",
            evidence.snapshot());
      } catch (IOException ignored) {
      }
  }

  /** Uses AO-local failures and trial evidence to build one repaired successor. */
  private boolean generateRepair() {
    MaintenanceRepairPlanner.Incident incident;
    synchronized (this) {
      if (closed || improving || pendingTrial != null) return false;
      incident = pendingRepair.poll();
      if (incident == null) return false;
      improving = true;
    }
    try {
      try {
        try {
          learning.saveRepairLesson(incident);
        } catch (IOException problem) {
          logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_LESSON_WRITE_RETRY_REQUIRED");
        }
        var proposal = MaintenanceRepairPlanner.propose(incident, evidence.snapshot());
        // Incidents may carry no failing hash; "unknown" keeps the id and the note well-formed,
        // and Math.min avoids cutting past the end of a short source.
        var source = incident.failingHash() == null ? "unknown" : incident.failingHash();
        var id = Digests.sha256(source + '|' + incident.observedProblem() + '|'
            + incident.revision() + '|' + proposal.profile());
        var note = "AO_MAINTENANCE_REPAIR_INTENT_V1\nwhen=" + Instant.now()
            + "\nstatus=GENERATED_PENDING_LIVE_COMPARISON\nfailed_sha256=" + source
            + "\nobserved_problem=" + incident.observedProblem() + "\nrevision=" + incident.revision()
            + "\nhypothesis=" + proposal.hypothesis() + "\nfailed_profile=" + incident.failingProfile()
            + "\nrepaired_profile=" + proposal.profile()
            + "\npack=" + scope.pack() + "\nworld=" + scope.world()
            + "\nvalidation=contract_before_install_and_live_evidence_after_install\n";
        // The first 24 characters of the id name both the plan and its readable copy, which
        // evaluateLiveTrial later appends to.
        var path = Path.of("generated", "maintenance", "repairs", id.substring(0, 24) + ".plan");
        store.text(path, note);
        store.text(Path.of("readable", "maintenance", "repairs", id.substring(0, 24) + ".txt"), note);
        logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_GENERATED failed="
            + source.substring(0, Math.min(12, source.length())) + " hypothesis="
            + proposal.hypothesis());
        var installed = prepareAndApply(proposal.profile(),
            Math.max(1, evidence.snapshot().medianObservedNanos()),
            Math.max(1, evidence.snapshot().p95OwnNanos()),
            "repair_" + proposal.hypothesis() + "_from_" + source.substring(0, Math.min(12, source.length())));
        if (installed)
          synchronized (this) {
            repairAttempts++;
            activeRepair = incident;
            repairTrialHash = installedHash;
            activeRepairReport = Path.of("readable", "maintenance", "repairs",
                id.substring(0, 24) + ".txt");
          }
        if (installed) {
          logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_INSTALLED source="
              + source.substring(0, Math.min(12, source.length()))
              + " candidate=" + installedHash.substring(0, 12) + " status=LIVE_TRIAL");
        } else {
          learning.record("policy_repair", "REPAIR_REVISIT_AFTER_NEW_EVIDENCE",
              incident.observedProblem(), source,
              "Candidate was not installed; preserve cause for later investigation",
              evidence.snapshot());
        }
        return installed;
      } catch (Exception problem) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_GENERATION_FAILED error="
            + problem.getClass().getSimpleName());
        try {
          learning.record("policy_repair", "REPAIR_GENERATION_PENDING", incident.observedProblem(),
              incident.failingHash(), "Repair generation failed; keep recovery and retry with new evidence",
              evidence.snapshot());
        } catch (IOException ignored) {
        }
        return false;
      }
    } finally {
      synchronized (this) {
        improving = false;
      }
    }
  }

  /**
   * Runs once recordHook has flagged the trial. It clears the flag and compares the baseline
   * window with the current epoch using the profile's budget divisor, or 200 without a profile.
   * Under a second lock it applies the verdict: promote drops the prior slot, inconclusive either
   * becomes provisional or extends, and a repair verdict restores the prior policy and queues an
   * incident. It then writes benchmark, history and learning records, and returns true only on
   * promotion.
   */
  private boolean evaluateLiveTrial() {
    Trial trial;
    synchronized (this) {
      trial = pendingTrial;
      if (trial == null || closed || !trialNeedsReview) return false;
      trialNeedsReview = false;
    }
    // The comparison runs outside the lock, so the trial may change meanwhile; the identity check
    // below detects that.
    var after = liveBenchmark.epoch();
    var decision = MaintenanceLiveBenchmark.compare(trial.baseline(), after,
        currentProfile == null ? 200 : currentProfile.budgetDivisor());
    String previous;
    boolean extended = false, provisional = false;
    synchronized (this) {
      // A runtime fallback or rollback between the two locks replaces or clears pendingTrial, and
      // the stale verdict is then discarded.
      if (pendingTrial != trial || closed) return false;
      previous = previousHash;
      trialNeedsReview = false;
      liveTrialsCompleted++;
      lastLiveVerdict = decision.verdict() + ":" + decision.reason();
      if (decision.verdict() == MaintenanceLiveBenchmark.Verdict.PROMOTE) {
        if (trial.candidateHash().equals(repairTrialHash)) {
          repairVerified++;
          lastOutcome = "repair_AO_local_verified";
        }
        promotedWithMeasurement++;
        pendingTrial = null;
        lastOutcome = "live_promoted_AO_local_evidence";
        // The promoted candidate keeps its grant; only the replaced policy's grant is queued for
        // deletion.
        if (previousGrant != null) pendingRevocations.add(previousGrant);
        previousSafe = null;
        previousProfile = null;
        previousHash = null;
        previousGrant = null;
      } else if (decision.verdict() == MaintenanceLiveBenchmark.Verdict.INCONCLUSIVE) {
        // A repeated trial with enough witnessed batches and kept coverage becomes a provisional reference.
        provisional = trial.evaluation() >= 1
            && after.optionalBatches() >= MaintenanceEvidenceFactory.diagnoseWitnesses(trial.baseline())
            && (trial.baseline().optionalBatches() == 0 || decision.batchCoverage() > 0)
            && decision.hookChangeFraction() < 0.75;
        if (provisional) {
          if (trial.candidateHash().equals(repairTrialHash)) repairProvisional++;
          provisionalReferences++;
          pendingTrial = null;
          lastReviewBatch = evidence.snapshot().batches();
          lastOutcome = "provisional_exploration_reference_not_proven_better";
        } else {
          trialsExtended++;
          extended = true;
          // Otherwise the trial continues with a new horizon and an incremented evaluation, and
          // records the canary batch count so the next report shows how many batches were new.
          var nextDuration = nextTrialTicks(trial, after);
          pendingTrial = new Trial(trial.artifact(), trial.replacedHash(), trial.candidateHash(),
              trial.baseline(), trial.startingTick(), nextDuration, trial.reason(),
              trial.evaluation() + 1, after.optionalBatches());
          // Counts horizons longer than the benchmark's ring capacity, the case the evaluator
          // repair below handles.
          if (nextDuration > MaintenanceLiveBenchmark.capacity()) evaluatorLongHorizonTrials++;
          lastOutcome = "exploratory_trial_extended_" + decision.reason();
        }
      } else {
        // The incident continues the revision chain only when this trial was the active repair's
        // candidate; otherwise it starts at revision 0.
        if (currentProfile != null)
          pendingRepair.add(new MaintenanceRepairPlanner.Incident(trial.candidateHash(),
              currentProfile, previousProfile, decision.reason(), trial.baseline(), after,
              interval, activeRepair == null || !trial.candidateHash().equals(repairTrialHash)
                  ? 0 : activeRepair.revision() + 1));
        repairedAfterTrial++;
        if (activeGrant != null) pendingRevocations.add(activeGrant);
        // If no prior policy was kept, current becomes null and shouldRun returns to the legacy
        // cadence.
        current = previousSafe;
        currentProfile = previousProfile;
        installedHash = previousHash;
        activeGrant = previousGrant;
        interval = Math.max(1, previousInterval);
        ticksSinceExecution = 0;
        executionWitness = true;
        previousSafe = null;
        previousProfile = null;
        previousHash = null;
        previousGrant = null;
        pendingTrial = null;
        lastOutcome = "candidate_returned_for_repair_" + decision.reason();
      }
    }
    boolean wasRepair;
    Path repairReport;
    synchronized (this) {
      wasRepair = trial.candidateHash().equals(repairTrialHash);
      repairReport = wasRepair ? activeRepairReport : null;
      // Repair tracking is cleared unless the repair trial keeps running as an extended
      // inconclusive trial.
      if (wasRepair && (decision.verdict() != MaintenanceLiveBenchmark.Verdict.INCONCLUSIVE
          || provisional)) {
        activeRepair = null;
        repairTrialHash = null;
        activeRepairReport = null;
      }
    }
    // Sparse evidence, a coverage trade-off, or fewer than 2 batches in a trial at least as long
    // as the ring triggers an evaluator repair. A continuing trial for the same candidate then
    // gets its target recomputed with the new evaluator, keeping its evaluation count.
    if (decision.verdict() == MaintenanceLiveBenchmark.Verdict.INCONCLUSIVE
        && (decision.reason().contains("sparse")
            || decision.reason().contains("coverage_tradeoff")
            || (after.optionalBatches() < 2
                && trial.targetTicks() >= MaintenanceLiveBenchmark.capacity()))) {
      repairEvidenceEvaluator(trial, after, decision.reason());
      synchronized (this) {
        var running = pendingTrial;
        if (running != null && running.candidateHash().equals(trial.candidateHash())) {
          var next = nextTrialTicks(running, after);
          pendingTrial = new Trial(running.artifact(), running.replacedHash(),
              running.candidateHash(), running.baseline(), running.startingTick(), next,
              running.reason(), running.evaluation(), running.lastReviewBatches());
        }
      }
    }
    // The switch covers all three verdicts, so status is always assigned.
    var status = switch (decision.verdict()) {
      case PROMOTE -> "PROMOTED_AO_LOCAL_EVIDENCE";
      case INCONCLUSIVE -> provisional ? "PROVISIONAL_EXPLORATION_REFERENCE"
          : "EXPLORATORY_TRIAL_CONTINUES";
      case REPAIR_CANDIDATE -> "REPAIRABLE_NOT_PROMOTED";
    };
    var body = "AO_MAINTENANCE_LIVE_BENCHMARK_V2\nwhen=" + Instant.now() + "\nstatus=" + status
        + "\nreason=" + decision.reason()
        + "\ntrial_candidate_sha256=" + trial.candidateHash()
        + "\nprevious_sha256=" + trial.replacedHash()
        + "\nAO_local_cost_delta_fraction=" + decision.hookChangeFraction()
        + "\noptional_coverage_ratio=" + decision.batchCoverage()
        + "\nevidence_confidence=" + decision.confidence()
        + "\ntrial_evaluation=" + trial.evaluation()
        + "\ntrial_target_ticks=" + trial.targetTicks()
        + "\nfull_epoch_evidence=true"
        + "\nrecent_p95_sample_ticks=" + MaintenanceLiveBenchmark.capacity()
        + "\nevaluator_policy_sha256=" + evidencePolicyHash
        + "\ntrial_continues=" + extended
        + "\nnew_optional_batches_since_prior_review="
        + (after.optionalBatches() - trial.lastReviewBatches())
        + "\nprovisional_reference=" + provisional
        + "\nrepair_origin_trial=" + wasRepair
        + "\npack=" + scope.pack() + "\nworld=" + scope.world()
        + "\nsource_attribution=AO_INTERNAL_ONLY"
        + "\nclient_fps=NOT_INSTRUMENTED\nglobal_mspt_attribution=NOT_ESTABLISHED"
        + "\ncausal_status=AO_local_observational_comparison_not_global_FPS_proof\n"
        + trial.baseline().readable("baseline") + after.readable("canary");
    try {
      store.text(Path.of("readable", "maintenance", "benchmarks", "live-" + trial.candidateHash()
          .substring(0, 16) + "-" + trial.evaluation() + ".txt"), body);
      store.text(Path.of("readable", "maintenance", "history", trial.artifact() + ".txt"), body);
      learning.record("live_policy_trial", status, decision.reason(), trial.candidateHash(),
          "Compare AO cost and functional work under changing load; repair harmful variants",
          evidence.snapshot());
      // For a repair trial, the outcome and next step are appended to the repair note written by
      // generateRepair, if it still exists.
      if (wasRepair && repairReport != null && store.exists(repairReport))
        store.text(repairReport, store.read(repairReport) + "when_evaluated=" + Instant.now()
            + "\nrepaired_candidate_sha256=" + trial.candidateHash()
            + "\nlive_outcome=" + status
            + "\nAO_local_delta_fraction=" + decision.hookChangeFraction()
            + "\nevidence_confidence=" + decision.confidence()
            + "\nnext_step=" + (decision.verdict() == MaintenanceLiveBenchmark.Verdict.PROMOTE
                ? "retain_measured_local_improvement"
                : decision.verdict() == MaintenanceLiveBenchmark.Verdict.INCONCLUSIVE
                    ? "keep_repair_under_experiment" :
                "revise_repair_hypothesis_again")
            + '\n');
      // On promotion, the replaced policy is archived and the profile is saved as the validated
      // hint that improve reuses in a later session.
      if (decision.verdict() == MaintenanceLiveBenchmark.Verdict.PROMOTE) {
        learning.archiveSuperseded(previous, trial.candidateHash(), "AO_local_live_trial_promoted",
            evidence.snapshot());
        learning.saveValidatedHint(currentProfile, installedHash, evidence.snapshot());
      }
    } catch (IOException failure) {
      logger.accept("AO_MINIMAL phase=MAINTENANCE_LIVE_BENCHMARK_WRITE_FAILED");
    }
    var phase = switch (decision.verdict()) {
      case PROMOTE -> "MAINTENANCE_REVISED";
      case INCONCLUSIVE -> provisional ? "MAINTENANCE_PROVISIONAL_REFERENCE"
          : "MAINTENANCE_TRIAL_EXTENDED";
      case REPAIR_CANDIDATE -> "MAINTENANCE_TRIAL_REPAIR_PENDING";
    };
    if (wasRepair && decision.verdict() == MaintenanceLiveBenchmark.Verdict.PROMOTE)
      logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_VERIFIED_AO_LOCAL candidate="
          + trial.candidateHash().substring(0, 12) + " not_global_FPS_proof=true");
    if (wasRepair && decision.verdict() == MaintenanceLiveBenchmark.Verdict.INCONCLUSIVE)
      logger.accept("AO_MINIMAL phase=MAINTENANCE_REPAIR_EVIDENCE_PENDING candidate="
          + trial.candidateHash().substring(0, 12));
    logger.accept("AO_MINIMAL phase=" + phase
        + " reason=" + decision.reason() + " generation=" + generations
        + " measured_AO_cost_delta_fraction=" + decision.hookChangeFraction());
    return decision.verdict() == MaintenanceLiveBenchmark.Verdict.PROMOTE;
  }

  /**
   * Computes the next trial target from the generated evaluator when present, else from
   * MaintenanceEvidenceMath with the baseline's witness count. A negative or throwing evaluator is
   * dropped and queued as an error, and the built-in math is used. The result passes through
   * MaintenanceTrialProgress.next with the old target, current ticks and batch counts.
   */
  private long nextTrialTicks(Trial trial, MaintenanceLiveBenchmark.Window after) {
    var policy = evidencePolicy;
    long normal;
    try {
      normal = policy != null ? policy.nextHorizon(trial.baseline().ticks(),
              trial.baseline().optionalBatches(), after.ticks(), after.optionalBatches(),
              trial.targetTicks(), Math.max(1, interval), trial.evaluation() + 1)
          : MaintenanceEvidenceMath.choose(trial.baseline().ticks(),
              trial.baseline().optionalBatches(), after.ticks(), after.optionalBatches(),
              trial.targetTicks(), Math.max(1, interval), trial.evaluation() + 1,
              MaintenanceEvidenceFactory.diagnoseWitnesses(trial.baseline()));
      if (normal < 0) throw new IllegalArgumentException("Negative generated horizon");
    } catch (RuntimeException invalid) {
      pendingErrors.add("evidence_policy_runtime_" + invalid.getClass().getSimpleName());
      evidencePolicy = null;
      normal = MaintenanceEvidenceMath.choose(trial.baseline().ticks(),
          trial.baseline().optionalBatches(), after.ticks(), after.optionalBatches(),
          trial.targetTicks(), Math.max(1, interval), trial.evaluation() + 1,
          MaintenanceEvidenceFactory.diagnoseWitnesses(trial.baseline()));
    }
    return MaintenanceTrialProgress.next(trial.targetTicks(), after.ticks(),
        trial.baseline().ticks(), trial.lastReviewBatches(), after.optionalBatches(), normal);
  }

  /**
   * The file is named by batch count and the first 12 characters of the world, so the world id
   * must be at least 12 characters; a write failure is only logged.
   */
  private void writeBenchmark(MaintenanceEvidence.Snapshot snapshot, String decision,
      MaintenanceFactory.Profile candidate) {
    try {
      store.text(Path.of("readable", "maintenance", "benchmarks",
          "review-" + snapshot.batches() + "-" + scope.world().substring(0, 12) + ".txt"),
          "AO_MAINTENANCE_BENCHMARK_V1\nwhen=" + Instant.now() + "\ndecision=" + decision
              + "\nproposed_profile=" + candidate + "\n" + snapshot.readable());
    } catch (IOException problem) {
      logger.accept("AO_MINIMAL phase=MAINTENANCE_BENCHMARK_WRITE_FAILED");
    }
  }

  /**
   * Assembled under the monitor so all counters come from one consistent moment, followed by the
   * evidence snapshot.
   */
  public synchronized String report() {
    return "status=" + (closed ? "CLOSED" : current != null ? "LIVE" : "FALLBACK")
        + "\nwhen=" + Instant.now() + "\npack=" + scope.pack() + "\nworld=" + scope.world()
        + "\ngenerations=" + generations + "\nrejected_revisions=" + rejected
        + "\ndecisions_last_revision=" + decisions + "\ninterval_ticks=" + interval
        + "\nlast_result=" + lastOutcome + "\nlast_error=" + lastFailure
        + "\nlive_trials_completed=" + liveTrialsCompleted
        + "\nexploratory_extensions=" + trialsExtended
        + "\nprovisional_references=" + provisionalReferences
        + "\nmeasured_promotions=" + promotedWithMeasurement
        + "\ntrial_repairs=" + repairedAfterTrial + "\ntrial_pending=" + (pendingTrial != null)
        + "\nlast_live_verdict=" + lastLiveVerdict
        + "\nrepair_queue=" + pendingRepair.size() + "\nrepair_generated=" + repairAttempts
        + "\nrepair_verified_AO_local=" + repairVerified
        + "\nrepair_provisional=" + repairProvisional
        + "\nevaluator_repairs=" + evaluatorRepairs + "\nevaluator_policy_sha256="
        + evidencePolicyHash + "\nevaluator_long_horizon_trials="
        + evaluatorLongHorizonTrials + "\nevaluator_last_diagnosis="
        + lastEvidenceDiagnosis + "\nAO_background_tasks=" + workerTasks
        + "\nAO_background_total_ns=" + workerTotalNanos + "\nAO_background_max_task_ns="
        + workerMaxNanos + "\nself_review_policy=" + reviewPolicyHash
        + "\nmeta_review_evolutions=" + reviewerEvolutions
        + "\nmeta_review_weight=" + reviewerLearnedWeight
        + "\nmeta_review_ineffective_audits=" + ineffectiveReviews
        + "\nmeta_review_last_outcome=" + reviewerLastOutcome
        + "\nself_review_count=" + reviews + "\nself_review_batches=" + reviewBatches
        + "\nself_review_last_work_ns=" + lastReviewWorkNanos
        + "\ncurrent_hash=" + installedHash + "\nfirst_install_at=" + firstInstallAt + '\n'
        + evidence.snapshot().readable();
  }

  public synchronized String terminalReceipt(String reason) {
    return "status=SESSION_FINAL\nreason=" + reason + '\n' + report();
  }

  /**
   * Returns to the legacy cadence and clears the trial, queued repairs, review and evidence
   * policies, and the prior slot. The prior slot's grant is queued for deletion, while the active
   * grant is deleted immediately. The evaluator, self-review and meta-review grant files are left
   * for close, and generation counters are kept.
   */
  public synchronized void rollback(String reason) {
    if (current != null)
      logger.accept(
          "AO_MINIMAL phase=MAINTENANCE_ROLLBACK reason=" + reason + " restore=legacy_scheduler");
    pendingTrial = null;
    trialNeedsReview = false;
    pendingRepair.clear();
    activeRepair = null;
    repairTrialHash = null;
    activeRepairReport = null;
    current = null;
    installedHash = null;
    currentProfile = null;
    interval = LEGACY_INTERVAL;
    reviewPolicy = null;
    reviewPolicyHash = null;
    evidencePolicy = null;
    evidencePolicyHash = null;
    evidenceWitnesses = 0;
    liveBenchmark.resetEpoch();
    ticksSinceExecution = 0;
    receiptIssued = false;
    executionWitness = false;
    receiptBody = null;
    lastOutcome = "fallback_" + reason;
    if (previousGrant != null) pendingRevocations.add(previousGrant);
    previousSafe = null;
    previousHash = null;
    previousProfile = null;
    previousGrant = null;
    previousInterval = LEGACY_INTERVAL;
    if (activeGrant != null)
      try {
        Files.deleteIfExists(store.root().resolve(activeGrant));
      } catch (IOException problem) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_GRANT_REVOKE_FAILED");
      }
    activeGrant = null;
  }

  @Override
  public synchronized void close() {
    closed = true;
    rollback("world_closed");
    drainRepairs();
    try {
      Files.deleteIfExists(store.root()
          .resolve(Path.of("trusted", scope.pack(), scope.world(), "evidence-evaluator.grant")));
    } catch (IOException ignored) {
      logger.accept("AO_MINIMAL phase=MAINTENANCE_EVALUATOR_REVOKE_RETRY_REQUIRED");
    }
    for (var grant : reviewerGrants)
      try {
        Files.deleteIfExists(store.root().resolve(grant));
      } catch (IOException ignored) {
        logger.accept("AO_MINIMAL phase=MAINTENANCE_META_REVIEW_REVOKE_RETRY_REQUIRED");
      }
    reviewerGrants.clear();
    try {
      Files.deleteIfExists(store.root()
          .resolve(Path.of("trusted", scope.pack(), scope.world(), "self-review-policy.grant")));
    } catch (IOException ignored) {
      logger.accept("AO_MINIMAL phase=MAINTENANCE_SELF_REVIEW_REVOKE_RETRY_REQUIRED");
    }
  }
}
