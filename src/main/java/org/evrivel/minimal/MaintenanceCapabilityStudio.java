/*
 * Turns a lesson and its independent witnesses into a compiled program, and writes the results
 * through the store. investigate first loads signed lesson files from the knowledge folder and
 * reuses the first stored expression that reproduces every example and witness. If none does, it
 * runs the learner with those expressions as seeds. It then checks the expression and its compiled
 * JVM image again, and writes the class bytes, a signed lesson note and a readable report.
 * reuseAfterTeachingRetired rebuilds a program from a stored lesson that matches a question hash
 * and fresh witnesses. archiveLesson checks a lesson file's signature, compresses it with its
 * reason into the deleted area, and then removes it.
 */
package org.evrivel.minimal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;

/**
 * Evidence-to-generated-code workflow.  Teaching is source material; local
 * evaluation determines whether a compiled JVM image becomes capability.
 */
public final class MaintenanceCapabilityStudio {
    /**
     * An investigation needs a lesson, at least one independent witness, and non-blank origin and
     * evidence text.
     */
    public record Request(
            MaintenanceCapabilityLearner.Lesson lesson,
            List<MaintenanceCapabilityLearner.Example> independentWitnesses,
            String origin,
            String evidence
    ) {
        public Request {
            if (lesson == null || independentWitnesses == null
                    || independentWitnesses.isEmpty()
                    || origin == null || origin.isBlank()
                    || evidence == null || evidence.isBlank())
                throw new IllegalArgumentException(
                        "Missing investigation or independent witnesses");
            independentWitnesses = List.copyOf(independentWitnesses);
            // Witnesses are compared against programs built for the lesson, so each must have the
            // lesson's input count.
            for (var witness : independentWitnesses)
                if (witness.inputs().length != lesson.inputCount())
                    throw new IllegalArgumentException("Witness arity mismatch");
        }
    }

    public record Result(
            MaintenanceProgram.Executable executable,
            String program, String hash, String decision, String provenance
    ) {}

    /**
     * These paths are relative. They are resolved against store.root() for direct directory scans,
     * and passed as they are to the store's own methods.
     */
    private static final Path KNOWLEDGE = Path.of(
            "generated", "maintenance", "capabilities", "knowledge");
    private static final Path GENERATED = Path.of(
            "generated", "maintenance", "capabilities");
    /**
     * The first line of every lesson file; parseKnowledge rejects any body that does not start
     * with it.
     */
    private static final String HEADER = "AO_CAPABILITY_LESSON_V1\n";

    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;

    public MaintenanceCapabilityStudio(Store store, Scope scope, Consumer<String> logger) {
        this.store = store; this.scope = scope; this.logger = logger;
    }

