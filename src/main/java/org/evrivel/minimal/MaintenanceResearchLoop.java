/*
 * Turns a pair of caller-named counters into a verified numeric gap and a persisted research
 * receipt. investigate plans a two-tool workflow, teaching a lesson and then synthesizing a
 * program, and reuses a stored plan unless a fresh one is strictly cheaper. It runs that workflow
 * so the synthesized executable yields the gap. It then tries to route the gap through an adopted
 * repair tool and runs generated-code and class-resource probes as best-effort side studies. The
 * final gap is cross-checked against plain saturating subtraction and recorded in a per-topic case
 * file, compared with the previous run, and in a write-once observation file keyed by an evidence
 * hash.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Domain-agnostic continuation from any named counter gap.
 *
 * <p>The caller supplies its own attempted/verified counters and metric names. The research loop
 * does not know any domain; it plans a workflow, synthesizes a verified program, records the
 * remaining two-counter gap and compares it with the previous observation. A zero gap is not a
 * complete research result: it only proves that these bounded counters match.
 */
public final class MaintenanceResearchLoop {
    /**
     * Every name must be non-blank and both counts non-negative, so later code can concatenate the
     * fields and compare counts without null or sign checks.
     */
    public record CounterEvidence(
            String domain,
            String source,
            String attemptedMetric,
            long attempted,
            String verifiedMetric,
            long verified) {
        public CounterEvidence {
            // Zero counts are accepted; only negatives or null or blank names fail, e.g.
            // attempted=0, verified=0 builds a valid record whose gap is 0.
            if (domain == null || domain.isBlank() || source == null || source.isBlank()
                    || attemptedMetric == null || attemptedMetric.isBlank()
                    || verifiedMetric == null || verifiedMetric.isBlank()
                    || attempted < 0L || verified < 0L) {
                throw new IllegalArgumentException("Missing, unsafe or negative counters");
            }
        }
    }

    /**
     * Result of one investigate call: the question text, the gap after any adopted route, the
     * synthesized program hash, the reference returned by the teaching book, the status, and how
     * the gap compares with the last recorded one for the same pack, world and topic.
     */
    public record Finding(String question, long outstanding, String imageSha256,
            String teaching, String status, String previousComparison) {}

    /**
     * Relative store paths: RESEARCH holds the rewritable per-topic case files, READABLE the
     * write-once observation receipts.
     */
    private static final Path RESEARCH = Path.of("generated", "maintenance", "research");
    private static final Path READABLE = Path.of("readable", "maintenance", "research");
    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;
    /**
     * Optional; when null, investigate builds its own repair route on each call instead of asking
     * the supervisor to adopt the tool.
     */
    private final MaintenanceAutonomousSupervisor supervisor;

    /**
     * Passes no supervisor, so repair adoption goes through a MaintenanceAutonomousRepair created
     * inside investigate.
     */
    public MaintenanceResearchLoop(Store store, Scope scope, Consumer<String> logger) {
        this(store, scope, logger, null);
    }

    public MaintenanceResearchLoop(
            Store store,
            Scope scope,
            Consumer<String> logger,
            MaintenanceAutonomousSupervisor supervisor) {
        this.store = store;
        this.scope = scope;
        this.logger = logger;
        this.supervisor = supervisor;
    }

    /**
     * Derives the subsystem id from the domain and both metric names only, so source text and
     * counter values never change it: the same domain and metric pair always yields the same
     * 24-hex-character suffix.
     */
    public static String repairSubsystem(CounterEvidence evidence) {
        if (evidence == null) {
            throw new IllegalArgumentException("Missing counter evidence");
        }
        String identity = evidence.domain() + "|" + evidence.attemptedMetric()
                + "|" + evidence.verifiedMetric();
        return "research.counter_gap." + Digests.sha256(identity).substring(0, 24);
    }

