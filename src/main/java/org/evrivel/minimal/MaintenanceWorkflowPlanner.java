/*
 * Plans and runs workflows over tool contracts, where each Tool names the artifacts it requires
 * and produces. diagnose computes a forward closure of reachable artifacts and a backward closure
 * of artifacts the goals depend on. synthesize uses diagnose to turn away unreachable goals, then
 * searches sets of available artifacts by cost, using only the tools that bear on the goals, and
 * returns a Plan. A Plan with status GOAL_REACHABLE can be run with plain actions through
 * Plan.execute, or through executeVerified, whose adapters return Artifact records checked against
 * each step's contract. classifyAlternatives groups claimed artifacts by their real name and
 * accepts a group only when it is consistent and passes an independent check.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

/**
 * Capability-aware workflow synthesis over declared tool contracts.
 *
 * <p>Alternatives that claim the same artifact name but disagree are never chosen between; they
 * stay unresolved.
 */
public final class MaintenanceWorkflowPlanner {
    private MaintenanceWorkflowPlanner() {
    }

    /**
     * The id and every artifact name must be 1 to 80 characters of lowercase letters, digits,
     * underscore or hyphen; produces must be non-empty and the cost non-negative.
     */
    public record Tool(String id, Set<String> requires, Set<String> produces, long estimatedCost) {
        public Tool {
            if (id == null || !id.matches("[a-z0-9_-]{1,80}")
                    || requires == null || produces == null || produces.isEmpty() || estimatedCost < 0)
                throw new IllegalArgumentException("Malformed tool contract");
            // The sets are replaced by unmodifiable copies before their elements are checked.
            // Set.copyOf rejects a null element with NullPointerException here.
            requires = Set.copyOf(requires);
            produces = Set.copyOf(produces);
            if (requires.stream().anyMatch(value -> value == null || !value.matches("[a-z0-9_-]{1,80}"))
                    || produces.stream().anyMatch(value -> value == null || !value.matches("[a-z0-9_-]{1,80}")))
                throw new IllegalArgumentException("Malformed artifact identity");
        }
    }

    public interface Action {
        void run() throws IOException;
    }

    /**
     * status is either GOAL_REACHABLE, with achieved holding the goals, or
     * MISSING_HOST_CAPABILITY_NEEDS_RESEARCH, with achieved holding the unresolved goals and steps
     * empty.
     */
    public record Plan(List<Tool> steps, Set<String> startingArtifacts, Set<String> achieved, long estimatedCost,
            String status) {
        public Plan {
            steps = List.copyOf(steps);
            startingArtifacts = Set.copyOf(startingArtifacts);
            achieved = Set.copyOf(achieved);
        }

        /**
         * Runs each step through the caller-supplied host action bound to its id; a step without
         * such an action aborts the workflow.
         */
        public void execute(Map<String, Action> currentSessionHostActions) throws IOException {
            if (!"GOAL_REACHABLE".equals(status))
                throw new IOException("Unresolved workflow cannot execute");
            // Simulates the artifact set as the steps produce it, starting from the plan's own
            // starting artifacts.
            Set<String> available = new HashSet<>(startingArtifacts);
            for (Tool step : steps) {
                // Each step's preconditions are checked again just before it runs, so a misordered
                // step list fails at that step. Actions of earlier steps have already run by then
                // and are not undone.
                if (!available.containsAll(step.requires()))
                    throw new IOException("Broken workflow preconditions");
                Action action = currentSessionHostActions.get(step.id());
                if (action == null)
                    throw new IOException("No verified current-session host adapter: " + step.id());
                action.run();
                available.addAll(step.produces());
            }
            if (!available.containsAll(achieved))
                throw new IOException("Workflow goal not fulfilled");
        }
    }

    /**
     * Immutable evidence of a produced artifact: its name, content hash and origin.
     */
    public record Artifact(String name, String contentHash, String origin) {
        /**
         * contentHash must be 64 lowercase hex characters. witnessed relies on Digests.sha256
         * returning a string this pattern accepts.
         */
        public Artifact {
            if (name == null || !name.matches("[a-z0-9_-]{1,80}") || contentHash == null
                    || !contentHash.matches("[0-9a-f]{64}") || origin == null || origin.isBlank())
                throw new IllegalArgumentException("Malformed produced artifact");
        }

        /** Derives the witness hash from the observed output. */
        public static Artifact witnessed(String name, String observedOutput, String origin) {
            return new Artifact(name, Digests.sha256(observedOutput), origin);
        }
    }