    public Result investigate(Request request) throws IOException {
        final List<MaintenanceProgram.Expression> past = new ArrayList<>();
        final var folder = store.root().resolve(KNOWLEDGE);
        // A folder reached through a symbolic link is ignored, and so are symbolic-link entries
        // inside it.
        if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(folder)) {
            try (var entries = Files.newDirectoryStream(folder, "*.cap")) {
                for (var entry : entries) {
                    if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
                            || Files.isSymbolicLink(entry)) continue;
                    try {
                        final var body = Files.readString(entry, StandardCharsets.UTF_8);
                        // parseKnowledge returns null when the header or signature line does not
                        // match, so edited or truncated files are dropped.
                        final var parsed = parseKnowledge(body);
                        // A stored expression is kept only if it can run on an all-zero input
                        // array of this lesson's arity without throwing.
                        if (parsed != null && suitable(
                                parsed, request.lesson().inputCount())) past.add(parsed);
                    } catch (IOException | RuntimeException ignored) {
                        // Unreadable or corrupt lessons are skipped.
                    }
                }
            }
        }
        MaintenanceProgram.Expression expression = null;
        String decision = "GENERATED_FROM_TEACHING_AND_EVIDENCE";
        // Takes the first stored expression that reproduces both the examples and the witnesses,
        // in the order the directory stream yields files.
        for (var prior : past) {
            if (matches(prior, request)) {
                expression = prior;
                decision = "REUSED_PRIOR_PROGRAM_REVALIDATED";
                break;
            }
        }
        if (expression == null) {
            // The stored expressions are passed as seeds to the learner. If nothing is found, the
            // learner's IllegalArgumentException reaches the caller.
            expression = MaintenanceCapabilityLearner.learn(
                    request.lesson(), past, request.independentWitnesses()).expression();
        }
        // Checks the learned expression again on all examples and witnesses before compiling,
        // since the learner only compared against the combined selection.
        if (!matches(expression, request))
            throw new IllegalStateException("Synthesized program failed independent witnesses");
        final var image = MaintenanceProgram.compile(
                expression, "ao-capability:" + request.lesson().question()
                        + ":" + scope.pack());
        final var executed = MaintenanceProgram.define(image);
        // The compiled code is checked separately from the expression, and any disagreement stops
        // the call with IllegalStateException.
        check(executed, request);
        final String provenance = decision.startsWith("REUSED")
                ? "AO_DERIVED_REVALIDATED"
                : "AO_DERIVED_FROM_" + request.origin();
        // The question is stored only as a hash, and reuse matches it by that hash. The expression
        // text is what parseKnowledge later rebuilds.
        final String payload = HEADER
                + "question_sha256=" + Digests.sha256(request.lesson().question()) + "\n"
                + "expression=" + expression.description() + "\n"
                + "image_sha256=" + image.hash() + "\n"
                + "provenance=" + provenance + "\n"
                + "pack_origin=" + scope.pack() + "\n"
                + "world_origin=" + scope.world() + "\n"
                + "transfer=EXAMPLES_ONLY_FRESH_CONTRACT_AND_AUTHORITY_REQUIRED\n"
                + "status=AO_LOCAL_PROGRAM_VERIFIED_NOT_EXTERNAL_OPTIMIZATION\n";
        final var knowledgeHash = Digests.sha256(payload);
        // The lesson file name is the first 24 characters of the payload hash, the same form
        // archiveLesson expects. Identical payloads therefore map to one file.
        final var note = KNOWLEDGE.resolve(knowledgeHash.substring(0, 24) + ".cap");
        final var generated = GENERATED.resolve(image.hash().substring(0, 24) + ".class");
        // The class file is written only when it is missing or its bytes differ from the new
        // image.
        if (!store.exists(generated)
                || !Arrays.equals(store.readBytes(generated), image.bytes()))
            store.write(generated, image.bytes());
        if (!store.exists(note))
            store.text(note, payload + "signature=" + knowledgeHash + "\n");
        // Lists every observed and independent example in order. Only the hash of this text goes
        // into the report.
        final var witnesses = new StringBuilder();
        for (var example : request.lesson().examples())
            witnesses.append("observed:").append(Arrays.toString(example.inputs()))
                    .append('=').append(example.output()).append(';');
        for (var example : request.independentWitnesses())
            witnesses.append("independent:").append(Arrays.toString(example.inputs()))
                    .append('=').append(example.output()).append(';');
        // Text supplied by the caller goes through safeLine, so it cannot add extra key=value
        // lines to the report.
        final var report =
                "AO_CAPABILITY_INVESTIGATION_V1\n"
                        + "question=" + safeLine(request.lesson().question()) + "\n"
                        + "observation=" + safeLine(request.evidence()) + "\n"
                        + "decision=" + decision + "\n"
                        + "origin=" + safeLine(request.origin()) + "\n"
                        + "pack=" + scope.pack() + "\n"
                        + "world=" + scope.world() + "\n"
                        + "program=" + expression.description() + "\n"
                        + "image_sha256=" + image.hash() + "\n"
                        + "independent_witnesses=" + request.independentWitnesses().size() + "\n"
                        + "witness_sha256=" + Digests.sha256(witnesses.toString()) + "\n"
                        + "status=AO_LOCAL_VERIFIED_NO_FPS_OR_EXTERNAL_EXECUTION_PROOF\n"
                        + "next_step=derive_new_goals_and_physical_install_contracts_from_evidence\n";
        // The report name comes from the report text, which has no timestamp, so repeating the
        // same investigation writes no second report.
        final var reportPath = Path.of("readable", "maintenance", "capabilities",
                Digests.sha256(report).substring(0, 24) + ".txt");
        if (!store.exists(reportPath))
            store.text(reportPath, "when=" + Instant.now() + "\n" + report);
        logger.accept("AO_MINIMAL phase=CAPABILITY_"
                + (decision.startsWith("REUSED") ? "REUSED" : "SYNTHESIZED")
                + " image=" + image.hash().substring(0, 12) + " status=AO_LOCAL_WITNESSED");
        return new Result(executed, expression.description(), image.hash(), decision, provenance);
    }

    /**
     * Rebuilds a program from a stored lesson for the same question, accepted
     * only if both the expression and its compiled image reproduce every
     * current witness.  Returns null when no stored lesson qualifies.
     */
    public Result reuseAfterTeachingRetired(
            String question, List<MaintenanceCapabilityLearner.Example> currentWitnesses
    ) throws IOException {
        // All witnesses used here are fresh ones from the caller; none of the old teaching
        // examples are used.
        if (question == null || question.isBlank()
                || currentWitnesses == null || currentWitnesses.isEmpty())
            throw new IllegalArgumentException("Fresh observational contract required");
        final var folder = store.root().resolve(KNOWLEDGE);
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(folder)) return null;
        try (var entries = Files.newDirectoryStream(folder, "*.cap")) {
            for (var file : entries) {
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || Files.isSymbolicLink(file)) continue;
                try {
                    final var data = Files.readString(file, StandardCharsets.UTF_8);
                    // Lessons for other questions are skipped by comparing the stored question
                    // hash with the hash of this question.
                    if (!Digests.sha256(question).equals(field(data, "question_sha256")))
                        continue;
                    final var expression = parseKnowledge(data);
                    if (expression == null) continue;
                    boolean correct = true;
                    // Every witness is evaluated, even after one fails. A StackOverflowError from
                    // a very deep expression counts as a failure.
                    for (var witness : currentWitnesses) {
                        try { if (expression.evaluate(witness.inputs()) != witness.output())
                                correct = false; }
                        catch (RuntimeException | StackOverflowError fail) { correct = false; }
                    }
                    if (!correct) continue;
                    final var image = MaintenanceProgram.compile(expression,
                            "ao-capability:" + question + ":" + scope.pack());
                    final var executable = MaintenanceProgram.define(image);
                    // This IllegalStateException is caught by the handler around this lesson, so a
                    // mismatching image just moves the search to the next file.
                    for (var witness : currentWitnesses)
                        if (executable.evaluate(witness.inputs()) != witness.output())
                            throw new IllegalStateException("Historical JVM program failed new observations");
                    // The random name means every successful reuse writes a new record.
                    store.text(Path.of("readable", "maintenance", "capabilities",
                            "reused-without-teaching-" + UUID.randomUUID() + ".txt"),
                            "status=AO_LOCAL_REVALIDATED_AFTER_TEACHING_RETIREMENT\n"
                                    + "question=" + safeLine(question) + "\n"
                                    + "image_sha256=" + image.hash() + "\n"
                                    + "witnesses=" + currentWitnesses.size() + "\n"
                                    + "no_external_permission_inherited=true\n");
                    logger.accept("AO_MINIMAL phase=CAPABILITY_REUSED_AFTER_TEACHING_RETIREMENT"
                            + " status=AO_LOCAL_ONLY");
                    return new Result(executable, expression.description(), image.hash(),
                            "REUSED_AFTER_TEACHING_RETIREMENT", "AO_DERIVED_REVALIDATED");
                } catch (IOException | RuntimeException ignored) { }
            }
        }
        return null;
    }

    /**
     * Puts a value on one line by turning carriage returns and line feeds into spaces.
     */
    private static String safeLine(String input) {
        return input.replace('\r', ' ').replace('\n', ' ');
    }

    private static MaintenanceProgram.Expression parseKnowledge(String body) {
        if (!body.startsWith(HEADER)) return null;
        // Uses the last occurrence, so a "signature=" appearing earlier in the text does not move
        // the split point. A position before the end of the header, including -1 when the text is
        // absent, is rejected.
        final int at = body.lastIndexOf("signature=");
        if (at < HEADER.length()
                || !body.substring(at)
                .equals("signature=" + Digests.sha256(body.substring(0, at)) + "\n"))
            return null;
        var expression = field(body, "expression");
        if (expression == null) return null;
        // An expression that fails to parse counts as a missing lesson instead of an error.
        try { return MaintenanceProgram.Expression.parse(expression); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    /**
     * Returns the text after "name=" on the first line that starts with it, or null if there is no
     * such line.
     */
    private static String field(String body, String name) {
        for (var line : body.split("\\n"))
            if (line.startsWith(name + "="))
                return line.substring(name.length() + 1);
        return null;
    }

    /**
     * Runs the expression on an array of arity zeros. Any runtime exception or stack overflow
     * makes it unsuitable.
     */
    private static boolean suitable(
            MaintenanceProgram.Expression expression, int arity
    ) {
        try {
            expression.evaluate(new long[arity]);
            return true;
        } catch (RuntimeException | StackOverflowError invalid) {
            return false;
        }
    }

    /**
     * Checks the teaching examples and then the independent witnesses, stopping at the first
     * mismatch. Any failure during evaluation gives false.
     */
    private static boolean matches(
            MaintenanceProgram.Expression expression, Request request
    ) {
        try {
            for (var example : request.lesson().examples())
                if (expression.evaluate(example.inputs()) != example.output()) return false;
            for (var witness : request.independentWitnesses())
                if (expression.evaluate(witness.inputs()) != witness.output()) return false;
            return true;
        } catch (RuntimeException | StackOverflowError fail) {
            return false;
        }
    }

    /**
     * The compiled counterpart of matches. It throws instead of returning false, and names which
     * set of examples disagreed.
     */
    private static void check(
            MaintenanceProgram.Executable executable, Request request
    ) {
        for (var example : request.lesson().examples())
            if (executable.evaluate(example.inputs()) != example.output())
                throw new IllegalStateException("Generated JVM disagrees with teaching examples");
        for (var witness : request.independentWitnesses())
            if (executable.evaluate(witness.inputs()) != witness.output())
                throw new IllegalStateException("Generated JVM disagrees with independent witnesses");
    }

    public void archiveLesson(
            String shortHash, String reason, String evidence
    ) throws IOException {
        // Only lowercase hex is allowed, so the name cannot hold path separators and always points
        // to a file directly inside the knowledge folder.
        if (shortHash == null || !shortHash.matches("[0-9a-f]{24}")
                || reason == null || reason.isBlank()
                || evidence == null || evidence.isBlank())
            throw new IllegalArgumentException("Evidence-backed retirement required");
        final var target = KNOWLEDGE.resolve(shortHash + ".cap");
        if (!store.exists(target))
            throw new IOException("Unknown lesson");
        final var original = store.read(target);
        // A lesson whose signature no longer matches is refused, and nothing is archived or
        // deleted.
        if (parseKnowledge(original) == null)
            throw new IOException("Invalid lesson checksum");
        final var history =
                "AO_CAPABILITY_ARCHIVED_V1\nreason=" + safeLine(reason) + "\n"
                        + "evidence=" + safeLine(evidence) + "\n"
                        + "when=" + Instant.now() + "\n" + original;
        final var bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the deflate data before toByteArray
        // reads it.
        try (var compressed = new DeflaterOutputStream(bytes)) {
            compressed.write(history.getBytes(StandardCharsets.UTF_8));
        }
        // The random suffix keeps repeated archives of the same lesson from overwriting each
        // other.
        store.write(Path.of("deleted", "maintenance", "teaching",
                        shortHash + "-" + UUID.randomUUID() + ".deflate"),
                bytes.toByteArray());
        // The lesson is deleted only after the compressed copy has been written, so if the write
        // fails the lesson stays in place.
        Files.delete(store.root().resolve(target));
    }
}
