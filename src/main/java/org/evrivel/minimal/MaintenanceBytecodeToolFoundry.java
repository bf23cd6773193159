/*
 * Learns small read-only inspectors that map a class file's bytecode feature counts to a number,
 * and stores each one as a checksummed text manifest. synthesize turns each sample's class bytes
 * into a feature vector through MaintenanceBytecodeSurvey, passes the training and witness sets to
 * MaintenanceCapabilityStudio, and writes the resulting program and hashes under ROOT in the
 * store. reuse reads a manifest back, checks its header and checksum, recompiles the program, and
 * requires it to agree with freshly supplied samples. investigateGeneratedCode feeds synthesize
 * from class files under the store's generated directory, picking two opcode counts as features
 * and their saturated sum as the target.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Learns read-only inspectors from AO artifacts. */
public final class MaintenanceBytecodeToolFoundry {
    /**
     * Class bytes are cloned on the way in and on the way out, so a caller mutating its own array
     * cannot change a sample it has already handed over; negative expected values are rejected.
     */
    public record Sample(byte[] classImage, long expected) {
        public Sample { classImage = classImage.clone(); if (expected < 0) throw new IllegalArgumentException("Unsafe expected metric"); }
        public byte[] classImage() { return classImage.clone(); }
    }
    /**
     * Validated and copied input to synthesize: examples train the learner, independentWitnesses
     * go separately to the studio request, and featureNames fix the order of every feature vector.
     */
    public record Contract(String question, List<String> featureNames, List<Sample> examples,
            List<Sample> independentWitnesses, int expressionDepth, List<MaintenanceProgram.Operator> operators) {
        public Contract { if (question == null || question.isBlank() || featureNames == null || featureNames.isEmpty()
                || examples == null || examples.isEmpty() || independentWitnesses == null || independentWitnesses.isEmpty()
                || expressionDepth < 0 || operators == null || operators.isEmpty()) {
            throw new IllegalArgumentException("Missing observation-driven tool contract"); }
            featureNames = List.copyOf(featureNames); examples = List.copyOf(examples); independentWitnesses = List.copyOf(independentWitnesses);
            operators = List.copyOf(operators);
            // Each name must be 1 to 80 lowercase letters, digits or dots, and names must be
            // unique, because the manifest stores them comma-joined and reuse applies the same
            // rule when reading them back.
            if (featureNames.stream().anyMatch(name -> name == null || !name.matches("[a-z0-9.]{1,80}"))
                    || Set.copyOf(featureNames).size() != featureNames.size()) throw new IllegalArgumentException("Invalid or duplicate metric identity"); }}
    public record Tool(String name, String imageHash, String program, String provenance,
            List<String> features, MaintenanceProgram.Executable executable) {
        public Tool { features = List.copyOf(features); }
        /**
         * Surveys the candidate bytes and evaluates the learned program on this tool's feature
         * counts, taken in the stored order.
         */
        public long probe(byte[] candidate) { return executable.evaluate(MaintenanceBytecodeSurvey.inspect(candidate).vector(features)); }}
    public record Discovery(String status, Tool tool, int examples, int independentWitnesses) {}

    /**
     * Manifests are written under this store-relative directory, and reuse resolves its file names
     * here too.
     */
    private static final Path ROOT = Path.of("generated", "maintenance", "tools", "observations");
    private final Store store; private final Scope scope; private final Consumer<String> logger;
    public MaintenanceBytecodeToolFoundry(Store store, Scope scope,
            Consumer<String> logger) { this.store = store; this.scope = scope; this.logger = logger; }

