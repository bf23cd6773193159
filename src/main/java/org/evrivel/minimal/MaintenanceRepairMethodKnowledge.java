/*
 * Stores verified capability plans as checksummed text lessons and later replays them against the
 * current host providers. learn replays a GOAL_REACHABLE plan to confirm each transition, then
 * writes a versioned body plus its SHA-256 under a digest-derived name, unless a retirement marker
 * exists for that digest. evaluate (behind rebind, choose and compareWithFresh) parses every
 * lesson file and keeps those whose inputs and goals match the query exactly. It binds each step
 * to the cheapest provider with an identical contract and ranks the results by feedback-adjusted
 * cost. unbuiltTransitions reuses the parsed steps, and retire archives a file, marks its digest
 * and deletes it.
 */
package org.evrivel.minimal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

/**
 * Durable procedural knowledge consisting of capability-safe repair methods learned only from
 * verified maintenance plans. Methods contain only capability names and transitions, no source
 * payload or command text.
 */
public final class MaintenanceRepairMethodKnowledge {
    /**
     * Header of every lesson body; parse returns null for any file that does not start with this
     * text followed by a newline.
     */
    private static final String VERSION = "AO_REPAIR_METHOD_TEACHING_V1";
    /**
     * Relative path: store calls take it as given, while directory scans resolve it against
     * store.root() first.
     */
    private static final Path ROOT = Path.of("generated", "maintenance", "teaching", "repair-methods");
    private final Store store;

    public MaintenanceRepairMethodKnowledge(Store store) {
        if (store == null) throw new IllegalArgumentException("Missing store");
        this.store = store;
    }

    /**
     * requires may be empty, so a step can need nothing, but produces must name at least one
     * capability.
     */
    public record Step(Set<String> requires, Set<String> produces) {
        public Step {
            requires = valid(requires, false);
            produces = valid(produces, true);
        }
    }

    /**
     * name is the lesson's file name, and evidenceHash is the 64-hex digest read from the file.
     */
    public record Lesson(String name, Set<String> inputs, Set<String> goals, List<Step> steps,
                         String evidenceHash) {
        public Lesson {
            inputs = valid(inputs, false);
            goals = valid(goals, true);
            steps = List.copyOf(steps);
        }
    }

    /**
     * Each entry must be 1 to 80 characters of lowercase letters, digits, underscore or hyphen.
     * Commas and '>' can therefore never appear inside a name, which keeps the join/split and
     * transition encodings unambiguous. The result is an immutable copy.
     */
    private static Set<String> valid(Set<String> values, boolean nonempty) {
        if (values == null || (nonempty && values.isEmpty()) || values.stream().anyMatch(s ->
                s == null || !s.matches("[a-z0-9_-]{1,80}")))
            throw new IllegalArgumentException("Invalid capability vocabulary");
        return Set.copyOf(values);
    }

    /**
     * Sorting makes the text independent of set iteration order, so the same set always hashes the
     * same way; {b,a} becomes "a,b".
     */
    private static String join(Set<String> values) {
        return String.join(",", values.stream().sorted().toList());
    }

    /**
     * Blank text means the empty set. "a,,b" fails because the empty piece does not match the
     * vocabulary, and "a,a" fails because Set.of rejects duplicates.
     */
    private static Set<String> split(String value) {
        return value == null || value.isBlank() ? Set.of() : valid(Set.of(value.split(",")), false);
    }

