/*
 * Judges a three-arm switchback (optimized, control, optimized) from call counts and p95 latency
 * windows. assess checks arm order first. It then checks that every window is usable and that
 * calls per rendered frame stayed close across arms. Only after that does it compare the render,
 * server and own p95 of the optimized arms against the control. It flags a rollback only when all
 * three signals regress in both optimized arms, and every other path returns INVALID_SWITCHBACK or
 * INCONCLUSIVE.
 */
package org.evrivel.minimal;

public final class MaintenanceTypedSwitchback {
    private MaintenanceTypedSwitchback() { }

    /**
     * Measured signals for one arm of a switchback.  {@link #assess} expects the arms in
     * optimized, control, optimized order and rejects any other order by status.
     */
    public record Arm(boolean optimized, long calls, MaintenanceMetricFoundry.WindowEvidence render,
                      MaintenanceMetricFoundry.WindowEvidence server,
                      MaintenanceMetricFoundry.WindowEvidence own) {
        /**
         * Requires at least one call and three present, comparable windows with finite p95 values;
         * assess and materiallyDistinctExposure both decline to compare arms that fail this.
         */
        public boolean comparable() {
            return calls > 0L && render != null && server != null && own != null
                && render.comparable() && server.comparable() && own.comparable()
                && Double.isFinite(render.p95Ms()) && Double.isFinite(server.p95Ms())
                && Double.isFinite(own.p95Ms());
        }
    }

    public record Decision(String status, String reason, boolean disableCandidate) { }

    public static Decision assess(Arm first, Arm control, Arm last) {
        if (first == null || control == null || last == null
            || !first.optimized() || control.optimized() || !last.optimized()) {
            return new Decision("INVALID_SWITCHBACK", "wrong_arm_order", false);
        }
        if (!first.comparable() || !control.comparable() || !last.comparable()) {
            return new Decision("INCONCLUSIVE", "incomplete_or_changed_context", false);
        }
        // Exposure is calls per rendered frame sample; a zero sample count gives an infinite rate,
        // which makes the difference below non-finite and ends as inconclusive.
        double f = first.calls() / (double) first.render().samples();
        double a = control.calls() / (double) control.render().samples();
        double l = last.calls() / (double) last.render().samples();
        // Tolerance is twice the square root of the summed reciprocal call counts, e.g. 100 calls
        // per arm gives 2·√0.03 ≈ 0.35; the check below never lets it drop under 0.10 on the log
        // scale.
        double uncertainty = 2.0 * Math.sqrt(1.0 / first.calls() + 1.0 / control.calls()
            + 1.0 / last.calls());
        double difference = Math.max(Math.abs(Math.log(f / a)), Math.abs(Math.log(l / a)));
        if (!Double.isFinite(difference) || difference > Math.max(uncertainty, 0.10)) {
            return new Decision("INCONCLUSIVE", "method_exposure_changed_between_arms", false);
        }
        boolean serverWorse = regressed(first.server().p95Ms(), control.server().p95Ms(), last.server().p95Ms());
        boolean renderWorse = regressed(first.render().p95Ms(), control.render().p95Ms(), last.render().p95Ms());
        boolean ownWorse = regressed(first.own().p95Ms(), control.own().p95Ms(), last.own().p95Ms());
        // All three signals must regress at once; a single worse signal still falls through to
        // inconclusive.
        if (serverWorse && renderWorse && ownWorse) {
            return new Decision("OBSERVED_REGRESSION_ROLLBACK",
                "repeated_frame_server_and_AO_cost_regression", true);
        }
        return new Decision("INCONCLUSIVE", "switchback_observation_not_causal_proof", false);
    }

    /** True when the new calls-per-frame rate differs from the baseline by more than sampling uncertainty. */
    public static boolean materiallyDistinctExposure(Arm baseline, long newCalls, long newFrames) {
        if (baseline == null || !baseline.comparable() || baseline.render().samples() <= 0L
            || newCalls <= 0L || newFrames <= 0L) {
            return false;
        }
        double old = baseline.calls() / (double) baseline.render().samples();
        double current = newCalls / (double) newFrames;
        if (!Double.isFinite(old) || !Double.isFinite(current) || old <= 0.0 || current <= 0.0) {
            return false;
        }
        // Example: a baseline of 400 calls over 200 frames (2.0) and 900 new calls over 300 frames
        // (3.0) give ln 1.5 ≈ 0.41, above 3·√(1/400+1/900) ≈ 0.18, so the result is true.
        double ratio = Math.abs(Math.log(current / old));
        double sampleUncertainty = 3.0 * Math.sqrt(1.0 / baseline.calls() + 1.0 / newCalls);
        return Double.isFinite(ratio) && ratio > sampleUncertainty;
    }

    /**
     * An optimized value counts as worse only if both optimized runs exceed control by more than
     * their own spread, with a floor of 1e-6 or four ulps; e.g. first 12, last 11, control 10
     * gives a margin of 1, and 11 is not above 11, so false.
     */
    private static boolean regressed(double first, double control, double last) {
        double drift = Math.abs(first - last);
        double resolution = Math.max(Math.ulp(Math.max(first, last)) * 4.0,
            Math.max(0.000001, drift));
        return first > control + resolution && last > control + resolution;
    }

    /** Returns the first reading with the given name, or null when there is none. */
    public static MaintenanceMetricFoundry.WindowEvidence signal(MaintenanceMetricFoundry.WindowReport report,
                                                                  String name) {
        // Names are matched exactly, so when names repeat the earliest reading in the list wins.
        return report.readings().stream().filter(entry -> entry.name().equals(name)).findFirst()
            .orElse(null);
    }
}
