/*
 * Accepts a Candidate only when its operation names one of six known operations and its kind, and
 * for some operations its id or mod requirement, match that operation; any other operation gives
 * false.
 */
package org.evrivel.minimal;

/** Fixed set of operation/kind pairs considered safe for a candidate. */
public final class AutomaticPolicy {
  private AutomaticPolicy() {}

  public static boolean safe(Candidate candidate) {
    return switch (candidate.operation()) {
      case "choose_sample_policy" -> candidate.kind() == Candidate.Kind.STRATEGY;
      case "collect_tick_sample" -> candidate.kind() == Candidate.Kind.TOOL;
      case "observe_fast_integer_logarithms" -> candidate.kind() == Candidate.Kind.TOOL
          && "tool-mth-log2".equals(candidate.id());
      case "optimize_integer_logarithms" -> candidate.kind() == Candidate.Kind.OPTIMIZATION
          && "optimization-mth-log2".equals(candidate.id());
      case "cache_ao_derived_state" -> candidate.kind() == Candidate.Kind.MINI_MOD;
      // The requirement is never null after Candidate construction; an empty one fails this
      // 2-to-64 character pattern, while "jei" passes.
      case "read_mod_presence" -> candidate.kind() == Candidate.Kind.SPECIALIST
          && candidate.modRequirement().matches("[a-z0-9_]{2,64}");
      default -> false;
    };
  }
}
