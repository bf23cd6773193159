/*
 * Keeps lessons as key=value text files under generated/maintenance/teaching. bootstrapOnce seeds
 * one built-in lesson behind a marker. addDerived serializes a capability request into the same
 * format and confirms parse can read it back, and lessons rebuilds requests from every readable
 * .lesson file. archiveTeaching compresses a lesson into the deleted area, writes a marker keyed
 * by the hash of its text and removes it, after which addDerived refuses identical content.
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
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

public final class MaintenanceTeachingBook {
    /**
     * These are store-relative paths; lessons and archiveTeaching resolve them against
     * store.root() for direct file access.
     */
    private static final Path ROOT =
        Path.of("generated", "maintenance", "teaching");
    /**
     * Once this marker exists bootstrapOnce does nothing, so a retired built-in lesson is never
     * written again.
     */
    private static final Path MARKER =
        ROOT.resolve("bootstrap-completed.marker");
    private final Store store;

    public MaintenanceTeachingBook(Store store) {
        this.store = store;
    }

    public void bootstrapOnce() throws IOException {
        if (store.exists(MARKER)) return;
        var example = ROOT.resolve("verification-gap.lesson");
        // If the lesson exists without the marker, only the marker is written.
        if (!store.exists(example)) {
            var body = new StringBuilder("AO_TEACHING_EXAMPLES_V1\n");
            body.append("origin=developer_taught\n");
            body.append("question=")
                .append("Measure outstanding external-optimization efficacy evidence")
                .append('\n');
            body.append("input_count=2\nusable_inputs=0,1\nconstants=0\ndepth=1\n");
            // This writes 25 examples, with installed and proven each ranging from 0 to 4 and
            // output max(0, installed - proven); for example, 3,1 gives 2 and 1,3 gives 0. The two
            // witnesses lie outside this grid and follow the same rule: 7 - 3 = 4, and 2 - 8 is
            // clamped to 0.
            for (long installed = 0; installed <= 4; installed++) {
                for (long proven = 0; proven <= 4; proven++) {
                    body.append("example=").append(installed)
                        .append(',').append(proven).append(':')
                        .append(Math.max(0, installed - proven)).append('\n');
                }
            }
            body.append("witness=7,3:4\n")
                .append("witness=2,8:0\n");
            body.append("meaning=an_unverified_claim_is_not_a_failed_optimization\n");
            store.text(example, body.toString());
        }
        store.text(MARKER, "AO_TEACHING_BOOTSTRAPPED_ONCE\nwhen="
            + Instant.now() + "\nrule=not_recreated_after_retirement\n");
    }

    /**
     * Returns the lesson file name, or "RETIRED" for archived content. Identical content is
     * written only once because its name comes from its hash.
     */
    public String addDerived(
        MaintenanceCapabilityStudio.Request request,
        String source
    ) throws IOException {
        if (request == null || !"ao_derived".equals(request.origin())
            || source == null || source.isBlank()) {
            throw new IllegalArgumentException("An AO-derived evidence source is required");
        }
        var lesson = request.lesson();
        var body = new StringBuilder("AO_TEACHING_EXAMPLES_V1\n")
            .append("origin=ao_derived\n")
            .append("question=").append(line(lesson.question())).append('\n')
            .append("input_count=").append(lesson.inputCount()).append('\n')
            .append("usable_inputs=");
        // Lists are written comma-joined. An empty usable-input or constant list becomes an empty
        // value, and parse rejects that with a NumberFormatException at the round-trip check.
        for (int i = 0; i < lesson.usableInputs().size(); i++) {
            if (i > 0) body.append(',');
            body.append(lesson.usableInputs().get(i));
        }
        body.append("\nconstants=");
        for (int i = 0; i < lesson.constants().size(); i++) {
            if (i > 0) body.append(',');
            body.append(lesson.constants().get(i));
        }
        body.append("\ndepth=").append(lesson.expressionDepth()).append("\noperators=");
        for (int i = 0; i < lesson.operators().size(); i++) {
            if (i > 0) body.append(',');
            body.append(lesson.operators().get(i));
        }
        body.append("\n");
        for (var example : lesson.examples()) {
            body.append("example=").append(sampleLine(example)).append('\n');
        }
        for (var witness : request.independentWitnesses()) {
            body.append("witness=").append(sampleLine(witness)).append('\n');
        }
        // Free text goes through line so an embedded line break cannot start an extra key line.
        body.append("meaning=").append(line(request.evidence())).append('\n');
        body.append("source=").append(line(source)).append('\n');
        String contents = body.toString();
        // The text is round-tripped before writing, so only content that lessons can rebuild
        // reaches the store. parse may also throw rather than return null.
        if (parse(contents) == null) {
            throw new IllegalArgumentException("Derived lesson cannot be rehydrated");
        }
        // The full digest keys the retirement marker, matching the one archiveTeaching derives
        // from the stored text. The file name uses only its first 24 characters.
        String digest = Digests.sha256(contents);
        var relative = ROOT.resolve("derived-" + digest.substring(0, 24) + ".lesson");
        if (store.exists(ROOT.resolve("retired/" + digest + ".marker")))
            return "RETIRED";
        if (!store.exists(relative)) store.text(relative, contents);
        return relative.getFileName().toString();
    }

    private static String line(String value) {
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Formats inputs [3, 1] with output 2 as "3,1:2", the form sample reads back.
     */
    private static String sampleLine(
        MaintenanceCapabilityLearner.Example e
    ) {
        StringBuilder text = new StringBuilder();
        long[] inputs = e.inputs();
        for (int i = 0; i < inputs.length; i++) {
            if (i > 0) text.append(',');
            text.append(inputs[i]);
        }
        return text.append(':').append(e.output()).toString();
    }

    /**
     * A missing or symlinked folder yields an empty list. The glob matches only .lesson entries
     * directly in the folder.
     */
    public List<MaintenanceCapabilityStudio.Request> lessons()
        throws IOException {
        var folder = store.root().resolve(ROOT);
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)
            || Files.isSymbolicLink(folder)) return List.of();
        var result = new ArrayList<MaintenanceCapabilityStudio.Request>();
        try (var entries =
                 Files.newDirectoryStream(folder, "*.lesson")) {
            for (Path entry : entries) {
                // Unreadable or unparseable files are dropped silently, so one bad lesson never
                // hides the rest. Errors opening the folder still propagate.
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(entry)) continue;
                try {
                    var parsed = parse(Files.readString(
                        entry, StandardCharsets.UTF_8));
                    if (parsed != null) result.add(parsed);
                } catch (RuntimeException | IOException ignored) {
                }
            }
        }
        return List.copyOf(result);
    }

    public void archiveTeaching(
        String name,
        String reason,
        String evidence
    ) throws IOException {
        // The name allows 1 to 80 letters, digits, '_' or '-' before ".lesson". With no separators
        // allowed, the path stays inside the teaching folder.
        if (name == null || !name.matches("[a-zA-Z0-9_-]{1,80}\\.lesson")
            || reason == null || reason.isBlank()
            || evidence == null || evidence.isBlank()) {
            throw new IllegalArgumentException(
                "Teaching retirement needs an evidence-backed reason");
        }
        var path = ROOT.resolve(name);
        if (!store.exists(path)) {
            throw new IOException("Unknown teaching");
        }
        String original = store.read(path);
        var history = "AO_TEACHING_RETIRED_V1\nwhen="
            + Instant.now() + "\nreason="
            + reason.replace('\n', ' ') + "\nevidence="
            + evidence.replace('\n', ' ') + "\n" + original;
        var bytes = new ByteArrayOutputStream();
        try (var zip = new DeflaterOutputStream(bytes)) {
            zip.write(history.getBytes(StandardCharsets.UTF_8));
        }
        // A random UUID keeps repeated retirements of the same name from overwriting each other.
        store.write(Path.of("deleted", "maintenance", "teaching",
            name + "-" + UUID.randomUUID() + ".deflate"), bytes.toByteArray());
        // The marker holds only a hash of the evidence. It is keyed by the digest of the lesson
        // text so addDerived can refuse identical content.
        store.text(ROOT.resolve("retired/" + Digests.sha256(original)
            + ".marker"), "AO_TEACHING_RETIRED_MARKER_V1\nreason="
            + line(reason) + "\nevidence_sha256="
            + Digests.sha256(evidence) + "\n");
        // Deletion comes last, so a failure before this point leaves the lesson in place beside
        // its archive and marker.
        Files.delete(store.root().resolve(path));
    }

    /**
     * Returns null for text over 65,536 characters, a missing header or an unknown origin. It
     * throws for malformed numbers, samples or operator names instead. Unknown keys such as source
     * are ignored, repeated keys keep their last value, and example and witness lines accumulate.
     */
    private static MaintenanceCapabilityStudio.Request parse(String source) {
        if (source == null || source.length() > 65536
            || !source.startsWith("AO_TEACHING_EXAMPLES_V1\n")) return null;
        String origin = null;
        String question = null;
        String meaning = "teaching evidence";
        String inputs = "";
        String constants = "";
        String count = "";
        String depth = "";
        String operators = "";
        var examples =
            new ArrayList<MaintenanceCapabilityLearner.Example>();
        var witnesses =
            new ArrayList<MaintenanceCapabilityLearner.Example>();
        for (String line : source.split("\\n")) {
            if (line.startsWith("origin=")) origin = line.substring(7);
            else if (line.startsWith("question="))
                question = line.substring(9);
            else if (line.startsWith("input_count="))
                count = line.substring(12);
            else if (line.startsWith("usable_inputs="))
                inputs = line.substring(14);
            else if (line.startsWith("constants="))
                constants = line.substring(10);
            else if (line.startsWith("depth="))
                depth = line.substring(6);
            else if (line.startsWith("operators="))
                operators = line.substring(10);
            else if (line.startsWith("meaning="))
                meaning = line.substring(8);
            else if (line.startsWith("example="))
                examples.add(sample(line.substring(8)));
            else if (line.startsWith("witness="))
                witnesses.add(sample(line.substring(8)));
        }
        if (!"developer_taught".equals(origin)
            && !"ao_derived".equals(origin)) return null;
        var usable = new ArrayList<Integer>();
        for (String v : inputs.split(",")) {
            usable.add(Integer.parseInt(v));
        }
        var fixed = new ArrayList<Long>();
        for (String v : constants.split(",")) {
            fixed.add(Long.parseLong(v));
        }
        MaintenanceCapabilityLearner.Lesson lesson;
        // A blank operators value selects the six-argument Lesson constructor, as for the built-in
        // lesson, which has no operators line.
        if (operators.isBlank()) {
            lesson = new MaintenanceCapabilityLearner.Lesson(
                question,
                Integer.parseInt(count),
                usable,
                fixed,
                examples,
                Integer.parseInt(depth)
            );
        } else {
            var inventory =
                new ArrayList<MaintenanceProgram.Operator>();
            for (String op : operators.split(",")) {
                inventory.add(
                    MaintenanceProgram.Operator.valueOf(op));
            }
            lesson = new MaintenanceCapabilityLearner.Lesson(
                question,
                Integer.parseInt(count),
                usable,
                fixed,
                examples,
                Integer.parseInt(depth),
                inventory
            );
        }
        return new MaintenanceCapabilityStudio.Request(
            lesson, witnesses, origin, meaning);
    }

    /**
     * Exactly one colon is required, and limit -1 counts an empty output too. For example, "7,3:4"
     * gives inputs [7, 3] and output 4.
     */
    private static MaintenanceCapabilityLearner.Example sample(
        String text
    ) {
        String[] two = text.split(":", -1);
        if (two.length != 2) throw new IllegalArgumentException("Invalid sample");
        String[] fields = two[0].split(",");
        long[] inputs = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            inputs[i] = Long.parseLong(fields[i]);
        }
        return new MaintenanceCapabilityLearner.Example(
            inputs, Long.parseLong(two[1]));
    }
}
