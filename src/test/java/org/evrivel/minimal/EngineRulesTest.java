/*
 * Unit tests for the engine's building blocks, each driven directly against a fresh temporary
 * directory and one shared scope fixture. They check identifier validation, the fixed pairs the
 * automatic policy admits, operation results, scope digests, path containment in the store, grants
 * bound to scope and image, generated unit images, integer synthesis, repair reports and retained
 * vector trace proofs. Tests do not depend on one another, because JUnit creates a new instance
 * and temporary directory for every test method.
 */
package org.evrivel.minimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the engine's jobs rest on: candidates and their policy, operations, scope, store, trust and generated units. */
class EngineRulesTest {
    /**
     * Injected fresh for each test, so files written by one test never reach another.
     */
    @TempDir Path root;
    /**
     * Baseline scope that the trust, repair and vector tests compare against a second world,
     * "/worlds/b", built from the same mod list and loader.
     */
    private final Scope scope = Scope.of(List.of("forge@47.2.0"), "/worlds/a", "forge:1.20.1");

    @Test void candidateIdsAndOperationsAreValidated() {
        // An id may not begin with a hyphen, may not contain upper case and may be at most 64
        // characters. The operation name itself is validated, so a hyphenated one fails.
        assertThrows(IllegalArgumentException.class, () -> new Candidate("-tool", Candidate.Kind.TOOL, "collect_tick_sample", ""));
        assertThrows(IllegalArgumentException.class, () -> new Candidate("Tool", Candidate.Kind.TOOL, "collect_tick_sample", ""));
        assertThrows(IllegalArgumentException.class, () -> new Candidate("t".repeat(65), Candidate.Kind.TOOL, "collect_tick_sample", ""));
        assertThrows(IllegalArgumentException.class, () -> new Candidate("tool", Candidate.Kind.TOOL, "collect-tick", ""));
        // A null mod requirement is stored as the empty string, and exactly 64 characters is still
        // accepted.
        assertEquals("", new Candidate("t".repeat(64), Candidate.Kind.TOOL, "collect_tick_sample", null).modRequirement());
    }

    @Test void automaticPolicyAdmitsOnlyItsFixedPairs() {
        // Every built-in initial plan passes, while each of the following changes only the kind,
        // id or operation of a permitted pair and is refused.
        assertTrue(Candidate.initialPlans().stream().allMatch(AutomaticPolicy::safe));
        assertFalse(AutomaticPolicy.safe(new Candidate("tool-tick", Candidate.Kind.STRATEGY, "collect_tick_sample", "")));
        assertFalse(AutomaticPolicy.safe(new Candidate("other-log2", Candidate.Kind.OPTIMIZATION, "optimize_integer_logarithms", "")));
        assertFalse(AutomaticPolicy.safe(new Candidate("specialist", Candidate.Kind.SPECIALIST, "read_mod_presence", "")));
        assertFalse(AutomaticPolicy.safe(new Candidate("tool", Candidate.Kind.TOOL, "unknown_operation", "")));
    }

    @Test void operationsComputeFromTheLiveContext() {
        // A second context value of 75,900,000 gives 75, so the fraction is dropped. A value of
        // 5,000,000,000 is reported as 999, the upper limit.
        assertEquals(75, Operations.perform("collect_tick_sample", "", new UnitContext(1, 75_900_000L, Set.of())));
        assertEquals(999, Operations.perform("collect_tick_sample", "", new UnitContext(1, 5_000_000_000L, Set.of())));
        // The policy switch is inclusive at 50,000,000: exactly that value gives 1 and one more
        // gives 2.
        assertEquals(1, Operations.perform("choose_sample_policy", "", new UnitContext(1, 50_000_000L, Set.of())));
        assertEquals(2, Operations.perform("choose_sample_policy", "", new UnitContext(1, 50_000_001L, Set.of())));
        // The mod requirement argument is looked up in the context's mod set, giving 1 when
        // present and 0 when absent.
        assertEquals(1, Operations.perform("read_mod_presence", "jei", new UnitContext(1, 0, Set.of("jei"))));
        assertEquals(0, Operations.perform("read_mod_presence", "jei", new UnitContext(1, 0, Set.of("forge"))));
        assertEquals(1, Operations.perform("optimize_integer_logarithms", "", new UnitContext(1, 0, Set.of(), true)));
        // The expected value is derived from the first context value 7 by xor with itself shifted
        // right 17 bits and then Long.hashCode.
        assertEquals(Long.hashCode(7L ^ (7L >>> 17)), Operations.perform("cache_ao_derived_state", "", new UnitContext(7, 0, Set.of())));
        // Unknown operation names and a null context both fail with IllegalArgumentException
        // rather than returning a default.
        assertThrows(IllegalArgumentException.class, () -> Operations.perform("delete_world", "", new UnitContext(1, 0, Set.of())));
        assertThrows(IllegalArgumentException.class, () -> Operations.perform("collect_tick_sample", "", null));
    }

