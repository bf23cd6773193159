/*
 * Derives extra oracle-checked examples for a two-or-more-argument pure contract by probing inputs
 * near the observed ones. It pools observed and independent examples, tracks the minimum and
 * maximum of each argument, and builds candidates from the box corners, from single-argument swaps
 * between those bounds, and from crossing each example with the next one. Each candidate that was
 * not already witnessed is sent to the contract's independent oracle. An input the oracle throws
 * on is counted as rejected rather than kept.
 */
package org.evrivel.minimal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** Bounded boundary/crossed-input probe for a pure-method contract. */
public final class MaintenanceContractProbe {
  private MaintenanceContractProbe() {}

  public record Findings(
      List<MaintenanceCapabilityLearner.Example> additional, int attempted, int rejectedByOracle) {
    /**
     * List.copyOf keeps the stored list unmodifiable and rejects null elements.
     */
    public Findings {
      additional = List.copyOf(additional);
    }
  }

  public static Findings investigate(MaintenanceAutonomousRepair.Contract contract) {
    ArrayList<MaintenanceCapabilityLearner.Example> witnessed = new ArrayList<>(contract.observed());
    witnessed.addAll(contract.independent());
    int arity = contract.arity();
    long[] min = new long[arity];
    long[] max = new long[arity];
    // Starting at the opposite extremes lets the first example set both bounds; with no examples,
    // min stays all Long.MAX_VALUE and max all Long.MIN_VALUE, and those two arrays still become
    // candidates.
    Arrays.fill(min, Long.MAX_VALUE);
    Arrays.fill(max, Long.MIN_VALUE);
    LinkedHashMap<String, MaintenanceCapabilityLearner.Example> seen = new LinkedHashMap<>();
    for (MaintenanceCapabilityLearner.Example example : witnessed) {
      long[] input = example.inputs();
      seen.put(Arrays.toString(input), example);
      for (int i = 0; i < arity; i++) {
        min[i] = Math.min(min[i], input[i]);
        max[i] = Math.max(max[i], input[i]);
      }
    }

    LinkedHashMap<String, long[]> candidates = new LinkedHashMap<>();
    offer(candidates, min);
    offer(candidates, max);
    // Swaps one argument to its opposite bound: with min {0,5} and max {9,7}, index 0 yields {9,5}
    // and {0,7}.
    for (int i = 0; i < arity; i++) {
      long[] a = min.clone();
      long[] b = max.clone();
      a[i] = max[i];
      b[i] = min[i];
      offer(candidates, a);
      offer(candidates, b);
    }
    // Pairs each example with the next, wrapping to the first, and replaces one argument at a
    // time, so {1,2} followed by {3,4} gives {3,2} and {1,4}; with no examples the loop never
    // runs.
    for (int n = 0; n < witnessed.size(); n++) {
      long[] a = witnessed.get(n).inputs();
      long[] b = witnessed.get((n + 1) % witnessed.size()).inputs();
      for (int i = 0; i < arity; i++) {
        long[] crossed = a.clone();
        crossed[i] = b[i];
        offer(candidates, crossed);
      }
    }

    ArrayList<MaintenanceCapabilityLearner.Example> verified = new ArrayList<>();
    int attempted = 0;
    int rejected = 0;
    for (long[] input : candidates.values()) {
      // Keys are Arrays.toString text, so a candidate equal to a witnessed input is skipped and
      // not counted as attempted.
      if (seen.containsKey(Arrays.toString(input))) {
        continue;
      }
      attempted++;
      try {
        // The oracle gets a copy so it cannot alter the stored candidate; any RuntimeException is
        // read as the input being outside the contract's domain.
        long expected = contract.independentOracle().compute(input.clone());
        MaintenanceCapabilityLearner.Example witness =
            new MaintenanceCapabilityLearner.Example(input, expected);
        verified.add(witness);
        seen.put(Arrays.toString(input), witness);
      } catch (RuntimeException invalidDomain) {
        rejected++;
      }
    }
    return new Findings(verified, attempted, rejected);
  }

  /**
   * Keeps only the first array per textual key and stores a clone, so later edits to the caller's
   * array do not change it; insertion order fixes the order of oracle calls.
   */
  private static void offer(LinkedHashMap<String, long[]> seen, long[] input) {
    seen.putIfAbsent(Arrays.toString(input), input.clone());
  }
}
