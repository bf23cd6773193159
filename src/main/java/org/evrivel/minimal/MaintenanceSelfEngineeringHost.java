/*
 * Builds a self-engineering foundry bound to one store and scope. For an observation that either
 * the object-graph or the reference effect foundry supports, it offers a single engineering
 * foundry; otherwise it offers none. That engineering foundry maps the missing artifact to a
 * learned plan step and asks each effect foundry in turn for a provider.
 */
package org.evrivel.minimal;

import java.util.List;
import java.util.Set;

/**
 * Production host for the source-free self-engineering path. Supported bounded object-graph and
 * tagged-reference observations may request a schema and then the matching verifier through a
 * learned plan step.
 */
public final class MaintenanceSelfEngineeringHost {
    private MaintenanceSelfEngineeringHost() {
    }

    public static MaintenanceCapabilityAutobuilder.SelfEngineeringFoundry observedEffects(
            Store store,
            Scope scope) {
        // Both dependencies are checked once here, so the lambdas below can use them without
        // further checks.
        if (store == null || scope == null) {
            throw new IllegalArgumentException("Missing self-engineering host");
        }
        return (observation, recentOffenses) -> MaintenanceObjectGraphEffectFoundry.supports(observation)
                || MaintenanceReferenceEffectFoundry.supports(observation) ?
                        List.of((MaintenanceCapabilityAutobuilder.EngineeringFoundry) (source, missing, recentOffenses2, contextSha256) -> {
                            MaintenanceRepairMethodKnowledge.Step learned;
                            // "schema" is learned from "observed-node", and "effect-verifier" from
                            // "schema". Any other missing name yields no provider.
                            if (missing.equals("schema")) {
                                learned = new MaintenanceRepairMethodKnowledge.Step(
                                        Set.of("observed-node"), Set.of("schema"));
                            } else if (missing.equals("effect-verifier")) {
                                learned = new MaintenanceRepairMethodKnowledge.Step(
                                        Set.of("schema"), Set.of("effect-verifier"));
                            } else {
                                return List.of();
                            }
                            // The object-graph foundry is tried first; the reference foundry is
                            // asked only when it returns null.
                            MaintenanceCapabilityAutobuilder.Provider provider =
                                    MaintenanceObjectGraphEffectFoundry.forLearnedStep(source, learned,
                                            store, scope);
                            if (provider == null) {
                                provider = MaintenanceReferenceEffectFoundry.forLearnedStep(source, learned,
                                        store, scope);
                            }
                            return provider == null ? List.of() : List.of(provider);
                        }) : List.of();
    }

}