    /** Persists a checksummed manifest of the learned tool in AO state. */
    public Tool synthesize(Contract contract, String source) throws IOException {
        if (source == null || source.isBlank()) throw new IllegalArgumentException("Missing observation source");
        // Both sets become learner examples with the same feature order, so input index i always
        // means featureNames[i].
        List<MaintenanceCapabilityLearner.Example> train = new ArrayList<>(), witness = new ArrayList<>();
        for (Sample sample : contract.examples()) train.add(convert(sample, contract.featureNames()));
        for (Sample sample : contract.independentWitnesses()) witness.add(convert(sample, contract.featureNames()));
        // Every feature index is offered as an input, 0 is the only constant, and the lesson
        // trains on the examples alone; witnesses go to the studio request instead.
        MaintenanceCapabilityLearner.Lesson lesson = new MaintenanceCapabilityLearner.Lesson(contract.question(),
                contract.featureNames().size(), indices(contract.featureNames().size()), List.of(0L), train,
                contract.expressionDepth(), contract.operators());
        MaintenanceCapabilityStudio.Result result = new MaintenanceCapabilityStudio(store, scope, logger)
                .investigate(new MaintenanceCapabilityStudio.Request(lesson, witness, "ao_derived", source));
        // The tool name is built from the first 16 characters of the studio's image hash, so
        // substring throws if that hash is any shorter.
        Tool tool = new Tool("read-only-bytecode-inspector-" + result.hash().substring(0, 16), result.hash(),
                result.program(), result.provenance(), contract.featureNames(), result.executable());
        // The receipt stores hashes of the source and the question rather than their text, along
        // with the program, image hash, features and counts, all as key=value lines that field can
        // read back.
        StringBuilder data = new StringBuilder("AO_READ_ONLY_BYTECODE_TOOL_V1\n")
                .append("origin=ao_derived\nsource_sha256=").append(Digests.sha256(source))
                .append("\npack_origin=").append(scope.pack()).append("\nworld_origin=").append(scope.world())
                .append("\nquestion_sha256=").append(Digests.sha256(contract.question()))
                .append("\nprogram=").append(result.program()).append("\nimage_sha256=").append(result.hash())
                .append("\nfeatures=").append(String.join(",", contract.featureNames()))
                .append("\nexample_count=").append(train.size()).append("\nindependent_witness_count=").append(witness.size())
                .append("\nauthority=READ_ONLY_AO_LOCAL_NO_GAME_PATCH\n")
                .append("status=VERIFIED_ON_OBSERVED_CLASSES_NOT_CAUSAL_OPTIMIZATION\n");
        // The checksum covers everything before the checksum line, which is exactly the text reuse
        // rehashes from before the last checksum=.
        String receipt = data.toString(); String hash = Digests.sha256(receipt);
        // The name is the first 24 hex characters of the receipt hash, matching the pattern reuse
        // demands; an identical receipt maps to the same file, which is then left as it is.
        Path path = ROOT.resolve(hash.substring(0, 24) + ".tool");
        if (!store.exists(path)) store.text(path, receipt + "checksum=" + hash + "\n");
        logger.accept("AO_MINIMAL phase=BYTECODE_TOOL_SYNTHESIZED tool=" + tool.name()
                + " independent_witnesses=" + witness.size() + " authority=AO_LOCAL_READ_ONLY"); return tool; }