    public String learn(MaintenanceWorkflowPlanner.Plan witnessedPlan,
                        String evidence) throws IOException {
        // Only the starting artifacts are checked against the vocabulary here; the steps' and
        // goals' sets go straight to join.
        if (witnessedPlan == null || !"GOAL_REACHABLE".equals(witnessedPlan.status())
                || witnessedPlan.steps().isEmpty() || evidence == null || evidence.isBlank()
                || !witnessedPlan.startingArtifacts().stream().allMatch(s -> s.matches("[a-z0-9_-]{1,80}")))
            throw new IllegalArgumentException("Only real witnessed capability construction is teachable");
        // Replays the plan in order: each step may use only the inputs or what earlier steps
        // produced.
        HashSet<String> reachable = new HashSet<>(witnessedPlan.startingArtifacts());
        StringBuilder text = new StringBuilder(VERSION).append('\n')
                .append("origin=ao_observed_verified\ninputs=")
                .append(join(witnessedPlan.startingArtifacts()))
                .append("\ngoals=").append(join(witnessedPlan.achieved())).append('\n');
        for (MaintenanceWorkflowPlanner.Tool step : witnessedPlan.steps()) {
            if (!reachable.containsAll(step.requires()))
                throw new IllegalArgumentException("Missing previous evidence");
            reachable.addAll(step.produces());
            text.append("transition=").append(join(step.requires())).append('>')
                    .append(join(step.produces())).append('\n');
        }
        if (!reachable.containsAll(witnessedPlan.achieved()))
            throw new IllegalArgumentException("Unachieved learning target");
        // Only the SHA-256 of the evidence is stored, never the evidence itself.
        text.append("evidence_sha256=").append(Digests.sha256(evidence)).append('\n');
        String body = text.toString();
        String digest = Digests.sha256(body);
        // The same plan and evidence always give the same body and therefore the same
        // 24-hex-character name, so relearning is idempotent.
        String name = digest.substring(0, 24) + ".method";
        Path file = ROOT.resolve(name);
        // The marker is keyed by the full body digest, which is the same digest that retire
        // derives from the stored body before its checksum line. A retired lesson therefore yields
        // "RETIRED" instead of a name and is not rewritten.
        if (store.exists(ROOT.resolve("retired/" + digest + ".marker"))) return "RETIRED";
        // An existing file with identical contents is accepted as-is. Different contents under the
        // same name prefix raise an IOException instead of being overwritten.
        if (!store.exists(file)) store.text(file, body + "checksum=" + digest + "\n");
        else if (!store.read(file).equals(body + "checksum=" + digest + "\n"))
            throw new IOException("Teaching collision or integrity drift");
        return name;
    }

    public record Selection(String lesson, MaintenanceWorkflowPlanner.Plan plan,
                            double adjustedCost) {}
    public record Comparison(Selection learned, double adjustedFreshCost) {}

    /**
     * Rebinds the best learned method to current providers with exactly matching contracts,
     * or returns null when none is complete.
     */
    public MaintenanceWorkflowPlanner.Plan rebind(Set<String> inputs, Set<String> goals,
                                                  Collection<MaintenanceWorkflowPlanner.Tool>
                                                          currentProviders) throws IOException {
        // Returns only the plan from choose, or null when no learned lesson could be fully
        // rebound.
        Selection selection = choose(inputs, goals, currentProviders);
        return selection == null ? null : selection.plan();
    }

    public Selection choose(Set<String> inputs, Set<String> goals,
                            Collection<MaintenanceWorkflowPlanner.Tool>
                                    currentProviders) throws IOException {
        // A null fresh plan leaves the fresh score infinite, so only the learned selection is
        // meaningful.
        return evaluate(inputs, goals, currentProviders, null).learned();
    }

    /**
     * Returns the best still-sound learned method together with a feedback-adjusted score for the
     * given fresh plan; without feedback the fresh plan's cost is doubled.
     */
    public Comparison compareWithFresh(MaintenanceWorkflowPlanner.Plan fresh,
                                       Collection<MaintenanceWorkflowPlanner.Tool>
                                               currentProviders) throws IOException {
        if (fresh == null || !"GOAL_REACHABLE".equals(fresh.status()))
            throw new IllegalArgumentException("Unreachable plan cannot be compared");
        // The fresh plan's starting artifacts and achieved set become the query, so only lessons
        // with exactly those sets compete.
        return evaluate(fresh.startingArtifacts(), fresh.achieved(), currentProviders, fresh);
    }