    @Test void scopeIsExactHexAndIndependentOfModOrder() {
        // The constructor accepts only exact lowercase hex digests, so a short string fails and so
        // does an uppercased copy of a valid world digest.
        assertThrows(IllegalArgumentException.class, () -> new Scope("ABC", scope.world()));
        assertThrows(IllegalArgumentException.class, () -> new Scope(scope.pack(), scope.world().toUpperCase()));
        // The mod list is order-independent, so two orderings yield equal scopes, while a version
        // change alters the pack digest and a different world path alters the world digest.
        assertEquals(Scope.of(List.of("b@1", "a@2"), "/w", "forge:1.20.1"), Scope.of(List.of("a@2", "b@1"), "/w", "forge:1.20.1"));
        assertNotEquals(Scope.of(List.of("a@2"), "/w", "forge:1.20.1").pack(), Scope.of(List.of("a@3"), "/w", "forge:1.20.1").pack());
        assertNotEquals(scope.world(), Scope.of(List.of("forge@47.2.0"), "/worlds/b", "forge:1.20.1").world());
        // Digests.sha256 is checked against the standard SHA-256 test vector for "hello".
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", Digests.sha256("hello"));
    }

    @Test void storeRefusesPathsThatEscapeItsRootOrPassThroughLinks() throws IOException {
        Store store = new Store(root.resolve("ao"));
        store.text(Path.of("a", "b.txt"), "kept");
        assertEquals("kept", store.read(Path.of("a", "b.txt")));
        // Relative climbs out of the root and absolute paths are rejected, even when a later
        // segment steps back into the root.
        assertThrows(IOException.class, () -> store.text(Path.of("..", "outside.txt"), "x"));
        assertThrows(IOException.class, () -> store.text(root.resolve("abs.txt").toAbsolutePath(), "x"));
        assertThrows(IOException.class, () -> store.read(Path.of("..", "ao", "..", "outside.txt")));
        Files.createDirectories(root.resolve("elsewhere"));
        Files.writeString(root.resolve("elsewhere/secret.txt"), "secret");
        // exists reports false for an escaping path instead of throwing.
        assertFalse(store.exists(Path.of("..", "elsewhere", "secret.txt")));
        Files.createSymbolicLink(root.resolve("ao/link"), root.resolve("elsewhere"));
        // A symbolic link inside the root is refused for writes, reads and existence checks, even
        // though its target is a real directory.
        assertThrows(IOException.class, () -> store.text(Path.of("link", "new.txt"), "x"));
        assertThrows(IOException.class, () -> store.read(Path.of("link", "secret.txt")));
        assertFalse(store.exists(Path.of("link", "secret.txt")));
        // The refused write left no file behind at the link's target.
        assertFalse(Files.exists(root.resolve("elsewhere/new.txt")));
        Files.createSymbolicLink(root.resolve("linked-root"), root.resolve("elsewhere"));
        // A root that is itself a symbolic link is rejected at construction.
        assertThrows(IOException.class, () -> new Store(root.resolve("linked-root")));
    }