    /** Rehydrates only checksummed AO tools and revalidates them on freshly supplied class bytes. */
    public Tool reuse(String toolFile, List<Sample> freshWitnesses) throws IOException {
        // Only bare names of 24 lowercase hex characters plus .tool are accepted, so the name
        // carries no path separators, and at least one fresh witness is required.
        if (toolFile == null || !toolFile.matches("[0-9a-f]{24}\\.tool") || freshWitnesses == null || freshWitnesses.isEmpty())
            throw new IllegalArgumentException("Fresh witnesses required");
        // Taking the last checksum= keeps any earlier text containing that word inside the checked
        // body.
        String data = store.read(ROOT.resolve(toolFile)); int split = data.lastIndexOf("checksum=");
        // For a body B, the file must end with exactly checksum=sha256(B) and a single newline;
        // any trailing text or any edited byte in B makes the comparison fail.
        if (split < 0 || !data.startsWith("AO_READ_ONLY_BYTECODE_TOOL_V1\n")
                || !data.substring(split).equals("checksum=" + Digests.sha256(data.substring(0, split)) + "\n"))
            throw new IOException("Learned tool manifest checksum invalid");
        // field returns the first matching line, so both values come from the body ahead of the
        // checksum line.
        String featureLine = field(data, "features"), expressionText = field(data, "program");
        if (featureLine == null || expressionText == null) throw new IOException("Malformed persisted tool");
        // Splitting restores the stored order; an empty value yields one empty name, which the
        // pattern check rejects.
        List<String> features = List.of(featureLine.split(","));
        if (features.isEmpty() || features.stream().anyMatch(name -> !name.matches("[a-z0-9.]{1,80}"))
                || Set.copyOf(features).size() != features.size()) throw new IOException("Unsafe persisted features");
        try {
            // Any IllegalArgumentException from parsing, compiling, defining or surveying is
            // rethrown below as an IOException.
            MaintenanceProgram.Expression expression = MaintenanceProgram.Expression.parse(expressionText);
            MaintenanceProgram.Image image = MaintenanceProgram.compile(expression, "rehydrated-audit:" + toolFile + ":" + scope.pack());
            MaintenanceProgram.Executable executable = MaintenanceProgram.define(image);
            for (Sample sample : freshWitnesses) { long[] vector = MaintenanceBytecodeSurvey.inspect(sample.classImage()).vector(features);
                // Both the parsed expression and its compiled executable must reproduce every
                // fresh sample's expected value; a single mismatch rejects the whole tool.
                if (expression.evaluate(vector) != sample.expected() || executable.evaluate(vector) != sample.expected())
                    throw new IOException("Fresh experimental witness rejects learned tool"); }
            // The returned tool carries the freshly compiled image's hash, not the one recorded in
            // the manifest.
            return new Tool("rehydrated-bytecode-inspector-" + toolFile.substring(0, 16), image.hash(), expressionText,
                    "AO_DERIVED_REVALIDATED", features, executable);
        } catch (IllegalArgumentException invalid) { throw new IOException("Persisted tool cannot rehydrate", invalid); }
    }