    private Comparison evaluate(Set<String> inputs, Set<String> goals,
                                Collection<MaintenanceWorkflowPlanner.Tool> currentProviders,
                                MaintenanceWorkflowPlanner.Plan fresh) throws IOException {
        // Called only to throw on bad vocabulary or empty goals; the returned copies are
        // discarded.
        valid(inputs, false); valid(goals, true);
        if (currentProviders == null) throw new IllegalArgumentException("No current host providers");
        // Default comparison score for the fresh plan: cost 40 becomes 80. Feedback found later
        // can replace it.
        double freshScore = fresh == null ? Double.POSITIVE_INFINITY : fresh.estimatedCost() * 2.0;
        Path folder = store.root().resolve(ROOT);
        // A missing or symlinked lesson directory means no learned candidate, and only the fresh
        // score is returned.
        if (!Files.isDirectory(folder, java.nio.file.LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(folder))
            return new Comparison(null, freshScore);
        List<MaintenanceWorkflowPlanner.Tool> present = List.copyOf(currentProviders);
        MaintenanceRepairMethodFeedback feedback = new MaintenanceRepairMethodFeedback(store);
        record Candidate(Lesson lesson, MaintenanceWorkflowPlanner.Plan plan) {}
        ArrayList<Candidate> candidates = new ArrayList<>();
        // Lessons with an equal step list share one combined feedback quality. A shape is recorded
        // even when its rebinding later fails.
        HashMap<List<Step>, MaintenanceRepairMethodFeedback.Quality> byShape = new HashMap<>();
        try (var files = Files.newDirectoryStream(folder, "*.method")) {
            for (Path path : files) {
                if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(path)) continue;
                try {
                    Lesson lesson = parse(path);
                    if (lesson == null || !lesson.inputs().equals(inputs)
                            || !lesson.goals().equals(goals)) continue;
                    // Per-lesson feedback is merged before rebinding is attempted, so failed
                    // lessons still contribute to their shape's quality.
                    byShape.merge(lesson.steps(), feedback.inspect(lesson.name()),
                            MaintenanceRepairMethodFeedback.Quality::combine);
                    HashSet<String> known = new HashSet<>(inputs);
                    ArrayList<MaintenanceWorkflowPlanner.Tool> rebound = new ArrayList<>();
                    long cost = 0; boolean complete = true;
                    for (Step spec : lesson.steps()) {
                        // Requirements are checked against what the rebound tools actually
                        // produced so far, starting from the query inputs.
                        if (!known.containsAll(spec.requires())) { complete = false; break; }
                        // A step is exact and indivisible: same consumes, same products.  Choose
                        // only among identical contracts already present in this host.
                        MaintenanceWorkflowPlanner.Tool next = present.stream()
                                .filter(tool -> tool.requires().equals(spec.requires())
                                        && tool.produces().equals(spec.produces()))
                                .min(Comparator.comparingLong(MaintenanceWorkflowPlanner.Tool::
                                        estimatedCost)
                                        .thenComparing(MaintenanceWorkflowPlanner.Tool::id)).orElse(null);
                        // With no provider whose requires and produces equal the step's, the whole
                        // lesson is dropped.
                        if (next == null) { complete = false; break; }
                        cost = MaintenanceEvidenceMath.saturatedAdd(cost, next.estimatedCost());
                        known.addAll(next.produces()); rebound.add(next);
                    }
                    // The rebound plan carries the query inputs and goals with the summed provider
                    // cost.
                    if (complete && known.containsAll(goals)) {
                        candidates.add(new Candidate(lesson,
                                new MaintenanceWorkflowPlanner.Plan(rebound, inputs, goals, cost,
                                        "GOAL_REACHABLE")));
                    }
                } catch (RuntimeException | IOException ignored) {
                    // A malformed or drifted teaching is skipped without affecting the others.
                }
            }
        }
        // Procedure-level feedback is added once per distinct shape after all files have been
        // read.
        for (Map.Entry<List<Step>, MaintenanceRepairMethodFeedback.Quality> entry : byShape.entrySet())
            entry.setValue(entry.getValue().combine(feedback.inspectProcedure(inputs, goals,
                    entry.getKey())));
        Selection best = null;
        for (Candidate item : candidates) {
            long cost = item.plan().estimatedCost();
            // Every candidate's shape was merged into byShape above, so this lookup always finds a
            // quality.
            double score = byShape.get(item.lesson().steps()).adjustedCost(cost);
            // Lower adjusted score wins, and equal scores prefer the lower raw cost. On a full
            // tie, the first in directory iteration order stays.
            if (best == null || score < best.adjustedCost()
                    || (score == best.adjustedCost() && cost < best.plan().estimatedCost()))
                best = new Selection(item.lesson().name(), item.plan(), score);
        }
        // The fresh plan is reduced to the same Step shape. It reuses a learned shape's combined
        // quality when equal, or otherwise asks for procedure feedback. When any quality is found,
        // it replaces the doubled cost.
        if (fresh != null) {
            ArrayList<Step> freshShape = new ArrayList<>();
            for (MaintenanceWorkflowPlanner.Tool step : fresh.steps())
                freshShape.add(new Step(step.requires(), step.produces()));
            MaintenanceRepairMethodFeedback.Quality quality = byShape.get(freshShape);
            if (quality == null) quality = feedback.inspectProcedure(inputs, goals, freshShape);
            if (quality != null) freshScore = quality.adjustedCost(fresh.estimatedCost());
        }
        return new Comparison(best, freshScore);
    }