    /**
     * Execution adapter for one contracted step; returns the artifacts it produced.
     */
    @FunctionalInterface
    public interface EvidencedAction {
        /**
         * executeVerified passes an unmodifiable copy of every artifact available so far. The
         * returned map must be keyed by artifact name.
         */
        Map<String, Artifact> run(Map<String, Artifact> availableArtifacts) throws IOException;
    }

    /**
     * Independent check of a produced artifact.
     */
    @FunctionalInterface
    public interface IndependentWitnessCheck {
        boolean verifies(Artifact artifact) throws IOException;
    }

    /**
     * accepted and the values of reclassified are keyed by real artifact name. The keys of
     * reclassified and the entries of unresolvedClaims are the caller's claim keys.
     */
    public record ClassifiedAlternatives(Map<String, Artifact> accepted, Map<String, String> reclassified,
            Set<String> unresolvedClaims) {
        public ClassifiedAlternatives {
            accepted = Map.copyOf(accepted);
            reclassified = Map.copyOf(reclassified);
            unresolvedClaims = Set.copyOf(unresolvedClaims);
        }
    }

    /**
     * Groups claims by the artifact's actual name. A group is accepted only when all its claims
     * agree, match any already verified artifact of that name and pass the independent check;
     * claim keys that differ from the actual name are recorded as reclassified to it.
     */
    public static ClassifiedAlternatives classifyAlternatives(Map<String, Artifact> claims,
            Map<String, Artifact> alreadyVerified,
            Map<String, IndependentWitnessCheck> independentChecks) throws IOException {
        if (claims == null || alreadyVerified == null || independentChecks == null)
            throw new IllegalArgumentException("Missing capability classification inputs");

        // Claims are grouped by the artifact's own name, not by claim key. For example, claims
        // "log" and "report" that both carry an artifact named "report" land in one group.
        Map<String, List<Map.Entry<String, Artifact>>> byActualIdentity = new HashMap<>();
        Set<String> unresolved = new HashSet<>();
        Map<String, Artifact> accepted = new HashMap<>();
        Map<String, String> reclassified = new HashMap<>();
        for (Map.Entry<String, Artifact> claim : claims.entrySet()) {
            Artifact artifact = claim.getValue();
            // A claim with no artifact cannot be grouped, so its key is unresolved at once.
            if (artifact == null) {
                unresolved.add(claim.getKey());
                continue;
            }
            byActualIdentity.computeIfAbsent(artifact.name(), ignored -> new ArrayList<>()).add(claim);
        }

        for (Map.Entry<String, List<Map.Entry<String, Artifact>>> group : byActualIdentity.entrySet()) {
            String verifiedName = group.getKey();
            List<Map.Entry<String, Artifact>> observed = group.getValue();
            // Which entry comes first depends on HashMap order. That order does not matter,
            // because acceptance needs every entry to equal it.
            Artifact candidate = observed.get(0).getValue();
            // Records compare all three components, so two claims with the same hash but different
            // origins already disagree.
            boolean onlyOneWitness = observed.stream().noneMatch(entry -> !candidate.equals(entry.getValue()));
            // A name with no earlier verified artifact counts as matching.
            boolean matchesAlreadyVerified = !alreadyVerified.containsKey(verifiedName)
                    || candidate.equals(alreadyVerified.get(verifiedName));
            IndependentWitnessCheck check = independentChecks.get(verifiedName);
            // Short-circuiting means the independent check runs only for consistent groups. An
            // IOException from it aborts the whole classification.
            if (!onlyOneWitness || !matchesAlreadyVerified || check == null || !check.verifies(candidate)) {
                // The whole group is rejected, including a claim whose key already equals the
                // name.
                for (Map.Entry<String, Artifact> entry : observed)
                    unresolved.add(entry.getKey());
                continue;
            }
            accepted.put(verifiedName, candidate);
            // In the example above, "report" is accepted, "log" maps to "report" in reclassified,
            // and the key "report" is not recorded there.
            for (Map.Entry<String, Artifact> entry : observed)
                if (!entry.getKey().equals(verifiedName))
                    reclassified.put(entry.getKey(), verifiedName);
        }
        return new ClassifiedAlternatives(accepted, reclassified, unresolved);
    }

