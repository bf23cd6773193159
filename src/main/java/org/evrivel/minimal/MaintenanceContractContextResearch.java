/*
 * Investigates a disagreement between a recipe's independent oracle, its retained training and
 * holdout labels, and a model learned from its lesson, and records the result as a
 * content-addressed receipt. investigate builds contrast inputs around the labeled examples, asks
 * the oracle twice per input, compares the answers with the labels and the learned hypothesis, and
 * picks one status. It writes a checksummed machine receipt and a readable report through the
 * Store. Depending on the status it may also return a revised recipe: oracle-labeled corrections
 * for holdout conflicts, or a conditional-grammar recipe checked on fresh probes. inspect and
 * reopen read receipts back and accept only those whose checksum, version, scope and task lines
 * match.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Off-tick investigator that turns a runtime-vs-model disagreement into evidence. It evaluates the
 * retained independent contract, a current model only as a hypothesis, and deliberately distinguishing
 * contrasts around the observed behavior. Tentative behavior remains an append-only receipt; confirmed and
 * behaviorally reproducible label conflicts produce a checksummed lawful amendment. Nothing here installs or
 * authorizes executable authority.
 */
public final class MaintenanceContractContextResearch {

    /**
     * First line of every receipt body; reopen rejects any receipt whose body does not start with
     * this value and a newline.
     */
    private static final String VERSION = "AO_CONFLICT_CONTEXT_RESEARCH_V1";

    /**
     * Relative to the store; investigate and reopen hand it to the Store as is, while inspect
     * resolves it against store.root() to list files directly.
     */
    private static final Path ROOT = Path.of("generated", "maintenance", "teaching", "conflict-research");

    private MaintenanceContractContextResearch() {}

    /**
     * One evaluated input: prediction and actual stay null when the model or oracle gave no usable
     * value. source starts as training, holdout or contrast and gains suffixes such as
     * _oracle_drift or _label_conflict.
     */
    public record Probe(List<Long> inputs, Long prediction, Long actual, String source) {
        public Probe { inputs = List.copyOf(inputs); }
    }

    /**
     * Result of one investigation: receiptId is the digest naming the receipt file, probes keep
     * contrast order, and revised is null unless a refinement candidate was built.
     */
    public record Findings(
            String status, String receiptId, List<Probe> probes,
            MaintenanceGeneratedBridgeFoundry.Recipe revised,
            int disagreementCount, int driftCount) {
        public Findings { probes = List.copyOf(probes); }
        public boolean hasRevisedResearchContract() { return revised != null; }
    }

