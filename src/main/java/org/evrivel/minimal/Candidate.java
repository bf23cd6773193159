/*
 * Candidate holds a plannable unit's id, kind, operation name and optional mod requirement, and
 * its compact constructor validates them. initialPlans supplies six built-in entries, and
 * AutomaticPolicy.safe accepts each of them. subdirectory maps each kind to a folder name.
 */
package org.evrivel.minimal;

import java.util.List;
import java.util.Objects;

/** Validated candidate identity and closed operation class. */
public record Candidate(String id, Kind kind, String operation, String modRequirement) {
  public enum Kind { STRATEGY, TOOL, MINI_MOD, SPECIALIST, OPTIMIZATION }

  public Candidate {
    Objects.requireNonNull(kind);
    // The id must be 1 to 64 characters, starting with a lowercase letter or digit and continuing
    // with lowercase letters, digits or hyphens; "tool-tick" passes, while "-x" or "Tool" throws.
    if (id == null || !id.matches("[a-z0-9][a-z0-9-]{0,63}"))
      throw new IllegalArgumentException("Invalid candidate ID");
    if (operation == null || !operation.matches("[a-z_]{1,40}"))
      throw new IllegalArgumentException("Invalid operation");
    // A null requirement becomes an empty string, so callers can call string methods on it
    // directly.
    modRequirement = modRequirement == null ? "" : modRequirement;
  }

  /** Built-in candidate plans. */
  public static List<Candidate> initialPlans() {
    return List.of(
        new Candidate("strategy-sample", Kind.STRATEGY, "choose_sample_policy", ""),
        new Candidate("tool-tick", Kind.TOOL, "collect_tick_sample", ""),
        new Candidate("tool-mth-log2", Kind.TOOL, "observe_fast_integer_logarithms", ""),
        new Candidate(
            "optimization-mth-log2", Kind.OPTIMIZATION, "optimize_integer_logarithms", ""),
        new Candidate("mini-mod-cache", Kind.MINI_MOD, "cache_ao_derived_state", ""),
        new Candidate("specialist-jei", Kind.SPECIALIST, "read_mod_presence", "jei"));
  }

  /**
   * The switch covers every Kind with no default, so adding a kind without a case here fails to
   * compile.
   */
  public String subdirectory() {
    return switch (kind) {
      case STRATEGY -> "strategies";
      case TOOL -> "tools";
      case MINI_MOD -> "mini-mods";
      case SPECIALIST -> "mods";
      case OPTIMIZATION -> "optimizations";
    };
  }
}