    /**
     * Returns learned steps that contribute toward the goals, whose requirements are reachable with
     * the current providers, that would add something not yet reachable, and that no current
     * provider supplies with an identical contract. Sorted by requirements, then products.
     */
    public List<Step> unbuiltTransitions(Set<String> inputs, Set<String> goals,
                                         Collection<MaintenanceWorkflowPlanner.Tool>
                                                 currentProviders) throws IOException {
        // Called only for their exceptions, as in evaluate.
        valid(inputs, false); valid(goals, true);
        if (currentProviders == null) throw new IllegalArgumentException("Missing host catalogue");
        Path folder = store.root().resolve(ROOT);
        if (!Files.isDirectory(folder, java.nio.file.LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(folder))
            return List.of();
        List<MaintenanceWorkflowPlanner.Tool> current = List.copyOf(currentProviders);
        // Equal steps from several lessons collapse into one entry while keeping first-seen order.
        Set<Step> learned = new java.util.LinkedHashSet<>();
        try (var stream = Files.newDirectoryStream(folder, "*.method")) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(path)) continue;
                try { Lesson lesson = parse(path); if (lesson != null) learned.addAll(lesson.steps()); } catch (IOException | RuntimeException ignored) { }
            }
        }
        if (learned.isEmpty()) return List.of();
        // Backward closure from the goals: any learned step or current provider that produces a
        // demanded capability makes its requirements demanded too, repeated until nothing changes.
        // For example, goals {c}, learned a>c and provider x>a give {c,a,x}.
        Set<String> demanded = new HashSet<>(goals); boolean changed;
        do {
            changed = false;
            for (Step step : learned) if (!Collections.disjoint(step.produces(), demanded)) changed |= demanded.addAll(step.requires());
            for (MaintenanceWorkflowPlanner.Tool provider : current) if (!Collections.disjoint(provider.produces(), demanded)) changed |= demanded.addAll(provider.requires());
        } while (changed);
        // Forward closure of the inputs through current providers only; learned steps never extend
        // reachability here.
        Set<String> reachable = new HashSet<>(inputs);
        do { changed = false; for (MaintenanceWorkflowPlanner.Tool provider : current) if (reachable.containsAll(provider.requires())) changed |= reachable.addAll(provider.produces()); } while (changed);
        List<Step> missing = new ArrayList<>();
        // A step is kept only when it produces something demanded, its requirements are reachable
        // now, it adds something not yet reachable, and no provider has the same requires and
        // produces.
        for (Step step : learned) {
            if (Collections.disjoint(step.produces(), demanded) || !reachable.containsAll(step.requires())
                    || reachable.containsAll(step.produces())) continue;
            boolean supplied = current.stream().anyMatch(provider -> provider.requires().equals(step.requires()) && provider.produces().equals(step.produces()));
            if (!supplied) missing.add(step);
        }
        // Ordered by the sorted comma-joined requirements, then products, so output does not
        // depend on file order.
        missing.sort(Comparator.comparing((Step step) -> join(step.requires())).thenComparing(step -> join(step.produces())));
        return List.copyOf(missing);
    }

    /** Moves bad teaching to a compressed audit copy and permanently suppresses relearning the exact bytes. */
    public void retire(String filename, String reason, String evidence) throws IOException {
        // The pattern matches only names that learn produces, so no path separators or other files
        // can be targeted.
        if (filename == null || !filename.matches("[0-9a-f]{24}\\.method") || reason == null
                || reason.isBlank() || evidence == null || evidence.isBlank())
            throw new IllegalArgumentException("Method retirement requires evidence");
        Path file = ROOT.resolve(filename);
        // store.read takes the relative path while parse reads the same file through store.root();
        // both must resolve alike.
        String original = store.read(file);
        // Retirement proceeds only for a file that passes the full checksum and replay checks.
        if (parse(store.root().resolve(file)) == null)
            throw new IOException("Invalid teaching cannot be trusted for retirement");
        // Newlines in the reason are flattened so the archive header stays one line per field.
        String retired = "AO_REPAIR_METHOD_RETIRED_V1\nwhen=" + java.time.Instant.now()
                + "\nreason=" + reason.replace('\n', ' ')
                + "\nevidence_sha256=" + Digests.sha256(evidence) + "\n" + original;
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
            out.write(retired.getBytes(StandardCharsets.UTF_8));
        }
        // The random UUID suffix keeps repeated retirements of the same name from overwriting
        // earlier archives.
        store.write(Path.of("deleted", "maintenance", "teaching", "repair-methods",
                filename + "-" + UUID.randomUUID() + ".deflate"), compressed.toByteArray());
        // Hashes the body before the last "checksum=", which is exactly learn's digest, so learn
        // will answer "RETIRED" for that body from now on.
        store.text(ROOT.resolve("retired/" + Digests.sha256(original.substring(0,
                original.lastIndexOf("checksum="))) + ".marker"),
                "AO_REPAIR_METHOD_RETIRED_MARKER_V1\nevidence_sha256=" + Digests.sha256(evidence) + "\n");
        // The file is deleted only when its current bytes still match what was read. The archive
        // and marker are written before this check and remain if it fails.
        if (!store.deleteIfDigest(file,
                MaintenanceLearningLedger.digest(original.getBytes(StandardCharsets.UTF_8))))
            throw new IOException("Teaching changed while retiring; archived snapshot retained");
    }

    /**
     * Returns null for any structural mismatch. Bad vocabulary instead throws from split or Step,
     * and callers catch both cases.
     */
    private Lesson parse(Path file) throws IOException {
        String all = Files.readString(file, StandardCharsets.UTF_8);
        // 64 << 10 is 65536 characters.
        if (all.length() > (64 << 10) || !all.startsWith(VERSION + "\n")) return null;
        // The checksum must be the last field and must equal the digest of everything before it,
        // followed by exactly one newline.
        int checksumAt = all.lastIndexOf("checksum="); String body;
        if (checksumAt < 0 || !all.substring(checksumAt).equals("checksum="
                + Digests.sha256(body = all.substring(0, checksumAt)) + "\n")) return null;
        String inputs = null, goals = null, evidence = null; ArrayList<Step> steps = new ArrayList<>();
        // Unrecognised lines such as origin= are ignored, and a repeated inputs=, goals= or
        // evidence_sha256= keeps the last value.
        for (String line : body.split("\n")) {
            if (line.startsWith("inputs=")) inputs = line.substring(7);
            else if (line.startsWith("goals=")) goals = line.substring(6);
            else if (line.startsWith("evidence_sha256=")) evidence = line.substring(16);
            else if (line.startsWith("transition=")) {
                // The -1 limit keeps an empty trailing part, so "a>" yields an empty product set
                // that Step rejects, while "a>b>c" gives three parts and null.
                String[] parts = line.substring(11).split(">", -1);
                if (parts.length != 2) return null;
                steps.add(new Step(split(parts[0]), split(parts[1])));
            }
        }
        if (inputs == null || goals == null || evidence == null || !evidence.matches("[0-9a-f]{64}")
                || steps.isEmpty()) return null;
        // Replays the steps from the inputs as learn did, so a lesson whose transitions do not
        // chain or do not reach the goals is rejected.
        Set<String> start = split(inputs), target = split(goals);
        if (target.isEmpty()) return null;
        HashSet<String> available = new HashSet<>(start);
        for (Step step : steps) { if (!available.containsAll(step.requires())) return null;
            available.addAll(step.produces()); }
        if (!available.containsAll(target)) return null;
        return new Lesson(file.getFileName().toString(), start, target, steps, evidence);
    }
}