    /**
     * Joins values with commas and no spaces, e.g. {3, -1} gives "3,-1"; an empty array gives an
     * empty string.
     */
    private static String csv(long[] values) {
        StringBuilder out = new StringBuilder();
        for (long value : values) {
            if (!out.isEmpty()) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Deduplicates by the Arrays.toString form, so the first offer of an input wins and keeps its
     * place in a LinkedHashMap. The clone stops later edits to the caller's array from changing
     * the stored entry.
     */
    private static void offer(Map<String, long[]> candidates, long[] input) {
        candidates.putIfAbsent(Arrays.toString(input), input.clone());
    }

    /**
     * Boxes inputs into an unmodifiable list so a Probe can hold them; its toString format matches
     * Arrays.toString of the long array, which the map keys depend on.
     */
    private static List<Long> boxed(long[] inputs) {
        List<Long> values = new ArrayList<>(inputs.length);
        for (long input : inputs) values.add(input);
        return List.copyOf(values);
    }

    /**
     * Replaces every character outside letters, digits, underscore, dot and hyphen with '_', so a
     * source tag cannot add separators or line breaks to a receipt line.
     */
    private static String safeName(String name) {
        return name.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /**
     * Builds the probe inputs for investigate. Each axis gets the sorted distinct values seen in
     * training and holdout. Every focused holdout sample is moved along one axis at a time to the
     * axis minimum and maximum, to its nearest smaller and larger known values, and by plus or
     * minus one. All reference inputs are appended at the end.
     */
    private static Map<String, long[]> contrasts(
            MaintenanceGeneratedBridgeFoundry.Recipe recipe,
            MaintenanceProgram.Expression hypothesis) {
        ArrayList<MaintenanceCapabilityLearner.Example> references =
                new ArrayList<>(recipe.lesson().examples());
        references.addAll(recipe.independent());
        // Assumes every example carries at least inputCount values; a shorter input array would
        // throw when its axis is read.
        int arity = recipe.lesson().inputCount();
        ArrayList<List<Long>> values = new ArrayList<>(arity);
        for (int axis = 0; axis < arity; axis++) {
            TreeSet<Long> axisValues = new TreeSet<>();
            for (MaintenanceCapabilityLearner.Example witness : references) {
                axisValues.add(witness.inputs()[axis]);
            }
            values.add(List.copyOf(axisValues));
        }
        // Focus is the holdout samples that the hypothesis gets wrong or cannot evaluate. When
        // there are none, or there is no hypothesis, all holdout samples are used instead; with an
        // empty holdout list only the references are returned.
        ArrayList<MaintenanceCapabilityLearner.Example> focus = new ArrayList<>();
        if (hypothesis != null) {
            for (MaintenanceCapabilityLearner.Example sample : recipe.independent()) {
                try {
                    if (hypothesis.evaluate(sample.inputs()) != sample.output()) {
                        focus.add(sample);
                    }
                } catch (RuntimeException invalid) {
                    focus.add(sample);
                }
            }
        }
        if (focus.isEmpty()) focus.addAll(recipe.independent());
        Map<String, long[]> result = new LinkedHashMap<>();
        for (MaintenanceCapabilityLearner.Example sample : focus) {
            long[] base = sample.inputs();
            for (int axis = 0; axis < arity; axis++) {
                List<Long> coordinate = values.get(axis);
                if (!coordinate.isEmpty()) {
                    // Preserve threshold evidence without assuming anything beyond the immutable
                    // dataset bounds. The oracle, not extrapolation, decides labels here.
                    for (long target : new long[]{
                            coordinate.get(0), coordinate.get(coordinate.size() - 1)}) {
                        long[] crossed = base.clone();
                        crossed[axis] = target;
                        offer(result, crossed);
                    }
                    // Finds the neighbours of base[axis] among known values. With values [1, 4,
                    // 9], base 4 is found at index 1, so previous is 1 and next is index 2, which
                    // is 9. Base 5 gives -3, insertion 2, previous 4, next 9.
                    int binary = Collections.binarySearch(coordinate, base[axis]);
                    int insertion = binary >= 0 ? binary : -binary - 1;
                    if (insertion > 0) {
                        long[] previous = base.clone();
                        previous[axis] = coordinate.get(insertion - 1);
                        offer(result, previous);
                    }
                    if (insertion + (binary >= 0 ? 1 : 0) < coordinate.size()) {
                        long[] next = base.clone();
                        next[axis] = coordinate.get(insertion + (binary >= 0 ? 1 : 0));
                        offer(result, next);
                    }
                }
                // The plus and minus one steps are skipped at the long limits so the arithmetic
                // cannot wrap around.
                if (base[axis] != Long.MIN_VALUE) {
                    long[] below = base.clone(); below[axis] -= 1; offer(result, below);
                }
                if (base[axis] != Long.MAX_VALUE) {
                    long[] above = base.clone(); above[axis] += 1; offer(result, above);
                }
            }
        }
        // References come last, so putIfAbsent leaves contrasts found earlier in front while every
        // training and holdout input is still probed.
        for (MaintenanceCapabilityLearner.Example witness : references) {
            offer(result, witness.inputs());
        }
        return result;
    }

    /**
     * Runs a full investigation. Every contrast input is tagged, checked against the oracle twice,
     * the label and the hypothesis. The counts then pick a status in priority order, the receipt
     * and readable report are written or checked, and a revised recipe may be attached. The
     * IOException covers both store failures and a mismatch with an existing receipt or report.
     */
    public static Findings investigate(
            Store store,
            Scope scope,
            MaintenanceCapabilityAutobuilder.Task task,
            MaintenanceGeneratedBridgeFoundry.Recipe recipe) throws IOException {
        if (store == null || scope == null || task == null || recipe == null) {
            throw new IllegalArgumentException("Missing conflict research inputs");
        }
        // The hypothesis is whatever the learner finds for the lesson; any runtime failure leaves
        // it null, which later selects the missing-grammar status.
        MaintenanceProgram.Expression hypothesis = null;
        try {
            hypothesis = MaintenanceCapabilityLearner.learn(recipe.lesson()).expression();
        } catch (RuntimeException ignored) {
            hypothesis = null;
        }
        LinkedHashMap<String, Probe> seen = new LinkedHashMap<>();
        int drift = 0, disagreement = 0, incorrectTraining = 0, incorrectHoldout = 0, fresh = 0;
        List<MaintenanceCapabilityLearner.Example> training = recipe.lesson().examples();
        List<MaintenanceCapabilityLearner.Example> holdout = recipe.independent();
        // Training labels are put first and holdout labels only fill absent keys, so for an input
        // in both lists the training label is the one compared. observed holds training keys only.
        LinkedHashMap<String, Long> labeled = new LinkedHashMap<>();
        for (MaintenanceCapabilityLearner.Example example : training) {
            labeled.put(Arrays.toString(example.inputs()), example.output());
        }
        HashSet<String> observed = new HashSet<>(labeled.keySet());
        for (MaintenanceCapabilityLearner.Example example : holdout) {
            labeled.putIfAbsent(Arrays.toString(example.inputs()), example.output());
        }
        // Keys from contrasts are unique, so every entry becomes exactly one probe in seen.
        for (Map.Entry<String, long[]> entry : contrasts(recipe, hypothesis).entrySet()) {
            long[] input = entry.getValue();
            String key = entry.getKey();
            Long actual = null, prediction = null;
            String source = observed.contains(key) ? "training"
                    : holdout.stream().anyMatch(e -> Arrays.equals(e.inputs(), input)) ? "holdout" : "contrast";
            try {
                // The oracle is called twice on separate clones; different answers or an exception
                // count as drift and leave actual null, so no label is judged from an unstable
                // answer.
                long first = recipe.oracle().compute(input.clone());
                long second = recipe.oracle().compute(input.clone());
                if (first != second) { drift++; source += "_oracle_drift"; }
                else actual = first;
            } catch (RuntimeException failed) { drift++; source += "_oracle_unavailable"; }
            if (hypothesis != null) {
                try { prediction = hypothesis.evaluate(input.clone()); }
                catch (RuntimeException unsupported) { source += "_model_undefined"; }
            }
            // Only training and holdout inputs have labels, so contrast probes never get
            // _label_conflict; the conflict counts toward training or holdout depending on where
            // the key came from.
            Long label = labeled.get(key);
            if (actual != null && label != null && !actual.equals(label)) {
                source += "_label_conflict";
                if (observed.contains(key)) incorrectTraining++;
                else incorrectHoldout++;
            }
            if (actual != null && prediction != null && !prediction.equals(actual)) disagreement++;
            // fresh counts only contrast probes whose tag gained no suffix, that is a stable
            // oracle answer and, if a hypothesis exists, a defined prediction.
            if ("contrast".equals(source)) fresh++;
            seen.put(key, new Probe(boxed(input), prediction, actual, source));
        }
        String status;
        // Checks run from most to least severe: drift, training conflict, missing hypothesis,
        // holdout conflict with model disagreement, holdout conflict backed by fresh contrasts,
        // model disagreement alone, otherwise inconclusive.
        if (drift > 0) status = "ORACLE_DRIFT_NEEDS_RESEARCH";
        else if (incorrectTraining > 0) status = "TRAINING_LABEL_CONFLICT_NEEDS_RESEARCH";
        else if (hypothesis == null) status = "MISSING_HYPOTHESIS_GRAMMAR_NEEDS_RESEARCH";
        else if (incorrectHoldout > 0 && disagreement > 0) {
            status = "MIXED_LABEL_AND_MODEL_CONFLICT_NEEDS_INDEPENDENT_RECONCILIATION";
        } else if (incorrectHoldout > 0 && fresh > 0) {
            status = "HOLDOUT_LABEL_REFINEMENT_CANDIDATE";
        } else if (disagreement > 0) {
            status = "CONDITIONAL_BEHAVIOR_OR_MODEL_GAP_NEEDS_RESEARCH";
        } else status = "INCONCLUSIVE_NEEDS_DISTINGUISHING_PROBES";
        MaintenanceGeneratedBridgeFoundry.Recipe conditional = null;
        // Conditional search runs only for pure model disagreement; drift is zero there, so every
        // probe has an oracle value.
        if ("CONDITIONAL_BEHAVIOR_OR_MODEL_GAP_NEEDS_RESEARCH".equals(status)) {
            conditional = investigateConditionalGrammar(recipe, seen, observed);
            if (conditional != null) status = "CONDITIONAL_GRAMMAR_REFINEMENT_CANDIDATE";
        }

        // The body holds no timestamp, so the same scope, task, recipe and probe results always
        // give the same digest and file name, which makes repeated runs idempotent.
        StringBuilder canonical = new StringBuilder(VERSION).append('\n')
                .append("pack=").append(scope.pack()).append("\nworld=").append(scope.world()).append('\n')
                .append("task=").append(task.identity()).append("\nsource=").append(task.sourceHash()).append('\n')
                .append("provider=").append(recipe.providerId()).append("\ncapability=")
                .append(recipe.capability()).append("\nstatus=").append(status)
                .append("\nauthority=NONE_RESEARCH_ONLY_NOT_INSTALLABLE\n");
        for (Probe probe : seen.values()) {
            canonical.append("probe=").append(csv(probe.inputs().stream().mapToLong(Long::longValue).toArray()))
                    .append(";predicted=").append(probe.prediction() == null ? "UNKNOWN" : probe.prediction())
                    .append(";oracle=").append(probe.actual() == null ? "UNKNOWN" : probe.actual())
                    .append(";source=").append(safeName(probe.source())).append('\n');
        }
        String body = canonical.toString();
        String id = Digests.sha256(body);
        Path file = ROOT.resolve(scope.pack()).resolve(scope.world()).resolve(id + ".research");
        String complete = body + "checksum=" + id + "\n";
        // An existing receipt must match byte for byte; a different body under the same digest
        // name is reported as integrity drift instead of being overwritten.
        if (store.exists(file)) {
            if (!complete.equals(store.read(file))) throw new IOException("Research receipt integrity drift");
        } else store.text(file, complete);
        // The readable report lives outside the pack and world folders and is written only once
        // per receipt id.
        Path report = Path.of("readable", "maintenance", "contract-research", id + ".txt");
        if (!store.exists(report)) {
            String why = switch (status) {
                case "ORACLE_DRIFT_NEEDS_RESEARCH" -> "The independent oracle changed or failed across repeated probes";
                case "TRAINING_LABEL_CONFLICT_NEEDS_RESEARCH" -> "The original teaching samples disagree with the current independent oracle";
                case "MIXED_LABEL_AND_MODEL_CONFLICT_NEEDS_INDEPENDENT_RECONCILIATION" -> "Both a disputed label and a behavioral mismatch require separate independent evidence";
                case "MISSING_HYPOTHESIS_GRAMMAR_NEEDS_RESEARCH" -> "No currently verified expression can describe the teaching samples";
                case "CONDITIONAL_GRAMMAR_REFINEMENT_CANDIDATE" -> "A new conditional composition reproduced the sampled context partition";
                case "HOLDOUT_LABEL_REFINEMENT_CANDIDATE" -> "A holdout label disagreed with a stable independent oracle and provisional model";
                default -> "The observed model and independent oracle need distinguishing probes";
            };
            // This text includes the current time, so a later run cannot rebuild it exactly; an
            // existing report is therefore checked only by its header, receipt id and authority
            // line.
            String explanation = "AO_CONTEXT_RESEARCH_READABLE_V1\nwho=Adaptive Optimization off-tick maintenance investigator\n"
                    + "when=" + Instant.now() + "\nwhere=AO-local verifier/constructor\npack=" + scope.pack()
                    + "\nworld=" + scope.world() + "\nwhat=" + recipe.capability() + "\nwhy=" + why
                    + "\nhow=contrast actual observed inputs; repeat current independent oracle; recheck provisional model\n"
                    + "status=" + status + "\nprobe_count=" + seen.size() + "\nmodel_disagreements=" + disagreement
                    + "\noracle_drift=" + drift + "\nmachine_receipt=" + id
                    + "\nauthority=NONE_RESEARCH_ONLY_NOT_INSTALLABLE\n"
                    + "next=retain_negatives_and_revise_context_contract_with_fresh_oracle_before_install\n";
            store.text(report, explanation);
        } else {
            String prior = store.read(report);
            if (!prior.startsWith("AO_CONTEXT_RESEARCH_READABLE_V1\n")
                    || !prior.contains("\nmachine_receipt=" + id + "\n")
                    || !prior.contains("\nauthority=NONE_RESEARCH_ONLY_NOT_INSTALLABLE\n")) {
                throw new IOException("Readable conflict research report integrity drift");
            }
        }
        MaintenanceGeneratedBridgeFoundry.Recipe revised = conditional;
        // Corrections are every probe with a stable oracle value outside training: holdout and
        // contrast inputs alike, each labeled by the oracle rather than the stored label. The
        // training lesson is kept unchanged.
        if ("HOLDOUT_LABEL_REFINEMENT_CANDIDATE".equals(status)) {
            ArrayList<MaintenanceCapabilityLearner.Example> corrections = new ArrayList<>();
            for (Probe probe : seen.values()) {
                if (probe.actual() != null && !observed.contains(Arrays.toString(probe.inputs().toArray()))) {
                    long[] input = probe.inputs().stream().mapToLong(Long::longValue).toArray();
                    corrections.add(new MaintenanceCapabilityLearner.Example(input, probe.actual()));
                }
            }
            if (!corrections.isEmpty()) {
                // The first 24 characters of the receipt digest name the refined recipe, and the
                // estimated cost rises by one without overflowing.
                String revisedId = "refined-" + id.substring(0, 24);
                revised = new MaintenanceGeneratedBridgeFoundry.Recipe(revisedId, recipe.capability(),
                        recipe.requires(), recipe.lesson(), corrections, recipe.oracle(),
                        MaintenanceEvidenceMath.saturatedAdd(recipe.estimatedCost(), 1L));
            }
        }
        return new Findings(status, id, List.copyOf(seen.values()), revised, disagreement, drift);
    }

    /**
     * Tries to explain a model gap with IF_NONZERO. It adds the first non-training disagreeing
     * probe to training, widens constants, inputs and depth, and learns again. The new model must
     * reproduce every observation and two fresh oracle probes per axis. Returns null on any
     * failure.
     */
    private static MaintenanceGeneratedBridgeFoundry.Recipe investigateConditionalGrammar(
            MaintenanceGeneratedBridgeFoundry.Recipe recipe,
            Map<String, Probe> observations,
            Set<String> observedTraining) {
        // Returns at once when the lesson already allows IF_NONZERO, since the widening below
        // would add nothing new.
        if (recipe.lesson().operators().contains(MaintenanceProgram.Operator.IF_NONZERO)) return null;
        Probe differentiator = null;
        for (Probe probe : observations.values()) {
            if (probe.actual() != null && probe.prediction() != null
                    && !probe.actual().equals(probe.prediction())
                    && !observedTraining.contains(Arrays.toString(probe.inputs().toArray()))) {
                differentiator = probe;
                break;
            }
        }
        if (differentiator == null) return null;
        MaintenanceCapabilityLearner.Lesson lesson = recipe.lesson();
        ArrayList<MaintenanceCapabilityLearner.Example> expandedTraining =
                new ArrayList<>(lesson.examples());
        expandedTraining.add(new MaintenanceCapabilityLearner.Example(
                differentiator.inputs().stream().mapToLong(Long::longValue).toArray(),
                differentiator.actual()));
        ArrayList<Long> constants = new ArrayList<>(lesson.constants());
        // Adds 0, 1 and the disputed oracle value as constants when absent, e.g. actual 7 with
        // constants [1] gives [1, 0, 7].
        for (long value : new long[]{0, 1, differentiator.actual()}) {
            if (!constants.contains(value)) constants.add(value);
        }
        // Every input index becomes usable, so the condition may test an axis the lesson excluded.
        ArrayList<Integer> inputs = new ArrayList<>(lesson.usableInputs());
        for (int i = 0; i < lesson.inputCount(); i++) {
            if (!inputs.contains(i)) inputs.add(i);
        }
        ArrayList<MaintenanceProgram.Operator> operators = new ArrayList<>(lesson.operators());
        operators.add(MaintenanceProgram.Operator.IF_NONZERO);
        MaintenanceCapabilityLearner.Lesson conditionalLesson = new MaintenanceCapabilityLearner.Lesson(
                "independently-investigated-condition:" + lesson.question(), lesson.inputCount(),
                inputs, constants, expandedTraining,
                Math.max(2, lesson.expressionDepth() + 1), operators);
        MaintenanceProgram.Expression model;
        try {
            model = MaintenanceCapabilityLearner.learn(conditionalLesson).expression();
        } catch (RuntimeException unsupported) {
            return null;
        }
        // Every observed probe must have a stable oracle value that the conditional model reproduces.
        for (Probe probe : observations.values()) {
            // A null oracle value or any evaluation failure rejects the model, as does a single
            // mismatch.
            if (probe.actual() == null) return null;
            try {
                if (model.evaluate(probe.inputs().stream().mapToLong(Long::longValue).toArray())
                        != probe.actual()) return null;
            } catch (RuntimeException invalid) {
                return null;
            }
        }
        LinkedHashMap<String, long[]> newProbes = new LinkedHashMap<>();
        long[] current = differentiator.inputs().stream().mapToLong(Long::longValue).toArray();
        // Fresh probes step the differentiator by two on each axis, skipping steps that would pass
        // the long limits and inputs already observed.
        for (int axis = 0; axis < current.length; axis++) {
            for (int delta : new int[]{-2, 2}) {
                if (delta < 0 && current[axis] < Long.MIN_VALUE - delta) continue;
                if (delta > 0 && current[axis] > Long.MAX_VALUE - delta) continue;
                long[] proposed = current.clone();
                proposed[axis] += delta;
                String key = Arrays.toString(proposed);
                if (!observations.containsKey(key)) offer(newProbes, proposed);
            }
        }
        if (newProbes.isEmpty()) return null;
        LinkedHashMap<String, MaintenanceCapabilityLearner.Example> independentlyVerified =
                new LinkedHashMap<>();
        // Observations already in the expanded training set are left out, so the new holdout holds
        // only evidence the learner did not fit.
        for (Probe probe : observations.values()) {
            String key = Arrays.toString(probe.inputs().toArray());
            if (expandedTraining.stream().anyMatch(e -> Arrays.toString(e.inputs()).equals(key))) continue;
            long[] input = probe.inputs().stream().mapToLong(Long::longValue).toArray();
            independentlyVerified.put(key, new MaintenanceCapabilityLearner.Example(input, probe.actual()));
        }
        int newConfirmed = 0;
        for (Map.Entry<String, long[]> entry : newProbes.entrySet()) {
            try {
                long[] input = entry.getValue();
                long a = recipe.oracle().compute(input.clone());
                long b = recipe.oracle().compute(input.clone());
                // Each fresh probe needs two equal oracle answers that the model also reproduces;
                // one failure rejects the whole refinement.
                if (a != b || model.evaluate(input.clone()) != a) return null;
                independentlyVerified.put(entry.getKey(),
                        new MaintenanceCapabilityLearner.Example(input, a));
                newConfirmed++;
            } catch (RuntimeException unsupported) {
                return null;
            }
        }
        if (newConfirmed == 0 || independentlyVerified.isEmpty()) return null;
        // The digest covers the provider, the expanded training and the verified examples; each
        // joined list begins with ';', e.g. ";[1, 2]=3;[4, 5]=6".
        String digest = Digests.sha256(recipe.providerId() + '|'
                + expandedTraining.stream()
                .map(e -> Arrays.toString(e.inputs()) + '=' + e.output())
                .reduce("", (a, b) -> a + ';' + b) + '|'
                + independentlyVerified.values().stream()
                .map(e -> Arrays.toString(e.inputs()) + '=' + e.output())
                .reduce("", (a, b) -> a + ';' + b));
        // Cost rises by two, saturating, which covers the extra learning run and the fresh oracle
        // probes.
        return new MaintenanceGeneratedBridgeFoundry.Recipe(
                "refined-condition-" + digest.substring(0, 24), recipe.capability(), recipe.requires(),
                conditionalLesson, List.copyOf(independentlyVerified.values()), recipe.oracle(),
                MaintenanceEvidenceMath.saturatedAdd(recipe.estimatedCost(), 2L));
    }

    /**
     * Summary of one valid receipt as read back by inspect; probeCount counts the receipt's probe
     * lines.
     */
    public record ResearchLead(
            String id, String status, String provider, String capability, int probeCount) {}

    /**
     * Lists receipts under this scope whose files pass reopen for the given task, so receipts for
     * other tasks are skipped. Results are sorted by id, and a missing or linked folder gives an
     * empty list.
     */
    public static List<ResearchLead> inspect(
            Store store,
            Scope scope,
            MaintenanceCapabilityAutobuilder.Task task) throws IOException {
        if (store == null || scope == null || task == null) {
            throw new IllegalArgumentException("Missing research scope");
        }
        Path root = store.root().resolve(ROOT).resolve(scope.pack()).resolve(scope.world());
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) {
            return List.of();
        }
        ArrayList<ResearchLead> result = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root, "*.research")) {
            for (Path file : files) {
                // Links and non-regular files are skipped, as are names not made of 64 lowercase
                // hex digits and the .research suffix.
                if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                String name = file.getFileName().toString();
                if (!name.matches("[0-9a-f]{64}\\.research")) continue;
                String id = name.substring(0, 64);
                if (!reopen(store, scope, task, id)) continue;
                String status = null, provider = null, capability = null;
                int probes = 0;
                for (String line : store.read(ROOT.resolve(scope.pack()).resolve(scope.world())
                        .resolve(name)).split("\n")) {
                    if (line.startsWith("status=")) status = line.substring(7);
                    else if (line.startsWith("provider=")) provider = line.substring(9);
                    else if (line.startsWith("capability=")) capability = line.substring(11);
                    else if (line.startsWith("probe=")) probes++;
                }
                // Receipts missing a status, provider or capability line, or whose values fall
                // outside the allowed patterns, are left out instead of failing the listing.
                if (status == null || provider == null || capability == null
                        || !provider.matches("bridge-[a-z0-9_-]{1,62}")
                        || !capability.matches("[a-z0-9_-]{1,80}")) continue;
                result.add(new ResearchLead(id, status, provider, capability, probes));
            }
        }
        result.sort(Comparator.comparing(ResearchLead::id));
        return List.copyOf(result);
    }

    /**
     * Returns true only when the receipt exists, ends with its own checksum line, its body digest
     * equals the id, and it carries the version, this scope, this task and source, and the
     * non-installable authority line. Bad arguments return false instead of throwing.
     */
    public static boolean reopen(
            Store store,
            Scope scope,
            MaintenanceCapabilityAutobuilder.Task task,
            String id) throws IOException {
        if (store == null || scope == null || task == null || id == null || !id.matches("[0-9a-f]{64}")) {
            return false;
        }
        Path file = ROOT.resolve(scope.pack()).resolve(scope.world()).resolve(id + ".research");
        if (!store.exists(file)) return false;
        String content = store.read(file);
        String suffix = "checksum=" + id + "\n";
        if (!content.endsWith(suffix)) return false;
        String body = content.substring(0, content.length() - suffix.length());
        return Digests.sha256(body).equals(id)
                && body.startsWith(VERSION + "\n")
                && body.contains("\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n")
                && body.contains("\ntask=" + task.identity() + "\nsource=" + task.sourceHash() + "\n")
                && body.contains("\nauthority=NONE_RESEARCH_ONLY_NOT_INSTALLABLE\n");
    }
}