    /**
     * Executes a reachable plan through evidenced adapters, checking that each step delivers
     * exactly its contracted artifacts and none conflicts with an earlier witness.
     */
    public static Map<String, Artifact> executeVerified(Plan plan, Map<String, Artifact> initialArtifacts,
            Map<String, EvidencedAction> currentActions) throws IOException {
        // initialArtifacts may hold more than the plan's starting set, but it must cover all of
        // it.
        if (!"GOAL_REACHABLE".equals(plan.status()) || !initialArtifacts.keySet().containsAll(plan.startingArtifacts()))
            throw new IOException("No independently witnessed starting artifacts");
        // Artifacts are tracked by name, so every key must be its artifact's own name.
        for (Map.Entry<String, Artifact> artifact : initialArtifacts.entrySet())
            if (artifact.getValue() == null || !artifact.getKey().equals(artifact.getValue().name()))
                throw new IOException("Initial capability witness identity mismatch: " + artifact.getKey());

        Map<String, Artifact> available = new HashMap<>(initialArtifacts);
        for (Tool step : plan.steps()) {
            if (!available.keySet().containsAll(step.requires()))
                throw new IOException("Missing witnessed prerequisites: " + step.id());
            EvidencedAction action = currentActions.get(step.id());
            if (action == null)
                throw new IOException("Missing authorized current-session adapter: " + step.id());
            Map<String, Artifact> observed = action.run(Map.copyOf(available));
            // The delivered key set must equal the contract exactly. If produces is {a, b}, then a
            // result of {a} or of {a, b, c} is rejected.
            if (observed == null || !observed.keySet().containsAll(step.produces())
                    || !step.produces().containsAll(observed.keySet()))
                throw new IOException("Adapter did not deliver exactly its contracted artifacts: " + step.id());
            for (Map.Entry<String, Artifact> artifact : observed.entrySet()) {
                if (artifact.getValue() == null || !artifact.getKey().equals(artifact.getValue().name()))
                    throw new IOException("Adapter produced malformed evidence: " + step.id());
                // An artifact produced again must equal the earlier witness exactly, including
                // hash and origin.
                Artifact previous = available.get(artifact.getKey());
                if (previous != null && !previous.equals(artifact.getValue()))
                    throw new IOException("Conflicting artifact witness: " + artifact.getKey());
            }
            // The results are merged only after every entry passes, so a failing step adds nothing
            // to available.
            available.putAll(observed);
        }
        if (!available.keySet().containsAll(plan.achieved()))
            throw new IOException("Goal lacks receipts");
        return Map.copyOf(available);
    }

    /**
     * Capability diagnosis for a selected goal: reachable artifacts, unreachable goals, required
     * artifacts that no tool produces, and relevant tools blocked by unreachable requirements.
     */
    public record Diagnosis(Set<String> reachable, Set<String> unresolvedGoals,
            Set<String> missingProviders, Map<String, Set<String>> blockedProviders) {
        public Diagnosis {
            reachable = Set.copyOf(reachable);
            unresolvedGoals = Set.copyOf(unresolvedGoals);
            missingProviders = Set.copyOf(missingProviders);
            blockedProviders = Map.copyOf(blockedProviders);
        }
    }

    /**
     * Works only from the contracts, never running any tool. A tool whose requires are never
     * reachable still counts as relevant when it produces something required.
     */
    public static Diagnosis diagnose(Set<String> initiallyAvailable, Set<String> goals,
            Collection<Tool> discoverableTools) {
        if (initiallyAvailable == null || goals == null || goals.isEmpty() || discoverableTools == null)
            throw new IllegalArgumentException("Missing workflow objective");
        List<Tool> tools = new ArrayList<>(discoverableTools);
        Set<String> reachable = new HashSet<>(initiallyAvailable);
        boolean changed;
        // Each pass adds the outputs of every tool whose requires are all reachable, until a pass
        // adds nothing. With start {a} and tools a→b and b→c, reachable ends as {a, b, c}. Tool
        // order changes only the number of passes, not the result.
        do {
            changed = false;
            for (Tool tool : tools)
                if (reachable.containsAll(tool.requires()))
                    changed |= reachable.addAll(tool.produces());
        } while (changed);
        Set<String> unreachable = new HashSet<>(goals);
        unreachable.removeAll(reachable);

        Set<String> required = new HashSet<>(goals);
        // A backward closure: any tool producing a required artifact makes its own requires
        // required too.
        do {
            changed = false;
            for (Tool tool : tools)
                if (!Collections.disjoint(tool.produces(), required))
                    changed |= required.addAll(tool.requires());
        } while (changed);
        // Keeps required artifacts that are neither reachable nor produced by any tool. If goal g
        // needs x and no tool outputs x, then x is missing.
        Set<String> missing = new HashSet<>(required);
        missing.removeAll(reachable);
        for (Tool tool : tools)
            missing.removeAll(tool.produces());

        // TreeMap keeps the blocked tools ordered by id. Each entry lists the requirements of a
        // relevant tool that are not reachable.
        Map<String, Set<String>> blocked = new TreeMap<>();
        for (Tool tool : tools) {
            if (Collections.disjoint(tool.produces(), required))
                continue;
            Set<String> itsMissing = new HashSet<>(tool.requires());
            itsMissing.removeAll(reachable);
            if (!itsMissing.isEmpty())
                blocked.put(tool.id(), Set.copyOf(itsMissing));
        }
        return new Diagnosis(reachable, unreachable, missing, blocked);
    }

