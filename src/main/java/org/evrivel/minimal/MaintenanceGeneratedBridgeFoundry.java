/*
 * Builds and checks generated bridge providers that produce one capability from a set of already
 * verified prerequisite capabilities. A Recipe bundles a lesson, held-out independent examples and
 * an oracle. provider turns a Recipe into a tool action that checks every example against the
 * oracle, asks the capability studio to generate code from a per-task lesson, verifies that code
 * with a verifier generated from the oracle, and returns an artifact carrying the generated hash.
 * independentlyRechecks reruns that action and compares content hashes with a claimed artifact.
 * Oracle and example disagreements are retained as conflict knowledge, and the first receipt is
 * raised as a ContractConflictException.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class MaintenanceGeneratedBridgeFoundry {
    private MaintenanceGeneratedBridgeFoundry() {}
    /**
     * Carries the receipt of the first retained disagreement. Because it extends IOException, it
     * passes through the action's IOException path; independentlyRechecks catches it and turns it
     * into false.
     */
    public static final class ContractConflictException extends IOException {private final String receipt;public ContractConflictException(String receipt){super("CAPABILITY_CONTRACT_CONFLICT receipt="+receipt);this.receipt=receipt;}public String receipt(){return receipt;}}

    public record Recipe(
            String id,
            String capability,
            Set<String> requires,
            MaintenanceCapabilityLearner.Lesson lesson,
            List<MaintenanceCapabilityLearner.Example> independent,
            MaintenanceAutonomousRepair.Algorithm oracle,
            long estimatedCost
    ) {
        /**
         * Rules enforced here: ids and capability names use only lowercase letters, digits,
         * underscore and hyphen. A capability may not require itself. There must be at least one
         * prerequisite and at least one independent example, and the cost must not be negative.
         */
        public Recipe {
            if (id == null || !id.matches("[a-z0-9_-]{1,62}")
                    || capability == null || !capability.matches("[a-z0-9_-]{1,80}")
                    || requires == null || requires.isEmpty() || requires.contains(capability)
                    || requires.stream().anyMatch(s -> s == null || !s.matches("[a-z0-9_-]{1,80}"))
                    || lesson == null || independent == null || independent.isEmpty()
                    || oracle == null || estimatedCost < 0) {
                throw new IllegalArgumentException("Incomplete independent bridge contract");
            }
            // Set.copyOf and List.copyOf give immutable copies and throw NullPointerException on
            // null elements, so a null independent example fails here.
            requires = Set.copyOf(requires);
            independent = List.copyOf(independent);
            // Every independent example must match the lesson's input count, and at least one must
            // be unseen by the lesson. For example, with lesson inputs {1,2} and {3,4},
            // independent inputs {1,2} and {5,6} pass because {5,6} is new, while {1,2} alone is
            // rejected.
            boolean heldOut = false;
            for (MaintenanceCapabilityLearner.Example sample : independent) {
                if (sample.inputs().length != lesson.inputCount()) throw new IllegalArgumentException("Malformed independent bridge witness");
                // Arrays.equals compares array contents, which plain equals on arrays would not
                // do.
                if (lesson.examples().stream().noneMatch(s -> Arrays.equals(s.inputs(), sample.inputs()))) heldOut = true;
            }
            if (!heldOut) throw new IllegalArgumentException("Bridge requires unseen independent inputs");
        }
        public String providerId() {return "bridge-"+id;}
    }

    /**
     * Returns true only when rebuilding the capability from the verified inputs yields the claim's
     * exact content hash. Every failure becomes false, including a contract conflict, a missing
     * prerequisite and a mismatched capability name.
     */
    public static boolean independentlyRechecks(
            Recipe recipe,
            MaintenanceCapabilityAutobuilder.Task task,
            Map<String, MaintenanceWorkflowPlanner.Artifact> verified,
            MaintenanceWorkflowPlanner.Artifact claim,
            Store store,
            Scope scope,
            Consumer<String> logger
    ) throws IOException {
        if (recipe == null || task == null || verified == null || claim == null
                || !recipe.capability().equals(claim.name())
                || !verified.keySet().containsAll(recipe.requires())) {
            return false;
        }
        try {
            MaintenanceWorkflowPlanner.Artifact reconstructed = provider(recipe, store, scope, logger)
                    .action().execute(task, Map.copyOf(verified)).get(recipe.capability());
            return reconstructed != null && reconstructed.contentHash().equals(claim.contentHash());
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    public static MaintenanceCapabilityAutobuilder.Provider provider(
            Recipe recipe,
            Store store,
            Scope scope,
            Consumer<String> logger
    ) {
        MaintenanceWorkflowPlanner.Tool tool = new MaintenanceWorkflowPlanner.Tool(
                recipe.providerId(), recipe.requires(), Set.of(recipe.capability()), recipe.estimatedCost());
        // The prerequisite check is repeated because the action can be invoked directly with any
        // map of available artifacts.
        return new MaintenanceCapabilityAutobuilder.Provider(tool, (task, available) -> {
            if (!available.keySet().containsAll(recipe.requires())) {
                throw new IOException("Unverified prerequisite for generated bridge");
            }
            // Lesson examples come first and independent ones after, so a conflict in the lesson's
            // own examples supplies the reported receipt.
            ArrayList<MaintenanceCapabilityLearner.Example> witnesses = new ArrayList<>();
            witnesses.addAll(recipe.lesson().examples());
            witnesses.addAll(recipe.independent());
            String firstConflict = null;
            // The loop runs to the end after a mismatch, so every disagreement is retained; only
            // the first receipt is thrown. An oracle RuntimeException aborts the action as an
            // IOException.
            for (MaintenanceCapabilityLearner.Example witness : witnesses) {
                long expected;
                try {expected = recipe.oracle().compute(witness.inputs());}
                catch (RuntimeException invalid) {throw new IOException("Bridge oracle unavailable", invalid);}
                if (expected != witness.output()) {
                    String receipt = MaintenanceContractConflictKnowledge.retain(
                            store, scope, task, recipe, witness, expected);
                    if (firstConflict == null) firstConflict = receipt;
                }
            }
            if (firstConflict != null) throw new ContractConflictException(firstConflict);
            // Ties the lesson question and the studio request to this task, witness hash,
            // capability and recipe, for example "t1|h|cap|r1".
            String inputIdentity = task.identity()+"|"+task.witnessHash()
                    +"|"+recipe.capability()+"|"+recipe.id();
            // This copies the recipe's lesson; only the question changes.
            MaintenanceCapabilityLearner.Lesson lesson = new MaintenanceCapabilityLearner.Lesson(
                    recipe.lesson().question()+":"+inputIdentity,
                    recipe.lesson().inputCount(),
                    recipe.lesson().usableInputs(),
                    recipe.lesson().constants(),
                    recipe.lesson().examples(),
                    recipe.lesson().expressionDepth(),
                    recipe.lesson().operators());
            // The studio is given the independent examples as held-out data, and the generated
            // verifier must accept the executable on all witnesses before the artifact is
            // returned.
            try {
                MaintenanceCapabilityStudio.Result generated = new MaintenanceCapabilityStudio(
                        store, scope, logger).investigate(new MaintenanceCapabilityStudio.Request(
                                lesson, recipe.independent(), "AUTOBUILDER_BRIDGE", inputIdentity));
                MaintenanceVerifierFoundry.Verifier verifier = MaintenanceVerifierFoundry
                        .generate(store, scope, "bridge."+recipe.id(), recipe.oracle(),
                                lesson.inputCount(), witnesses);
                verifier.verify(generated.executable(), witnesses);
                return Map.of(recipe.capability(), new MaintenanceWorkflowPlanner.Artifact(
                        recipe.capability(), generated.hash(),
                        "ao_local_generated_jvm_bridge_verified:"+verifier.imageHash()));
            } catch (IOException | RuntimeException invalid) {
                // Diagnosis on failure: a hypothesis learned from the original lesson is compared
                // with the oracle on the independent inputs. Any difference is reported as a
                // contract conflict rather than a plain failure. RuntimeExceptions during this
                // check are swallowed so that the original failure is still reported.
                String modelConflict = null;
                try {
                    MaintenanceProgram.Expression hypothesis =
                            MaintenanceCapabilityLearner.learn(recipe.lesson()).expression();
                    for (MaintenanceCapabilityLearner.Example sample : recipe.independent()) {
                        long predicted = hypothesis.evaluate(sample.inputs());
                        long current = recipe.oracle().compute(sample.inputs());
                        if (predicted != current) {
                            String receipt = MaintenanceContractConflictKnowledge.retainModelDisagreement(
                                    store, scope, task, recipe,
                                    new MaintenanceCapabilityLearner.Example(sample.inputs(), predicted),
                                    current);
                            if (modelConflict == null) modelConflict = receipt;
                        }
                    }
                } catch (RuntimeException ignored) {}
                if (modelConflict != null) throw new ContractConflictException(modelConflict);
                throw new IOException("Generated bridge failed independent validation", invalid);
            }
        });
    }
}