    @Test void trustIsBoundToScopeAndGeneratedImage() throws IOException {
        Store store = new Store(root);
        Trust trust = new Trust(store);
        Candidate tool = new Candidate("tool-tick", Candidate.Kind.TOOL, "collect_tick_sample", "");
        Scope otherWorld = Scope.of(List.of("forge@47.2.0"), "/worlds/b", "forge:1.20.1");
        assertFalse(trust.authorized(scope, tool));
        trust.grant(scope, tool);
        assertTrue(trust.authorized(scope, tool));
        assertFalse(trust.authorized(otherWorld, tool));
        // A grant covers only the exact scope and candidate, so the same id with another operation
        // is not authorized.
        assertFalse(trust.authorized(scope, new Candidate("tool-tick", Candidate.Kind.TOOL, "choose_sample_policy", "")));
        // Grant files live under trusted/pack/world/id.grant, and their text contains the world
        // digest.
        Path grant = Path.of("trusted", scope.pack(), scope.world(), "tool-tick.grant");
        // Rewriting the stored world digest in the file is enough to void the grant, so
        // authorization checks the content and not only the file's presence.
        store.text(grant, store.read(grant).replace(scope.world(), otherWorld.world()));
        assertFalse(trust.authorized(scope, tool));
        // Revoking a freshly renewed grant removes authorization again.
        trust.grant(scope, tool);
        trust.revoke(scope, tool);
        assertFalse(trust.authorized(scope, tool));
    }

    @Test void unitFactoryBuildsStableImagesThatRunTheirOperation() {
        Candidate specialist = new Candidate("specialist-jei", Candidate.Kind.SPECIALIST, "read_mod_presence", "jei");
        UnitFactory.Image image = UnitFactory.build(specialist);
        // Building the same candidate twice gives the same hash, so images are deterministic.
        assertEquals(image.hash(), UnitFactory.build(specialist).hash());
        // The binary name embeds the candidate id with hyphens turned into underscores, followed
        // by a suffix.
        assertTrue(image.binaryName().startsWith("org.evrivel.minimal.generated.Unit_specialist_jei_"));
        ExecutableUnit unit = UnitFactory.define(image);
        assertEquals(1, unit.execute(new UnitContext(1, 0, Set.of("jei"))));
        assertEquals(0, unit.execute(new UnitContext(1, 0, Set.of("forge"))));
        // A strategy unit with a context value of 0 falls at or under the 50,000,000 threshold and
        // so returns 1.
        assertEquals(1, UnitFactory.define(UnitFactory.build(new Candidate("strategy-sample", Candidate.Kind.STRATEGY, "choose_sample_policy", ""))).execute(new UnitContext(1, 0, Set.of())));
        // The same bytes and hash under a different class name are refused at definition.
        UnitFactory.Image renamed = new UnitFactory.Image("org.evrivel.minimal.generated.Other", image.bytes(), image.hash());
        assertThrows(IllegalArgumentException.class, () -> UnitFactory.define(renamed));
    }

    /** 1 - a*b needs a seed on the left of a subtraction whose right side is grown one round later. */
    @Test void synthesisTriesOrderSensitiveOperatorsBothWays() {
        List<MaintenanceProgram.Operator> ops = List.of(MaintenanceProgram.Operator.WRAP_SUBTRACT, MaintenanceProgram.Operator.WRAP_MULTIPLY);
        List<MaintenanceJvmEquivalenceLab.Witness> training = List.of(new MaintenanceJvmEquivalenceLab.Witness(2, 3), new MaintenanceJvmEquivalenceLab.Witness(5, -1), new MaintenanceJvmEquivalenceLab.Witness(0, 7), new MaintenanceJvmEquivalenceLab.Witness(-4, -4));
        List<MaintenanceJvmEquivalenceLab.Witness> holdout = List.of(new MaintenanceJvmEquivalenceLab.Witness(3, 3), new MaintenanceJvmEquivalenceLab.Witness(6, 2));
        // The training targets are 1 - a*b: (2,3) gives -5, (5,-1) gives 6, (0,7) gives 1 and
        // (-4,-4) gives -15. The holdout (3,3) gives -8 and (6,2) gives -11, with a depth limit of
        // 2.
        MaintenanceProgram.Expression learned = MaintenanceIntegerSynthesis.learn(training, List.of(-5L, 6L, 1L, -15L), holdout, List.of(-8L, -11L), ops, 2);
        assertEquals(-11L, learned.evaluate(new long[] {6, 2}));
        // Rebuilds the same witnesses as examples so the capability learner must reach the same
        // formula, checked on (3,3) giving -8.
        List<MaintenanceCapabilityLearner.Example> examples = training.stream().map(w -> new MaintenanceCapabilityLearner.Example(new long[] {w.first(), w.second()}, 1 - w.first() * w.second())).toList();
        MaintenanceCapabilityLearner.Lesson lesson = new MaintenanceCapabilityLearner.Lesson("one minus product", 2, List.of(0, 1), List.of(0L, 1L), examples, 2, ops);
        assertEquals(-8L, MaintenanceCapabilityLearner.learn(lesson).expression().evaluate(new long[] {3, 3}));
    }