    private record State(Set<String> available, List<Tool> steps, long cost) {
    }

    /**
     * A linear scan. A candidate is dominated when a recorded set contains it at the same or lower
     * cost, because such a set can run every tool the candidate can.
     */
    private static boolean dominated(Map<Set<String>, Long> best, Set<String> state, long cost) {
        for (Map.Entry<Set<String>, Long> existing : best.entrySet())
            if (existing.getValue() <= cost && existing.getKey().containsAll(state))
                return true;
        return false;
    }

    /**
     * Finds a least-cost ordered workflow over declared tool contracts. Unreachable goals yield a
     * plan marked as needing research instead of a workflow.
     */
    public static Plan synthesize(Set<String> initiallyAvailable, Set<String> goals, Collection<Tool> discoverableTools) {
        if (initiallyAvailable == null || goals == null || goals.isEmpty() || discoverableTools == null)
            throw new IllegalArgumentException("Missing workflow objective");
        List<Tool> allTools = new ArrayList<>(discoverableTools);
        // The forward closure rules out unreachable goals before any search starts.
        Diagnosis diagnosis = diagnose(initiallyAvailable, goals, allTools);
        Set<String> start = Set.copyOf(initiallyAvailable);
        if (!diagnosis.unresolvedGoals().isEmpty())
            return new Plan(List.of(), start, diagnosis.unresolvedGoals(), 0,
                    "MISSING_HOST_CAPABILITY_NEEDS_RESEARCH");

        // Same backward closure as in diagnose. It limits the search to tools producing an
        // artifact the goals depend on.
        Set<String> relevant = new HashSet<>(goals);
        boolean changed;
        do {
            changed = false;
            for (Tool tool : allTools)
                if (!Collections.disjoint(tool.produces(), relevant))
                    changed |= relevant.addAll(tool.requires());
        } while (changed);
        List<Tool> tools = new ArrayList<>();
        for (Tool tool : allTools)
            if (!Collections.disjoint(tool.produces(), relevant))
                tools.add(tool);
        // Sorting by id fixes the order in which successors are generated.
        tools.sort(Comparator.comparing(Tool::id));

        // Ordered by accumulated cost, then by fewer steps. Costs are non-negative, so states
        // leave the queue in non-decreasing cost order.
        PriorityQueue<State> queue = new PriorityQueue<>(Comparator
                .<State>comparingLong(State::cost)
                .thenComparingInt(state -> state.steps().size()));
        queue.add(new State(start, List.of(), 0));
        Map<Set<String>, Long> best = new HashMap<>();
        best.put(start, 0L);
        while (!queue.isEmpty()) {
            State state = queue.remove();
            // Skips queued states whose set is no longer recorded at this cost, having been
            // improved or pruned at the removeIf below.
            if (state.cost() != best.getOrDefault(state.available(), Long.MAX_VALUE))
                continue;
            // The first state taken from the queue that covers every goal is returned.
            if (state.available().containsAll(goals))
                return new Plan(state.steps(), start, Set.copyOf(goals), state.cost(), "GOAL_REACHABLE");
            for (Tool tool : tools) {
                // Tools that cannot run yet, or that would add nothing, are skipped. This also
                // stops a tool from being added twice along one path.
                if (!state.available().containsAll(tool.requires())
                        || state.available().containsAll(tool.produces()))
                    continue;
                Set<String> next = new HashSet<>(state.available());
                next.addAll(tool.produces());
                // The set is made unmodifiable because it becomes a HashMap key in best.
                next = Set.copyOf(next);
                long nextCost = MaintenanceEvidenceMath.saturatedAdd(state.cost(), tool.estimatedCost());
                if (dominated(best, next, nextCost))
                    continue;
                Set<String> nextState = next;
                // Drops recorded subsets that cost at least as much. With best {a}:5, a new
                // {a,b}:4 removes {a}, and queued states for {a} become stale.
                best.entrySet().removeIf(entry -> nextState.containsAll(entry.getKey())
                        && nextCost <= entry.getValue());
                best.put(next, nextCost);
                ArrayList<Tool> steps = new ArrayList<>(state.steps());
                steps.add(tool);
                queue.add(new State(next, List.copyOf(steps), nextCost));
            }
        }
        // Reached only after diagnose reported every goal reachable, so achieved is empty here.
        return new Plan(List.of(), start, diagnosis.unresolvedGoals(), 0,
                "MISSING_HOST_CAPABILITY_NEEDS_RESEARCH");
    }
}
