/*
 * propose derives a changed profile from a failing one. It compares the before and after windows
 * to decide whether optional work went missing or per-tick cost rose, then shrinks or grows
 * budgetDivisor by a factor that weakens with each revision. It also moves expectedTickNanos
 * halfway toward the observed tick time. When neither value would move, it forces a one-unit or
 * one-eighth nudge, and it throws if the profile still cannot change.
 */
package org.evrivel.minimal;

/** Proposes bounded repair hypotheses for a failing maintenance profile. */
public final class MaintenanceRepairPlanner {
    private MaintenanceRepairPlanner() {}

    public record Incident(String failingHash, MaintenanceFactory.Profile failingProfile,
                           MaintenanceFactory.Profile fallbackProfile, String observedProblem,
                           MaintenanceLiveBenchmark.Window before, MaintenanceLiveBenchmark.Window after,
                           int previousInterval, int revision) {
        /**
         * Only the failing profile, problem text, interval and revision are checked; the fallback
         * profile and both windows may be null.
         */
        public Incident {
            if (failingProfile == null || observedProblem == null ||
                    observedProblem.isBlank() || previousInterval < 1 || revision < 0)
                throw new IllegalArgumentException("Repair incident lacks a policy or cause");
        }
    }

    public record Proposal(MaintenanceFactory.Profile profile, String hypothesis) {}

    public static Proposal propose(Incident incident, MaintenanceEvidence.Snapshot evidence) {
        MaintenanceFactory.Profile bad = incident.failingProfile();
        MaintenanceLiveBenchmark.Window before = incident.before(), after = incident.after();
        String issue = incident.observedProblem();
        // Ratio of after to before; a missing window or a before rate that is not positive
        // (including NaN) gives the neutral 1.0.
        double coverage = before == null || after == null || !(before.optionalRate() > 0) ? 1.0
                : after.optionalRate() / before.optionalRate();
        double cost = before == null || after == null || !(before.hookPerTick() > 0) ? 1.0
                : after.hookPerTick() / before.hookPerTick();
        // && binds tighter than ||, so a low coverage ratio counts only when cost did not rise.
        boolean missingWork = issue.contains("optional_functionality_not_observed") || coverage < 0.5 && cost <= 1;
        // Coverage is floored at 0.25, so a missing-work magnitude lies between 1 and 4.
        double evidenceMagnitude = missingWork ? Math.max(1.0, 1.0 / Math.max(0.25, coverage))
                : Math.max(1.0, cost);
        // With magnitude 4 and revision 0, the step is 1 + ln(5)/2 ≈ 1.80; at revision 2 it is 1 +
        // ln(5)/4 ≈ 1.40. It is capped at 2.
        double step = Math.min(2.0, 1.0 + Math.log1p(evidenceMagnitude) / (2.0 + incident.revision()));
        // With divisor 100 and step 1.80, missing work gives floor(55.5) = 55 (at least 2);
        // otherwise ceil(180) = 180 (at most 10000).
        int divisor = missingWork
                ? (int) Math.max(2.0, Math.floor(bad.budgetDivisor() / step))
                : (int) Math.min(10000.0, Math.ceil(bad.budgetDivisor() * step));
        // Rounding or the bounds can leave the divisor unchanged, so it is moved by one within the
        // same bounds.
        if (divisor == bad.budgetDivisor()) divisor = missingWork
                ? Math.max(2, divisor - 1) : Math.min(10000, divisor + 1);
        long reference = Math.max(1L, evidence.medianObservedNanos());
        // Uses the after window's event time per tick, truncated, when it has ticks, and otherwise
        // the snapshot's median.
        long observed = after != null && after.ticks() > 0
                ? Math.max(1L, (long) after.eventPerTick()) : reference;
        // Halves are added separately to avoid overflow: 1000 and 600 give 500 + 300 = 800.
        long expected = Math.max(1L, bad.expectedTickNanos() / 2 + observed / 2);
        if (divisor == bad.budgetDivisor() && expected == bad.expectedTickNanos()) {
            long stepNanos = Math.max(1L, bad.expectedTickNanos() / 8);
            // With 800 ns, the step is 100: missing work raises the value to 900, otherwise it
            // lowers it to 700, never below 1.
            expected = missingWork ? Math.min(Long.MAX_VALUE - stepNanos, expected) + stepNanos
                    : Math.max(1L, expected - stepNanos);
            if (expected == bad.expectedTickNanos()) divisor = missingWork
                    ? Math.min(10000, divisor + 1) : Math.max(2, divisor - 1);
        }
        MaintenanceFactory.Profile repaired = new MaintenanceFactory.Profile(
                divisor, expected, bad.modCount());
        if (repaired.equals(bad)) throw new IllegalStateException("No new repair hypothesis available");
        String hypothesis = missingWork ? "restore_optional_execution_coverage"
                : "reduce_AO_local_scheduler_cost";
        // Any mention of an exception overrides the label chosen from the coverage and cost
        // evidence.
        if (issue.contains("Exception") || issue.contains("exception"))
            hypothesis = "replace_failed_policy_with_measured_alternative";
        return new Proposal(repaired, hypothesis);
    }
}