    /**
     * Throws IOException when no reachable plan exists, when the workflow yields no jvm-verified
     * artifact, or when an existing observation file lacks the current key. Throws
     * IllegalStateException when the final gap differs from gap(attempted, verified).
     */
    public Finding investigate(CounterEvidence evidence) throws IOException {
        String topic = evidence.domain() + "|"
                + evidence.attemptedMetric() + "|" + evidence.verifiedMetric();
        String question = "Unverified counter gap: " + topic;
        // The training grid covers every pair with both values in 0..5, 36 examples, each labelled
        // with the saturating gap, e.g. (5,2)->3 and (2,5)->0.
        ArrayList<MaintenanceCapabilityLearner.Example> examples = new ArrayList<>();
        for (long a = 0; a <= 5; a++) {
            for (long b = 0; b <= 5; b++) {
                examples.add(sample(a, b));
            }
        }
        // Witnesses reach outside the grid, (7,3)->4, (2,9)->0 and (17,13)->4, and add the live
        // counter pair, so the synthesized program is also checked on the actual data.
        List<MaintenanceCapabilityLearner.Example> witnesses = List.of(
                sample(7L, 3L), sample(2L, 9L), sample(17L, 13L),
                sample(evidence.attempted(), evidence.verified()));
        MaintenanceCapabilityLearner.Lesson lesson = new MaintenanceCapabilityLearner.Lesson(
                question, 2, List.of(0, 1), List.of(0L), examples, 1);
        MaintenanceCapabilityStudio.Request request =
                new MaintenanceCapabilityStudio.Request(lesson, witnesses,
                        "ao_derived", "Observed and verified counters: " + evidence.source());
        // Synthesis consumes both the observed evidence and the contract that teaching produces,
        // so reaching jvm-verified from observed-evidence needs the teach step before synthesis.
        MaintenanceWorkflowPlanner.Tool teach = new MaintenanceWorkflowPlanner.Tool(
                "save-derived-lesson", Set.of("observed-evidence"),
                Set.of("verified-teaching-contract"), 1L);
        MaintenanceWorkflowPlanner.Tool synthesize = new MaintenanceWorkflowPlanner.Tool(
                "synthesize-verified-program", Set.of("observed-evidence", "verified-teaching-contract"),
                Set.of("jvm-verified"), 2L);
        MaintenanceWorkflowKnowledge knowledge = new MaintenanceWorkflowKnowledge(store);
        MaintenanceWorkflowPlanner.Plan inherited = knowledge.reload(
                Set.of("observed-evidence"), Set.of("jvm-verified"), List.of(synthesize, teach));
        MaintenanceWorkflowPlanner.Plan fresh = MaintenanceWorkflowPlanner.synthesize(
                Set.of("observed-evidence"), Set.of("jvm-verified"), List.of(synthesize, teach));
        // A stored plan wins whenever one exists and the fresh plan is unreachable or not strictly
        // cheaper; ties keep the stored plan, e.g. both costing 3 reuses the inherited one.
        MaintenanceWorkflowPlanner.Plan plan = inherited != null
                && (!"GOAL_REACHABLE".equals(fresh.status())
                || fresh.estimatedCost() >= inherited.estimatedCost()) ? inherited : fresh;
        if (!"GOAL_REACHABLE".equals(plan.status())) {
            throw new IOException("Missing research capability adapter");
        }
        // Only a newly chosen fresh plan is saved; a reused plan is not written back.
        if (plan != inherited) {
            knowledge.save(plan, "research-workbench", request.evidence());
        }
        MaintenanceTeachingBook book = new MaintenanceTeachingBook(store);
        // Single-element arrays let the workflow lambdas hand the lesson reference and the studio
        // result back out, since captured locals cannot be reassigned inside a lambda.
        String[] learned = new String[1];
        MaintenanceCapabilityStudio.Result[] runtime = new MaintenanceCapabilityStudio.Result[1];
        MaintenanceWorkflowPlanner.Artifact sourceReceipt = MaintenanceWorkflowPlanner.Artifact.witnessed(
                "observed-evidence", evidence.toString(), "current_session_observation");
        Map<String, MaintenanceWorkflowPlanner.Artifact> witnessed =
                MaintenanceWorkflowPlanner.executeVerified(plan, Map.of("observed-evidence", sourceReceipt), Map.of(
                "save-derived-lesson", (MaintenanceWorkflowPlanner.EvidencedAction) artifacts -> {
                    learned[0] = book.addDerived(request, evidence.source());
                    return Map.of("verified-teaching-contract", MaintenanceWorkflowPlanner.Artifact.witnessed(
                            "verified-teaching-contract", request.lesson().question() + "|"
                                    + request.evidence(), "current_session_contract"));
                },
                "synthesize-verified-program", (MaintenanceWorkflowPlanner.EvidencedAction) artifacts -> {
                    runtime[0] = new MaintenanceCapabilityStudio(store, scope, logger)
                            .investigate(request);
                    return Map.of("jvm-verified", MaintenanceWorkflowPlanner.Artifact.witnessed(
                            "jvm-verified", runtime[0].hash(), "fresh_jvm_witness"));
                }));
        // Later steps dereference runtime[0], so without the jvm-verified artifact the method
        // stops here instead of reading a result that may never have been set.
        if (!witnessed.containsKey("jvm-verified")) {
            throw new IOException("Research workflow did not produce witnessed executable");
        }
        String taught = learned[0];
        MaintenanceCapabilityStudio.Result result = runtime[0];
        String internalRepairStatus = "NOT_ATTEMPTED";
        // Baseline gap from the synthesized executable on the live pair; an adopted repair route
        // below may replace it.
        long outstanding = result.executable().evaluate(
                new long[] { evidence.attempted(), evidence.verified() });
        try {
            // The contract's reference function is the same saturating gap, paired with the grid
            // and witnesses above and a fixed operator palette.
            MaintenanceAutonomousRepair.Contract contract = new MaintenanceAutonomousRepair.Contract(
                    repairSubsystem(evidence), 2,
                    values -> gap(values[0], values[1]), null, examples, witnesses,
                    List.of(0, 1), List.of(0L), List.of(
                            MaintenanceProgram.Operator.MAX,
                            MaintenanceProgram.Operator.MIN,
                            MaintenanceProgram.Operator.SAT_ADD,
                            MaintenanceProgram.Operator.SAT_MULTIPLY,
                            MaintenanceProgram.Operator.SUBTRACT_FLOOR_ZERO,
                            MaintenanceProgram.Operator.DIVIDE_POSITIVE), 1);
            // Either branch overrides outstanding only when adoption reports active; otherwise the
            // executable's value stands and the status string records the outcome.
            if (supervisor != null) {
                MaintenanceAutonomousRepair.Outcome adoption =
                        supervisor.adoptVerifiedTool(contract, result);
                internalRepairStatus = adoption.status();
                if (adoption.active()) {
                    outstanding = supervisor.evaluate(
                            contract.subsystem(), evidence.attempted(), evidence.verified());
                }
            } else {
                MaintenanceAutonomousRepair route = new MaintenanceAutonomousRepair(
                        store, scope, logger, contract);
                MaintenanceAutonomousRepair.Outcome adoption = route.adoptVerifiedTool(result);
                internalRepairStatus = adoption.status();
                if (adoption.active()) {
                    outstanding = route.compute(evidence.attempted(), evidence.verified());
                }
            }
        } catch (IOException | RuntimeException unavailable) {
            // Route failures never abort research: the exception class name is folded into the
            // status, e.g. AO_LOCAL_ROUTE_INSTALL_PENDING_IOException, and the executable's gap is
            // kept.
            internalRepairStatus = "AO_LOCAL_ROUTE_INSTALL_PENDING_"
                    + unavailable.getClass().getSimpleName();
        }
        // Whichever path produced outstanding, it must equal the plain saturating gap, e.g.
        // attempted=12, verified=5 must give 7.
        if (outstanding != gap(evidence.attempted(), evidence.verified())) {
            throw new IllegalStateException("Generated program disagrees with live data");
        }
        String toolResearch = "NOT_ATTEMPTED";
        try {
            // The probe budget is one sixty-fourth of free heap but at least 128 KiB: 64 MiB free
            // gives 1 MiB, while 4 MiB free gives 64 KiB, which is raised to 128 KiB.
            long memory = Runtime.getRuntime().freeMemory();
            MaintenanceBytecodeToolFoundry.Discovery discovery =
                    new MaintenanceBytecodeToolFoundry(store, scope, logger)
                    .investigateGeneratedCode(Math.max(128L * 1024L, memory / 64L));
            toolResearch = discovery.status();
        } catch (IOException | RuntimeException gap) {
            // As with the route above, a probe failure becomes a status string instead of
            // propagating.
            toolResearch = "PROBE_RESEARCH_PENDING_" + gap.getClass().getSimpleName();
        }
        String resourceResearch = "NOT_ATTEMPTED";
        try {
            // Samples this class's own image through its class loader; the observation is retained
            // and logged only when an image was actually found.
            String discoveredName = getClass().getName().replace('.', '/');
            MaintenanceClassEvidenceSource.Observation resource =
                    MaintenanceClassEvidenceSource.observe(
                            getClass().getClassLoader(), discoveredName);
            resourceResearch = resource.status();
            if (resource.image() != null) {
                MaintenanceClassEvidenceSource.retain(store, scope, resource);
                logger.accept("AO_MINIMAL phase=BYTECODE_SOURCE_OBSERVED origin=researcher_self_sample hash="
                        + resource.imageSha256().substring(0, 12)
                        + " authority=NONE_READ_ONLY");
            }
        } catch (IOException | RuntimeException missingSource) {
            resourceResearch = "SOURCE_RESEARCH_PENDING_"
                    + missingSource.getClass().getSimpleName();
        }
        // Case identity uses pack, world and topic only, so new counts for the same metrics update
        // one case file rather than creating another.
        String identity = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + topic);
        Path hint = RESEARCH.resolve("cases/" + identity.substring(0, 24) + ".case");
        String previous = "FIRST_RECORDED_OBSERVATION";
        if (store.exists(hint)) {
            String prior = store.read(hint);
            // A prior file counts only when its pack and world lines match exactly; otherwise the
            // comparison stays FIRST_RECORDED_OBSERVATION.
            if (prior.contains("pack=" + scope.pack() + "\n")
                    && prior.contains("world=" + scope.world() + "\n")) {
                // readCounter yields 0 for a missing or unparsable field, so a current gap of 4
                // against such a prior is reported as increased.
                long previousGap = readCounter(prior, "outstanding");
                previous = outstanding < previousGap ? "COUNT_GAP_DECREASED_NOT_CAUSAL_PROOF"
                        : outstanding > previousGap ? "COUNT_GAP_INCREASED_RESEARCH_STILL_OPEN"
                        : "COUNT_GAP_UNCHANGED_RESEARCH_STILL_OPEN";
            }
        }
        // A zero gap with verified above attempted, e.g. attempted=10, verified=12, is flagged
        // inconsistent because gap clamps that case to 0.
        String status = outstanding > 0 ? "RESEARCH_OPEN_MISSING_CAUSAL_EVIDENCE_OR_CAPABILITIES"
                : evidence.verified() > evidence.attempted()
                ? "INCONSISTENT_COUNTERS_INVESTIGATE_CONTEXT" : "COUNT_GAP_ZERO_NOT_GLOBAL_PERFORMANCE_PROOF";
        // The key changes when the scope, any evidence field, the program hash, the teaching
        // reference or the status changes; the timestamp is excluded, so a rerun with identical
        // inputs produces the same key.
        String researchKey = Digests.sha256(scope.pack() + "|" + scope.world() + "|"
                + evidence.toString() + "|" + result.hash() + "|" + taught + "|" + status);
        String receipt = "AO_AUTONOMOUS_RESEARCH_V2\n"
                + "when=" + Instant.now() + "\n"
                + "evidence_sha256=" + researchKey + "\n"
                + "pack=" + scope.pack() + "\nworld=" + scope.world() + "\n"
                + "topic_sha256=" + Digests.sha256(topic) + "\n"
                + "domain=" + line(evidence.domain()) + "\n"
                + "source=" + line(evidence.source()) + "\n"
                + "observed_metric=" + line(evidence.attemptedMetric()) + "\n"
                + "evidenced_metric=" + line(evidence.verifiedMetric()) + "\n"
                + "attempted=" + evidence.attempted() + "\nverified=" + evidence.verified() + "\n"
                + "outstanding=" + outstanding + "\nimage_sha256=" + result.hash() + "\n"
                + "teaching=" + taught + "\n"
                + "internal_generated_route=" + internalRepairStatus + "\n"
                + "bytecode_tool_research=" + toolResearch + "\n"
                + "class_resource_research=" + resourceResearch + "\n"
                + "comparison=" + previous + "\n"
                + "status=" + status + "\n"
                + "proof=AO_LOCAL_NUMERIC_ONLY_NO_EXTERNAL_FPS_MSPT_ATTRIBUTION\n"
                + "next=discover_evidence_source_or_generate_new_verified_physical_capability\n";
        // The case file is rewritten only when it lacks this key, so an identical rerun keeps the
        // first receipt and its timestamp.
        if (!store.exists(hint) || !store.read(hint).contains("evidence_sha256="
                + researchKey + "\n")) {
            store.text(hint, receipt);
        }
        // Observation files are write-once per key; an existing file without its own key line
        // raises IOException instead of being overwritten.
        Path observation = READABLE.resolve("observation-" + researchKey + ".txt");
        if (store.exists(observation)) {
            if (!store.read(observation).contains("evidence_sha256=" + researchKey + "\n")) {
                throw new IOException("Research observation identity drift");
            }
        } else {
            store.text(observation, receipt);
        }
        // The domain is reduced to letters, digits, '_', '.' and '-' so the log line stays one
        // space-separated record.
        logger.accept("AO_MINIMAL phase=AUTONOMOUS_CAPABILITY_RESEARCH domain=" + safe(evidence.domain())
                + " gap=" + outstanding + " status=" + status + " learned=" + result.hash().substring(0, 12));
        return new Finding(question, outstanding, result.hash(), taught, status, previous);
    }

    /**
     * Returns the value on the first line that starts with key and '='; a missing key or a
     * non-numeric value gives 0.
     */
    private static long readCounter(String text, String key) {
        for (String line : text.split("\\n")) {
            if (line.startsWith(key + "=")) {
                try {
                    return Long.parseLong(line.substring(key.length() + 1));
                } catch (NumberFormatException invalid) {
                    return 0L;
                }
            }
        }
        return 0L;
    }

    private static String safe(String line) {
        return line.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /**
     * Replaces CR and LF with spaces so a caller-supplied name cannot add lines, keeping one
     * key=value per line for readCounter and the contains checks.
     */
    private static String line(String input) {
        return input.replace('\n', ' ').replace('\r', ' ');
    }

    private static MaintenanceCapabilityLearner.Example sample(long a, long b) {
        return new MaintenanceCapabilityLearner.Example(new long[] { a, b }, gap(a, b));
    }

    /**
     * Saturating difference, e.g. gap(7,3)=4 and gap(3,7)=0.
     */
    private static long gap(long a, long b) {
        return a > b ? a - b : 0L;
    }
}