    @Test void stateRouteRepairReportsAreKeptPerWitnessSet() throws IOException {
        MaintenanceStateRouteSelfRepair repair = new MaintenanceStateRouteSelfRepair(new Store(root), scope, line -> {});
        MaintenanceStateLiveTransaction.Receipt failure = new MaintenanceStateLiveTransaction.Receipt("SHADOW_EXECUTION_FAILED_NO_COMMIT", 0, 0, 1, 0, 0, "c".repeat(64));
        MaintenanceStateSnapshotFoundry.Sample sample = new MaintenanceStateSnapshotFoundry.Sample(0, 1, 4);
        // Investigating the same bytes, method and witness set twice returns an equal resolution,
        // so results are kept and reused per witness set.
        MaintenanceStateRouteSelfRepair.Resolution one = repair.investigate(new byte[] {1, 2}, "advance", "(JJ)J", List.of(sample), null, failure);
        assertEquals(one, repair.investigate(new byte[] {1, 2}, "advance", "(JJ)J", List.of(sample), null, failure));
        // Adding a second sample gives a new report with two witnesses and a different report id.
        MaintenanceStateRouteSelfRepair.Resolution two = repair.investigate(new byte[] {1, 2}, "advance", "(JJ)J", List.of(sample, new MaintenanceStateSnapshotFoundry.Sample(-51, 39, 7)), null, failure);
        assertEquals(2, two.witnesses());
        assertNotEquals(one.reportId(), two.reportId());
    }

    /** Two isolated state fields and one identity pair (+ 0) for the vector rewrite and its trace proof. */
    public static final class VectorSource {
        /**
         * Static, so each call to advance accumulates into state shared across calls.
         */
        public static int first, second;
        public static int advance(int a, int b) { first = first + a + 0; second = second + b; return first + second; }
    }

    @Test void vectorTraceProofIsRetainedForEachScope() throws IOException {
        byte[] original;
        // Loads this nested class's own compiled bytes from the classpath; the nested binary name
        // uses "$".
        try (var in = VectorSource.class.getResourceAsStream("EngineRulesTest$VectorSource.class")) { original = in.readAllBytes(); }
        MaintenanceStateVectorRewriteWorkbench.Proposal proposal = MaintenanceStateVectorRewriteWorkbench.explore(original, "advance", "(II)I", List.of(new MaintenanceStateVectorFoundry.Sample(List.of(2L, 3L), 4, 5)));
        MaintenanceVectorTraceProof.Proof proof = MaintenanceVectorTraceProof.verify(original, proposal.candidate(), "advance", "(II)I");
        Store store = new Store(root);
        Scope otherWorld = Scope.of(List.of("forge@47.2.0"), "/worlds/b", "forge:1.20.1");
        // The same proof is retained under two scopes, and each scope reopens on its own with a
        // status that grants no authority.
        MaintenanceVectorTraceProof.retain(store, scope, proof);
        MaintenanceVectorTraceProof.retain(store, otherWorld, proof);
        assertEquals("VECTOR_TRACE_REOPENED_EXACT_SCOPE_NO_AUTHORITY", MaintenanceVectorTraceProof.reopen(store, scope, original, proposal.candidate(), "advance", "(II)I"));
        assertEquals("VECTOR_TRACE_REOPENED_EXACT_SCOPE_NO_AUTHORITY", MaintenanceVectorTraceProof.reopen(store, otherWorld, original, proposal.candidate(), "advance", "(II)I"));
    }
}