    /** Learns a saturated sum of the two most varying opcode counts from actual generated AO classes. */
    public Discovery investigateGeneratedCode(long safetyBudgetBytes) throws IOException {
        if (safetyBudgetBytes <= 0) throw new IllegalArgumentException("Missing experiment budget");
        Path generated = store.root().resolve("generated");
        // A missing generated directory, or one that is a symbolic link, is reported as a status
        // rather than thrown.
        if (!Files.isDirectory(generated, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(generated))
            return new Discovery("NO_GENERATED_CODE_YET", null, 0, 0);
        List<byte[]> classes = new ArrayList<>(); long total = 0;
        // Visiting paths in string order makes the selection under the budget, and which class
        // comes last, repeatable.
        try (Stream<Path> stream = Files.walk(generated)) { for (Path path : (Iterable<Path>) stream
                .filter(p -> p.getFileName().toString().endsWith(".class")).sorted(Comparator.comparing(Path::toString))::iterator) {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) continue;
            // Oversized files are skipped rather than ending the walk, so later smaller files can
            // still fit, and comparing against budget minus total avoids overflowing size + total.
            // Example: budget 100, total 60, size 50 gives 50 > 40, so the file is skipped.
            long size = Files.size(path); if (size > 8 * 1024 * 1024 || size > safetyBudgetBytes - total) continue;
            // Only bytes the survey accepts are kept and charged to the budget; files it rejects
            // are dropped silently.
            byte[] image = Files.readAllBytes(path); try { MaintenanceBytecodeSurvey.inspect(image); classes.add(image); total += image.length; }
            catch (IllegalArgumentException ignored) {} }}
        // Three classes guarantee at least two training samples plus one witness.
        if (classes.size() < 3) return new Discovery("INSUFFICIENT_DISTINCT_CLASS_EVIDENCE", null, classes.size(), 0);
        List<MaintenanceBytecodeSurvey.Observation> observations = classes.stream().map(MaintenanceBytecodeSurvey::inspect).toList();
        Map<String, Long> totals = new HashMap<>(), spreads = new HashMap<>();
        // Only positive opcode.* counts are summed, so an opcode absent from every class never
        // becomes a candidate.
        for (var observation : observations) for (var metric : observation.metrics().entrySet())
            if (metric.getKey().startsWith("opcode.") && metric.getValue() > 0)
                totals.merge(metric.getKey(), metric.getValue(), Long::sum);
        // Spread is the maximum minus the minimum count across all classes; an opcode with the
        // same count everywhere cannot tell classes apart and is dropped.
        for (String metric : totals.keySet()) { long low = Long.MAX_VALUE, high = 0; for (var observation : observations) {
            long value = observation.count(metric); low = Math.min(low, value); high = Math.max(high, value);}
            if (high > low) spreads.put(metric, high - low); }
        // Keeps the two widest spreads, breaking ties by the larger total and then by name.
        // Example: spreads a=5, b=5, c=3 with totals a=20, b=30 yields [b, a].
        List<String> features = spreads.keySet().stream().sorted(Comparator.<String>comparingLong(spreads::get).reversed()
                .thenComparing(Comparator.<String>comparingLong(totals::get).reversed()).thenComparing(name -> name)).limit(2).toList();
        if (features.size() < 2) return new Discovery("MISSING_INDEPENDENT_BYTECODE_FEATURES", null, classes.size(), 0);
        List<Sample> train = new ArrayList<>(), witnesses = new ArrayList<>(); Set<String> labels = new HashSet<>();
        for (int i = 0; i < classes.size(); i++) {
            long[] vector = observations.get(i).vector(features); labels.add(vector[0] + ":" + vector[1]);
            // The target is the saturated sum of the two features, so counts 4 and 7 give an
            // expected value of 11.
            Sample sample = new Sample(classes.get(i), MaintenanceEvidenceMath.saturatedAdd(vector[0], vector[1]));
            // The last class in path order is the single independent witness, and all earlier
            // classes train.
            if (i == classes.size() - 1) witnesses.add(sample); else train.add(sample);
        }
        if (labels.size() < 2) return new Discovery("OBSERVATIONS_NOT_DISCRIMINATING_YET", null, train.size(), witnesses.size());
        // Depth 1 with only SAT_ADD limits the search to the shape the targets were built from.
        Contract contract = new Contract("Discover a combined bytecode feature tool from actual AO artifacts", features,
                train, witnesses, 1, List.of(MaintenanceProgram.Operator.SAT_ADD));
        // An IllegalArgumentException from synthesis becomes an inconclusive status, while an
        // IOException still propagates.
        try { return new Discovery("AO_LOCAL_TOOL_SYNTHESIZED_WITH_FRESH_WITNESS",
                synthesize(contract, "observed_generated_AO_class_bytecode"), train.size(), witnesses.size());
        } catch (IllegalArgumentException unsolved) { return new Discovery("SYNTHESIS_INCONCLUSIVE_RESEARCH_OPEN", null, train.size(), witnesses.size()); }
    }

    /**
     * Surveys a sample's bytes and orders its counts by the given feature names to form one
     * learner example.
     */
    private static MaintenanceCapabilityLearner.Example convert(Sample sample, List<String> features) {
        return new MaintenanceCapabilityLearner.Example(MaintenanceBytecodeSurvey.inspect(sample.classImage()).vector(features), sample.expected()); }
    /**
     * Builds the list 0..count-1, for example [0, 1, 2] for a count of 3.
     */
    private static List<Integer> indices(int count) { List<Integer> values = new ArrayList<>(); for (int i = 0; i < count; i++) values.add(i); return values; }
    /**
     * Returns the text after the first name= line, or null when no line starts with that key.
     */
    private static String field(String text, String name) { for (String line : text.split("\\n")) if (line.startsWith(name + "=")) return line.substring(name.length() + 1); return null; }
}
