/*
 * Keeps an inventory of component observations, each listing the capabilities a component needs
 * and provides, fed by direct observations, planner tools or a reflective walk of a live object
 * graph. inspect links needs to providers, adds an observation of the inspector itself, and turns
 * each component without a matching VERIFIED review into a ranked question. review records an
 * answer only after an external IndependentCheck accepts it, and a later change to that
 * component's observation discards the answer. retain writes the coverage as a text receipt named
 * by a hash of its content, and never overwrites a differing one.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class MaintenanceReflectiveCoverage {
    /**
     * Reserved component id: observe rejects it, so only inspect and review ever build an
     * observation under it.
     */
    public static final String INSPECTOR = "ao-reflective-coverage";

    public record Observation(
        String component,
        Set<String> needs,
        Set<String> provides,
        String sourceIdentity
    ) {
        /**
         * Ids and capability names must be one to eighty lowercase letters, digits, underscores or
         * hyphens; the sets are copied so later caller edits cannot alter a stored observation.
         */
        public Observation {
            if (!valid(component) || needs == null || provides == null
                || sourceIdentity == null || sourceIdentity.isBlank()
                || needs.stream().anyMatch(s -> !valid(s))
                || provides.stream().anyMatch(s -> !valid(s))) {
                throw new IllegalArgumentException("Malformed reflective coverage observation");
            }
            needs = Set.copyOf(needs);
            provides = Set.copyOf(provides);
        }
    }

    public record Question(
        String component,
        String evidenceHash,
        Set<String> downstream,
        Set<String> unverifiedNeeds,
        String reason
    ) {
        public Question {
            downstream = Set.copyOf(downstream);
            unverifiedNeeds = Set.copyOf(unverifiedNeeds);
        }

        /**
         * Covers only component, evidence hash and reason, so a change in downstream or in the
         * exact gap set leaves the identity, and a review tied to it, unchanged.
         */
        public String identity() {
            return Digests.sha256(component + "|" + evidenceHash + "|" + reason);
        }
    }

    public record Coverage(
        List<Question> questions,
        Set<String> discovered,
        Map<String, Set<String>> dependents,
        String topologyHash
    ) {
        public Coverage {
            questions = List.copyOf(questions);
            discovered = Set.copyOf(discovered);
            dependents = Map.copyOf(dependents);
        }
    }

    public record Review(
        String component,
        String questionIdentity,
        String reviewer,
        String evidenceHash,
        String result,
        String independentWitness
    ) {
        public Review {
            // A reviewer must differ from the component, the three hashes must be 64 lowercase hex
            // characters, and result is one of three words; only VERIFIED later closes a question.
            if (!valid(component) || questionIdentity == null || !questionIdentity.matches("[a-f0-9]{64}")
                || !valid(reviewer) || reviewer.equals(component) || evidenceHash == null
                || !evidenceHash.matches("[a-f0-9]{64}")
                || !(result.equals("VERIFIED") || result.equals("FAILED") || result.equals("INCONCLUSIVE"))
                || independentWitness == null || !independentWitness.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Malformed independent reflection review");
            }
        }
    }

    @FunctionalInterface
    public interface IndependentCheck {
        /**
         * review calls this as its last gate; returning false or throwing leaves the stored
         * reviews unchanged.
         */
        boolean verify(Observation subject, Question question, Review review) throws IOException;
    }

    /**
     * Keyed by component id; replacing an entry keeps its original position.
     */
    private final Map<String, Observation> observed = new LinkedHashMap<>();
    /**
     * Accepted reviews by component id; an entry is dropped when that component's observation
     * changes or it disappears from a runtime walk.
     */
    private final Map<String, Review> reviewed = new LinkedHashMap<>();
    /**
     * Ids found by the latest observeRuntimeGraph walk, kept so the next walk can find ids that
     * vanished.
     */
    private final Set<String> runtimeNodes = new HashSet<>();
    private final Store store;
    private final Scope scope;
    private final String sourceContext;

    public MaintenanceReflectiveCoverage(Store store, Scope scope, String sourceContext) {
        if (store == null || scope == null || sourceContext == null || sourceContext.isBlank()) {
            throw new IllegalArgumentException("Missing reflective research host");
        }
        this.store = store;
        this.scope = scope;
        this.sourceContext = sourceContext;
    }

    private static boolean valid(String s) {
        return s != null && s.matches("[a-z0-9_-]{1,80}");
    }

    public MaintenanceReflectiveCoverage observe(Observation subject) {
        if (INSPECTOR.equals(subject.component())) {
            throw new IllegalArgumentException("Reserved self-inspector identity");
        }
        // An identical resubmission does nothing and keeps any accepted review; a differing one
        // replaces the entry and forces a new review.
        Observation previous = observed.putIfAbsent(subject.component(), subject);
        if (previous != null && !previous.equals(subject)) {
            observed.put(subject.component(), subject);
            reviewed.remove(subject.component());
        }
        return this;
    }

    public MaintenanceReflectiveCoverage observeRuntimeGraph(Object root) {
        if (root == null) {
            throw new IllegalArgumentException("Missing current AO component");
        }
        // Breadth-first walk; visited compares by identity, so cycles and shared instances are
        // processed once regardless of their equals.
        ArrayDeque<Object> pending = new ArrayDeque<>();
        HashSet<String> currentRuntimeNodes = new HashSet<>();
        IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
        // Instances sharing a component id are merged, so each id is observed once per walk.
        Map<String, Set<String>> runtimeNeeds = new LinkedHashMap<>();
        Map<String, Set<String>> runtimeEvidence = new LinkedHashMap<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            Object current = pending.removeFirst();
            if (visited.put(current, Boolean.TRUE) != null) {
                continue;
            }
            Class<?> type = current.getClass();
            // Objects outside org.evrivel. are neither recorded nor searched; if the root itself
            // is outside, the walk finds nothing and every id from the previous walk counts as
            // stale.
            if (!type.getName().startsWith("org.evrivel.")) {
                continue;
            }
            String component = componentId(type);
            currentRuntimeNodes.add(component);
            Set<String> needed = new HashSet<>();
            List<String> fields = new ArrayList<>();
            // Fields are gathered up the superclass chain until the first class outside
            // org.evrivel., so inherited state counts toward the subclass's component.
            for (Class<?> owner = type;
                owner != null && owner.getName().startsWith("org.evrivel.");
                owner = owner.getSuperclass()) {
                for (Field field : owner.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Class<?> declared = field.getType();
                    // Only fields declared with an org.evrivel. type become needs, whether or not
                    // they currently hold a value.
                    if (!declared.getName().startsWith("org.evrivel.")) {
                        continue;
                    }
                    String dependency = componentId(declared);
                    needed.add("runtime-" + dependency);
                    // unreadable when access is refused, absent for null, observed for a value,
                    // inconclusive when reading throws; this enters the evidence, so a field going
                    // from null to set changes the evidence hash.
                    String availability = "unreadable";
                    try {
                        if (field.trySetAccessible()) {
                            Object value = field.get(current);
                            availability = value == null ? "absent" : "observed";
                            // A value whose runtime class lies outside org.evrivel. is not walked,
                            // even though its declared type is inside.
                            if (value != null
                                && value.getClass().getName().startsWith("org.evrivel.")) {
                                pending.addLast(value);
                            }
                        }
                    } catch (IllegalAccessException | RuntimeException ignored) {
                        availability = "inconclusive";
                    }
                    fields.add(field.getName() + ":" + declared.getName() + ":" + availability);
                }
            }
            // Sorting fields, and holding evidence in a TreeSet, makes the hash independent of
            // reflection and traversal order.
            fields.sort(String::compareTo);
            runtimeNeeds.computeIfAbsent(component, key -> new HashSet<>()).addAll(needed);
            runtimeEvidence.computeIfAbsent(component, key -> new TreeSet<>())
                .add(type.getName() + "|" + String.join(";", fields));
        }
        // Each component provides runtime-<its id> and needs runtime-<id> for each field type, so
        // inspect resolves a field link only when that type was itself reached in this walk;
        // otherwise it shows as a gap.
        for (var entry : runtimeEvidence.entrySet()) {
            observe(new Observation(entry.getKey(), runtimeNeeds.get(entry.getKey()),
                Set.of("runtime-" + entry.getKey()),
                Digests.sha256(String.join("\n", entry.getValue()))));
        }
        // Ids from the previous walk that this walk missed lose their observation and review,
        // whichever call first added them.
        for (String stale : runtimeNodes) {
            if (!currentRuntimeNodes.contains(stale)) {
                observed.remove(stale);
                reviewed.remove(stale);
            }
        }
        runtimeNodes.clear();
        runtimeNodes.addAll(currentRuntimeNodes);
        return this;
    }

    private static String componentId(Class<?> type) {
        // Splits camel case and lowercases, e.g. MaintenanceWorkflowPlanner gives
        // maintenance-workflow-planner; any character other than a letter, digit or hyphen becomes
        // a hyphen.
        String raw = type.getSimpleName()
            .replaceAll("([a-z0-9])([A-Z])", "$1-$2")
            .replaceAll("[^a-zA-Z0-9-]", "-")
            .toLowerCase(Locale.ROOT);
        // Empty names, as from anonymous classes, or names over 60 characters fall back to 24
        // characters of the full name's hash; with the prefix an id stays within 70 characters,
        // and runtime-<id> within 78, under Observation's 80 limit.
        if (raw.isEmpty() || raw.length() > 60) {
            raw = Digests.sha256(type.getName()).substring(0, 24);
        }
        return "component-" + raw;
    }

    public MaintenanceReflectiveCoverage observe(MaintenanceWorkflowPlanner.Tool tool) {
        if (tool == null) {
            throw new IllegalArgumentException("Missing host contract");
        }
        // Sorting makes the hash ignore set iteration order; cost is included, so a tool whose
        // only change is its estimated cost still counts as a new observation and loses its
        // review.
        return observe(new Observation(tool.id(), tool.requires(), tool.produces(),
            Digests.sha256(tool.id() + "|" + ordered(tool.requires()) + "|" + ordered(tool.produces())
                + "|" + tool.estimatedCost())));
    }

    private static String ordered(Collection<String> values) {
        return String.join(",", values.stream().sorted().toList());
    }

    /**
     * inspect and review must compute this identically for a stored review to be accepted.
     */
    private static String evidence(Observation subject) {
        return Digests.sha256(subject.component() + "|" + ordered(subject.needs()) + "|"
            + ordered(subject.provides()) + "|" + subject.sourceIdentity());
    }

    public Coverage inspect() {
        // Each capability maps to every component providing it; built before the self-observation
        // is added, so the inspector's output is never offered to others.
        Map<String, Set<String>> offered = new HashMap<>();
        for (Observation subject : observed.values()) {
            for (String output : subject.provides()) {
                offered.computeIfAbsent(output, key -> new LinkedHashSet<>()).add(subject.component());
            }
        }
        // Reverse edges from provider to needing components, e.g. A provides x and B needs x gives
        // A -> {B}; a component needing its own output is not listed as its own dependent.
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        for (Observation subject : observed.values()) {
            Set<String> dependencyIds = new HashSet<>();
            for (String input : subject.needs()) {
                dependencyIds.addAll(offered.getOrDefault(input, Set.of()));
            }
            dependencyIds.remove(subject.component());
            for (String dependency : dependencyIds) {
                dependencies.computeIfAbsent(dependency, key -> new HashSet<>()).add(subject.component());
            }
        }
        // The inspector's source identity hashes the sorted observed ids, so adding or removing
        // any component invalidates a review of the inspector.
        Observation self = new Observation(INSPECTOR, Set.of(),
            Set.of("reflective-coverage"),
            Digests.sha256(sourceContext + "|" + ordered(observed.keySet())));
        Map<String, Observation> all = new LinkedHashMap<>(observed);
        all.put(INSPECTOR, self);
        List<Question> questions = new ArrayList<>();
        for (var entry : all.entrySet()) {
            Observation subject = entry.getValue();
            // Gaps are needs that no observed component provides; any gap selects the engineering
            // reason, except for the inspector, which needs nothing.
            Set<String> gaps = new HashSet<>(subject.needs());
            gaps.removeAll(offered.keySet());
            String reason = subject.component().equals(INSPECTOR)
                ? "WHO_INDEPENDENTLY_EXAMINES_MY_REFLECTION_METHOD"
                : !gaps.isEmpty() ? "UNOBSERVED_PREREQUISITES_REQUIRE_ENGINEERING"
                : "WHO_EXAMINES_THIS_COMPONENT_FOR_IMPROVEMENT";
            Question question = new Question(subject.component(), evidence(subject),
                dependencies.getOrDefault(subject.component(), Set.of()), gaps, reason);
            Review accepted = reviewed.get(subject.component());
            // A question is dropped only when the stored review matches its current identity and
            // evidence and says VERIFIED; FAILED and INCONCLUSIVE keep it open.
            if (accepted == null || !accepted.questionIdentity().equals(question.identity())
                || !accepted.evidenceHash().equals(question.evidenceHash())
                || !accepted.result().equals("VERIFIED")) {
                questions.add(question);
            }
        }
        // Most gaps first, then most dependents, then component id; e.g. a question with two gaps
        // outranks one with a single gap and many dependents.
        questions.sort(Comparator
            .comparingInt((Question q) -> q.unverifiedNeeds().size()).reversed()
            .thenComparing(Comparator.comparingInt((Question q) -> q.downstream().size()).reversed())
            .thenComparing(Question::component));
        Map<String, Set<String>> frozenDependents = new LinkedHashMap<>();
        dependencies.forEach((key, value) -> frozenDependents.put(key, Set.copyOf(value)));
        // Sorted component:evidence pairs, joined with a leading separator, so the hash ignores
        // insertion order but changes if any observation changes.
        String topology = Digests.sha256(sourceContext + "|" + all.values().stream()
            .map(subject -> subject.component() + ":" + evidence(subject))
            .sorted()
            .reduce("", (left, right) -> left + "|" + right));
        return new Coverage(questions, all.keySet(), frozenDependents, topology);
    }

    public boolean review(Question question, Review review, IndependentCheck checker)
        throws IOException {
        // Mismatches return false rather than throwing, so a stale question is simply a rejected
        // review.
        if (question == null || review == null || checker == null
            || !question.component().equals(review.component())
            || !question.identity().equals(review.questionIdentity())
            || !question.evidenceHash().equals(review.evidenceHash())) {
            return false;
        }
        Observation subject = observed.get(question.component());
        // The inspector is never stored, so its observation is rebuilt exactly as inspect builds
        // it; the evidence check then fails if the observed ids changed since that inspect.
        if (subject == null && INSPECTOR.equals(question.component())) {
            subject = new Observation(INSPECTOR, Set.of(), Set.of("reflective-coverage"),
                Digests.sha256(sourceContext + "|" + ordered(observed.keySet())));
        }
        if (subject == null || !evidence(subject).equals(question.evidenceHash())
            || !checker.verify(subject, question, review)) {
            return false;
        }
        // Replaces any earlier review; inspect then decides from its result whether the question
        // stays open.
        reviewed.put(question.component(), review);
        return true;
    }

    public String retain(Coverage coverage) throws IOException {
        if (coverage == null) {
            throw new IllegalArgumentException("Missing reflection snapshot");
        }
        // Hashes scope, source, topology and the sorted question identities, so the same coverage
        // state always maps to the same receipt path.
        String id = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + sourceContext + "|"
            + coverage.topologyHash() + "|" + coverage.questions().stream().map(Question::identity)
                .sorted().reduce("", (a, b) -> a + "|" + b));
        StringBuilder text = new StringBuilder("AO_REFLECTIVE_COVERAGE_V1\n")
            .append("scope_pack=").append(scope.pack()).append('\n')
            .append("scope_world=").append(scope.world()).append('\n')
            .append("source=").append(sourceContext).append('\n')
            .append("topology=").append(coverage.topologyHash()).append('\n')
            .append("discovered=").append(coverage.discovered().size()).append('\n')
            .append("unanswered=").append(coverage.questions().size()).append('\n');
        for (Question question : coverage.questions()) {
            text.append("question=").append(question.component()).append('|')
                .append(question.reason()).append('|').append(question.identity())
                .append("|downstream=").append(ordered(question.downstream()))
                .append("|unknown=").append(ordered(question.unverifiedNeeds())).append('\n');
        }
        text.append("authority=NONE_RESEARCH_ONLY\n")
            .append("next=INDEPENDENT_SELF_REVIEW_OR_NEW_ENGINEERING_METHOD\n");
        Path path = Path.of("readable", "maintenance", "self-reflection", id + ".txt");
        // An existing receipt must match exactly; a difference under the same id is reported as
        // drift instead of being overwritten.
        if (store.exists(path)) {
            if (!store.read(path).equals(text.toString())) {
                throw new IOException("Reflective evidence drift");
            }
        } else {
            store.text(path, text.toString());
        }
        return id;
    }
}
