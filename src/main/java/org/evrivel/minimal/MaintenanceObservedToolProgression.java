/*
 * Replays learned observation tools against the callback bytecode captured at boot and writes a
 * readable progression report. onBootCapture first confirms that the captured before-bytes still
 * hash to the receipt's recorded hash. It then scans the tool directory, skips tools from another
 * pack or world, and for each remaining tool evaluates its stored program on a feature vector of
 * those bytes. It rebuilds the tool through the foundry with that value as its single sample and
 * requires its probe to agree. A failing tool becomes a recheck-pending line instead of aborting
 * the scan, and a time budget can end the scan early.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Runs scoped learned observation tools against the exact callback bytecode
 * captured at boot and writes a readable progression report. The results are
 * observations only.
 */
public final class MaintenanceObservedToolProgression {
    /**
     * This relative path is resolved against the store root for listing and passed relative to
     * store.read for reading.
     */
    private static final Path TOOLS =
            Path.of("generated", "maintenance", "tools", "observations");

    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;

    /**
     * executed counts tools whose probe agreed, considered counts candidates admitted before the
     * budget ran out, and reportHash is the id that also names the report file.
     */
    public record Result(String status, String target, int executed, int considered,
                         String continuation, String reportHash) {}

    public MaintenanceObservedToolProgression(Store store, Scope scope,
                                              Consumer<String> logger) {
        this.store = store;
        this.scope = scope;
        this.logger = logger;
    }

    public Result onBootCapture(MaintenancePredefinitionWitnessSource.Captured capture,
                                long budgetNanos) throws IOException {
        if (capture == null || budgetNanos <= 0L) {
            throw new IllegalArgumentException("Missing callback or budget");
        }
        MaintenancePredefinitionWitnessSource.Receipt original = capture.receipt();
        // The receipt's hash must match a fresh hash of the captured bytes, so every tool is
        // checked against the same image the receipt describes.
        if (!original.beforeNodeHash().equals(
                MaintenanceDynamicPrearmBridge.rawSha(capture.before()))) {
            throw new IOException("Callback bytes differ from original witness");
        }
        String continuation = "TYPED_METHOD_EFFECT_ANALYSIS_THEN_REWRITE_TRACE_PREARM_AND_CAUSAL_TRIAL";
        Path directory = store.root().resolve(TOOLS);
        int executed = 0;
        int considered = 0;
        int pending = 0;
        List<String> lines = new ArrayList<>();
        // A missing directory or a symlinked one yields no tools, but a report with the not-yet
        // status is still written.
        if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(directory)) {
            long start = System.nanoTime();
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(directory, "*.tool")) {
                for (Path candidate : stream) {
                    // Only regular, non-symlink files named with exactly 24 lowercase hex
                    // characters plus .tool are used; other entries are skipped without being
                    // counted.
                    if (!Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                            || Files.isSymbolicLink(candidate)
                            || !candidate.getFileName().toString()
                            .matches("[0-9a-f]{24}\\.tool")) continue;
                    // The budget is tested only once at least one candidate is considered, so the
                    // first valid candidate always runs; on expiry one pending entry is counted
                    // and later files are not counted at all.
                    if (considered > 0 && System.nanoTime() - start >= budgetNanos) {
                        pending++;
                        break;
                    }
                    considered++;
                    String name = candidate.getFileName().toString();
                    try {
                        String text = store.read(TOOLS.resolve(name));
                        // field returns null for a missing key, and equals(null) is false, so a
                        // tool without origin lines is skipped silently while still counted as
                        // considered.
                        if (!scope.pack().equals(field(text, "pack_origin"))
                                || !scope.world().equals(field(text, "world_origin"))) {
                            continue; // Tools from another pack or world are skipped.
                        }
                        String program = field(text, "program");
                        String featureText = field(text, "features");
                        if (program == null || featureText == null) {
                            throw new IOException("Missing tool contract");
                        }
                        // The features line is split on commas, for example "a,b" gives the two
                        // names a and b, in that order.
                        List<String> features = List.of(featureText.split(","));
                        MaintenanceBytecodeSurvey.Observation input =
                                MaintenanceBytecodeSurvey.inspect(capture.before());
                        long[] vector = input.vector(features);
                        // The expected value comes from evaluating the tool's stored program over
                        // the feature vector of the captured bytes.
                        long expected =
                                MaintenanceProgram.Expression.parse(program).evaluate(vector);
                        // The foundry rebuilds the named tool with one sample, which pairs the
                        // captured bytes with the program's expected value.
                        MaintenanceBytecodeToolFoundry.Tool tool =
                                new MaintenanceBytecodeToolFoundry(store, scope, logger)
                                        .reuse(name, List.of(
                                                new MaintenanceBytecodeToolFoundry.Sample(
                                                        capture.before(), expected)));
                        long actual = tool.probe(capture.before());
                        // A disagreement is thrown as an IOException and handled by the catch
                        // below as pending, like any other per-tool failure.
                        if (actual != expected) {
                            throw new IOException("Reused learned inspector disagrees");
                        }
                        executed++;
                        lines.add("tool=" + name + " source=" + tool.imageHash()
                                + " target=" + original.target()
                                + " observed_value=" + actual
                                + " status=EXECUTED_ON_REAL_CALLBACK_IMAGE_NOT_CAUSAL\n");
                    } catch (IOException | RuntimeException invalid) {
                        // A bad candidate must not block other learned observations.
                        pending++;
                        // The status names the exception class, so a missing program or feature
                        // line shows up as RECHECK_PENDING_IOException.
                        lines.add("tool=" + name + " status=RECHECK_PENDING_"
                                + invalid.getClass().getSimpleName() + "\n");
                    }
                }
            }
        }
        String status = executed > 0
                ? "LEARNED_OBSERVATION_EXECUTED_ON_CURRENT_BOOT_IMAGE"
                : "NO_SCOPED_VERIFIED_OBSERVATION_TOOL_YET";
        // The id hashes the scope, target, receipt hash and the list's string form of the result
        // lines, so the same inputs and outcomes give the same report path.
        String id = Digests.sha256(scope.pack() + "|" + scope.world() + "|"
                + original.target() + "|" + original.beforeNodeHash() + "|" + lines);
        String text = "AO_LEARNED_OBSERVATION_PROGRESSION_V1\n"
                + "pack=" + scope.pack() + "\nworld=" + scope.world()
                + "\ntarget=" + original.target()
                + "\ncallback_before_sha256=" + original.beforeNodeHash()
                + "\nstatus=" + status + "\nexecuted=" + executed
                + "\nconsidered=" + considered + "\nrecheck_pending=" + pending
                + "\nauthority=OBSERVATION_ONLY_NOT_INSTALL_PERMISSION"
                + "\ncontinuation=" + continuation + "\n" + String.join("", lines);
        // The report goes under a readable path named by the id, and the same id is returned as
        // reportHash.
        store.text(Path.of("readable", "maintenance", "observation-progression",
                id + ".txt"), text);
        logger.accept("AO_MINIMAL phase=OBSERVATION_TOOL_PROGRESSED target="
                + original.target() + " executed=" + executed
                + " considered=" + considered + " next=ENGINEERING_WITH_EXACT_CALLBACK");
        return new Result(status, original.target(), executed, considered, continuation, id);
    }

    /**
     * Returns the text after "key=" on the first line that starts with it, or null if no line
     * does; for example, "pack_origin=abc" with key pack_origin gives "abc".
     */
    private static String field(String text, String key) {
        for (String line : text.split("\\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}
