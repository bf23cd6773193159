/*
 * Runs a reference algorithm and a generated executable in alternating arms (reference, generated,
 * reference, generated) over the same observations, and checks each result against the
 * observation's expected output. One time budget, measured from the start of the trial, covers all
 * four arms. Each arm records its sample count, duration, a rolling checksum and a status. The
 * first exception or mismatch ends the trial at once, and budget exhaustion ends it after the
 * partial arm is recorded. The returned status and next-action strings tell the caller how to
 * proceed, and readable renders them as key=value lines.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs generated and reference code in an AO host under one monotonic transaction budget. */
public final class MaintenanceRepairExecutionTrial {
  private MaintenanceRepairExecutionTrial() {}

  public record Arm(
      String name, int witnessed, long durationNanos, long checksum, String status) {}

  public record Result(
      String status, List<Arm> arms, int verified, long elapsedNanos, String nextAction) {
    public Result {
      arms = List.copyOf(arms);
    }

    /**
     * Produces one header block followed by one line per recorded arm, in execution order.
     */
    public String readable() {
      StringBuilder out =
          new StringBuilder("AO_GENERATED_REPAIR_EXECUTION_TRIAL_V1\nstatus=")
              .append(status)
              .append("\nverified_invocations=")
              .append(verified)
              .append("\nelapsed_ns=")
              .append(elapsedNanos)
              .append("\nnext=")
              .append(nextAction)
              .append("\nauthority=AO_LOCAL_ONLY_NO_EXTERNAL_INSTALL_PERMISSION\n")
              .append("causal_game_performance=NOT_PROVEN\n");
      for (Arm arm : arms) {
        out.append("arm=")
            .append(arm.name())
            .append(" samples=")
            .append(arm.witnessed())
            .append(" duration_ns=")
            .append(arm.durationNanos())
            .append(" checksum=")
            .append(arm.checksum())
            .append(" status=")
            .append(arm.status())
            .append('\n');
      }
      return out.toString();
    }
  }

  public static Result compare(
      MaintenanceAutonomousRepair.Algorithm reference,
      MaintenanceProgram.Executable generated,
      List<MaintenanceCapabilityLearner.Example> observations,
      long budgetNanos) {
    // An empty observation list or a non-positive budget is rejected, so a completed arm always
    // has at least one sample.
    if (reference == null
        || generated == null
        || observations == null
        || observations.isEmpty()
        || budgetNanos <= 0L) {
      throw new IllegalArgumentException(
          "A real generated candidate and measurement window are required");
    }
    // This single start time is used for every budget check, so a slow early arm leaves less time
    // for the later ones.
    long started = System.nanoTime();
    ArrayList<Arm> arms = new ArrayList<>();
    int verified = 0;
    String[] order = {
      "A1_REFERENCE", "B1_GENERATED", "A2_REFERENCE", "B2_GENERATED",
    };
    for (int index = 0; index < order.length; index++) {
      // Odd indices (1 and 3) are the generated arms.
      boolean generatedArm = (index & 1) == 1;
      int samples = 0;
      long checksum = 0L;
      long begin = System.nanoTime();
      String armStatus = "WITNESSED";
      for (MaintenanceCapabilityLearner.Example example : observations) {
        // The check runs before each evaluation, so an evaluation that has already started runs to
        // completion even if it overruns the budget.
        if (System.nanoTime() - started >= budgetNanos) {
          armStatus = "PARTIAL_BUDGET_EXHAUSTED";
          break;
        }
        long[] input = example.inputs();
        long actual;
        try {
          actual =
              generatedArm
                  ? generated.evaluate(input.clone())
                  : reference.compute(input.clone());
        } catch (RuntimeException failed) {
          arms.add(
              new Arm(
                  order[index],
                  samples,
                  Math.max(0L, System.nanoTime() - begin),
                  checksum,
                  "EXECUTION_EXCEPTION_" + failed.getClass().getSimpleName()));
          return new Result(
              "CANDIDATE_OR_REFERENCE_FAILED",
              arms,
              verified,
              Math.max(0L, System.nanoTime() - started),
              "FALL_BACK_TO_INDEPENDENT_ORACLE_AND_REPAIR_CONTRACT");
        }
        // Results are compared with the recorded expected output, not with the other arm's result.
        if (actual != example.output()) {
          arms.add(
              new Arm(
                  order[index],
                  samples,
                  Math.max(0L, System.nanoTime() - begin),
                  checksum,
                  "INDEPENDENT_WITNESS_MISMATCH"));
          return new Result(
              "LIVE_CANDIDATE_CONTRACT_MISMATCH",
              arms,
              verified,
              Math.max(0L, System.nanoTime() - started),
              "KEEP_ORIGINAL_DISABLE_CANDIDATE_AND_RESEARCH_COUNTEREXAMPLE");
        }
        // verified counts across all arms, while samples is per arm.
        verified++;
        samples++;
        // The rotation makes the checksum depend on example order. For example, starting from 0
        // with actual 5 and input hash h, the result is 5 ^ h.
        checksum = Long.rotateLeft(checksum, 3) ^ actual ^ Arrays.hashCode(input);
      }
      arms.add(
          new Arm(
              order[index], samples, Math.max(0L, System.nanoTime() - begin), checksum, armStatus));
      // When the budget runs out, the partial arm is kept and the remaining arms are not run.
      if (!"WITNESSED".equals(armStatus)) {
        return new Result(
            "PARTIAL_ABAB_RETAINED",
            arms,
            verified,
            Math.max(0L, System.nanoTime() - started),
            "CONTINUE_OFF_TICK_WITH_FRESH_OBSERVATION_BUDGET");
      }
    }
    // Each reference arm is paired with the generated arm that follows it, and the first pair must
    // also have equal sample counts.
    boolean same =
        arms.get(0).checksum() == arms.get(1).checksum()
            && arms.get(2).checksum() == arms.get(3).checksum()
            && arms.get(0).witnessed() == arms.get(1).witnessed();
    return new Result(
        same ? "ABAB_AO_LOCAL_EXECUTION_VERIFIED" : "ABAB_CHECKSUM_DIVERGENCE",
        arms,
        verified,
        Math.max(0L, System.nanoTime() - started),
        same
            ? "MEASURE_REAL_INTERVENTION_WITH_MATCHED_GAME_CONTEXT_BEFORE_CAUSAL_PROMOTION"
            : "RECHECK_GENERATED_TOOL_AND_DO_NOT_INSTALL");
  }
}
