package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Narrow candidate cultivation; promotion deliberately receives no authority. */
public final class MaintenanceJvmCandidateFoundry {
    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;

    /**
     * A successful proposal fills every field; a pending one carries only status, referenceHash
     * and reasoning, with expression, imageHash and image left null.
     */
    public record Proposal(String status, String expression, String imageHash, String referenceHash,
            byte[] image, String reasoning) {
        /** Byte contents are copied on construction. */
        public Proposal {
            // Cloning here and in the accessor keeps caller arrays from altering the stored image.
            image = image == null ? null : image.clone();
        }

        /** Returns a defensive copy, never exposing shared backing storage. */
        @Override
        public byte[] image() {
            return image == null ? null : image.clone();
        }
    }

    public MaintenanceJvmCandidateFoundry(Store store, Scope scope,
            Consumer<String> logger) {
        this.store = store;
        this.scope = scope;
        this.logger = logger;
    }

    /**
     * Argument checks run before any hashing or I/O, so a null or empty witness or operator list,
     * a negative depth or a blank source throws IllegalArgumentException instead of producing a
     * pending proposal.
     */
    public Proposal propose(byte[] pureReference, List<MaintenanceJvmEquivalenceLab.Witness> training,
            List<MaintenanceJvmEquivalenceLab.Witness> holdout,
            List<MaintenanceProgram.Operator> operators, int depth, String source) throws IOException {
        if (training == null || training.isEmpty() || holdout == null || holdout.isEmpty()
                || operators == null || operators.isEmpty() || depth < 0 || source == null
                || source.isBlank()) {
            throw new IllegalArgumentException("No independently observed contract");
        }
        // Changing any joined part, including the order of witnesses, gives a new evidence digest
        // and so a new receipt path, while rerunning identical evidence reaches the same one.
        String evidenceDigest = Digests.sha256("AO_JVM_RESEARCH_EVIDENCE_V2|" + scope.pack()
                + "|" + scope.world() + "|" + MaintenanceDynamicPrearmBridge.rawSha(pureReference) + "|"
                + Digests.sha256(source) + "|" + depth + "|" + operators + "|"
                + witnessFingerprint(training) + "|" + witnessFingerprint(holdout));
        var contract = MaintenancePureMethodContract.discover(pureReference);
        MaintenanceProgram.Expression expression;
        byte[] candidate;
        if ("(II)I".equals(contract.descriptor())) {
            // Integer contracts go through the integer synthesis path.
            try {
                // The reference runs inside this try, so a reference the lab refuses as an oracle
                // also throws IllegalArgumentException and ends as the same pending reason as a
                // missing operator.
                expression = MaintenanceIntegerSynthesis.learn(training, MaintenanceJvmEquivalenceLab.referenceResults(
                        pureReference, training), holdout, MaintenanceJvmEquivalenceLab.referenceResults(pureReference, holdout),
                        operators, depth);
                candidate = MaintenanceIntegerSynthesis.compile(expression);
            } catch (IllegalArgumentException missingVocabulary) {
                return pending("NEEDS_SIGNED_INT_OPERATOR_OR_MORE_EVIDENCE", pureReference, source,
                        evidenceDigest);
            }
        } else {
            // Other contracts are learned as long expressions and compiled to a pure (JJ)J method.
            List<Long> trainingExpected = MaintenanceJvmEquivalenceLab.referenceResults(pureReference, training);
            List<MaintenanceCapabilityLearner.Example> trainingExamples = new ArrayList<>();
            for (int i = 0; i < training.size(); i++) {
                MaintenanceJvmEquivalenceLab.Witness witness = training.get(i);
                trainingExamples.add(new MaintenanceCapabilityLearner.Example(new long[]{
                        witness.first(), witness.second()}, trainingExpected.get(i)));
            }
            // Like the training outputs above, this call sits outside any try, so a reference the
            // lab refuses propagates IllegalArgumentException to the caller rather than becoming a
            // pending proposal.
            List<Long> holdoutExpected = MaintenanceJvmEquivalenceLab.referenceResults(pureReference, holdout);
            List<MaintenanceCapabilityLearner.Example> holdoutExamples = new ArrayList<>();
            for (int i = 0; i < holdout.size(); i++) {
                MaintenanceJvmEquivalenceLab.Witness witness = holdout.get(i);
                holdoutExamples.add(new MaintenanceCapabilityLearner.Example(new long[]{
                        witness.first(), witness.second()}, holdoutExpected.get(i)));
            }
            MaintenanceCapabilityLearner.Lesson lesson = new MaintenanceCapabilityLearner.Lesson(
                    "Discover equivalence for a pure method", 2, List.of(0, 1), List.of(0L, 1L),
                    trainingExamples, depth, operators);
            try {
                expression = MaintenanceCapabilityLearner.learn(lesson, List.of(), holdoutExamples).expression();
            } catch (IllegalArgumentException missingCapability) {
                return pending("NEEDS_NEW_VERIFIED_OPERATOR_OR_MORE_EVIDENCE", pureReference, source,
                        evidenceDigest);
            }
            try {
                // compilePure refuses expressions containing an operator it has no emitter for,
                // which gets its own pending reason distinct from a learning failure.
                candidate = compilePure(expression);
            } catch (IllegalArgumentException unsupported) {
                return pending("EXPRESSION_NOT_IN_PURE_JVM_INSTALLABLE_IR", pureReference, source,
                        evidenceDigest);
            }
        }
        // Holdout witnesses are rerun through both images; any status other than a sample match
        // becomes a pending reason, e.g. EXPERIMENT_FAILED_EXPERIMENTAL_MISMATCH.
        MaintenanceJvmEquivalenceLab.Result check = MaintenanceJvmEquivalenceLab.compare(
                pureReference, candidate, holdout);
        if (!"SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(check.status())) {
            return pending("EXPERIMENT_FAILED_" + check.status(), pureReference, source, evidenceDigest);
        }
        String imageHash = check.proposedHash();
        // A matching status needs both images to pass the lab's contract check, which rejects null
        // and oversized images, so proposedHash is a real digest here rather than MISSING or
        // OVERSIZED; its first 24 characters name the file, so the same image always maps to the
        // same path.
        String name = imageHash.substring(0, 24);
        Path image = Path.of("generated", "maintenance", "experimental-jvm-candidates", name + ".class");
        store.write(image, candidate);
        // The body embeds the current time, yet retainReceipt keeps whichever receipt reached the
        // path first, so a rerun with identical evidence leaves the earlier timestamp.
        String receipt = "AO_JVM_CANDIDATE_EXPERIMENT_V1\n"
                + "when=" + Instant.now() + "\n"
                + "origin=ao_derived\n"
                + "source_sha256=" + Digests.sha256(source) + "\n"
                + "reference_sha256=" + check.originalHash() + "\n"
                + "image_sha256=" + imageHash + "\n"
                + "expression=" + expression.description() + "\n"
                + "training_witnesses=" + training.size() + "\n"
                + "independent_witnesses=" + holdout.size() + "\n"
                + "pack_origin=" + scope.pack() + "\n"
                + "world_origin=" + scope.world() + "\n"
                + "status=SAMPLES_MATCH_NOT_FORMAL_PROOF\n"
                + "authority=NONE_NOT_INSTALLED_IN_MINECRAFT\n"
                + "next=independent_semantic_equivalence_proof_plus_actual_asm_service_adapter\n";
        retainReceipt(evidenceDigest, "VERIFIED", receipt);
        logger.accept("AO_MINIMAL phase=EXPERIMENTAL_JVM_CANDIDATE_SYNTHESIZED hash="
                + imageHash.substring(0, 12) + " status=AO_LOCAL_NOT_INSTALLED");
        return new Proposal("AO_LOCAL_CANDIDATE_VERIFIED_ON_SAMPLES_NOT_INSTALLED", expression.description(),
                imageHash, check.originalHash(), candidate, check.detail());
    }

    /**
     * Hex-encoding the image and digesting that text matches the lab's hash, so for images the lab
     * does not mark MISSING or OVERSIZED this equals the originalHash a successful comparison
     * reports.
     */
    private Proposal pending(String reason, byte[] original, String source, String evidenceDigest)
            throws IOException {
        String referenceHash = Digests.sha256(HexFormat.of().formatHex(original));
        retainReceipt(evidenceDigest, reason, "AO_JVM_CANDIDATE_RESEARCH_V1\n"
                + "source_sha256=" + Digests.sha256(source) + "\n"
                + "reference_sha256=" + referenceHash + "\n"
                + "status=" + reason + "\n"
                + "authority=NONE\n");
        return new Proposal(reason, null, null, referenceHash, null, "Keep learning; do not permanently reject this target");
    }

    /**
     * Order matters: witnesses (1,2),(3,4) serialize as 1:2;3:4; while the reverse order gives
     * 3:4;1:2;, a different digest and therefore a different evidence digest.
     */
    private static String witnessFingerprint(List<MaintenanceJvmEquivalenceLab.Witness> witnesses) {
        StringBuilder value = new StringBuilder();
        for (MaintenanceJvmEquivalenceLab.Witness witness : witnesses) {
            value.append(witness.first()).append(':').append(witness.second()).append(';');
        }
        return Digests.sha256(value.toString());
    }

    /**
     * The path hashes evidence digest and status together. An existing file is accepted only if it
     * records the same evidence digest, and is never overwritten; a file at that path recording
     * other evidence raises IOException instead of being replaced.
     */
    private void retainReceipt(String evidenceDigest, String status, String body) throws IOException {
        Path path = Path.of("readable", "maintenance", "experimental-jvm",
                Digests.sha256(evidenceDigest + "|" + status) + ".txt");
        if (store.exists(path)) {
            if (!store.read(path).contains("evidence_sha256=" + evidenceDigest + "\n")) {
                throw new IOException("JVM research receipt identity drift");
            }
            return;
        }
        store.text(path, "AO_RESEARCH_IDENTITY_V2\nevidence_sha256=" + evidenceDigest + "\nrecorded=" + Instant.now() + "\n" + body);
    }

    /** Emits a tiny local primitive `(JJ)J` class from the pure verified IR. */
    private static byte[] compilePure(MaintenanceProgram.Expression expression) {
        if (!pure(expression)) {
            throw new IllegalArgumentException("Operator needs another verified emitter");
        }
        // The class name depends only on the expression description, so equal expressions produce
        // the same internal name; the lab defines each image in its own loader, so repeated names
        // do not clash there.
        String digest = Digests.sha256("AO_PURE_JVM_PROPOSAL_V1|" + expression.description());
        String name = "org/evrivel/minimal/generated/PureCandidate_" + digest.substring(0, 16);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(61, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, name, null, "java/lang/Object", null);
        // The class has only this public static compute (JJ)J, no fields and no constructor, which
        // is the shape the lab's contract check accepts; adding a constructor or a field would
        // make it reject the image.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, "compute",
                "(JJ)J", null, null);
        method.visitCode();
        emit(expression, method);
        method.visitInsn(Opcodes.LRETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static boolean pure(MaintenanceProgram.Expression expression) {
        return switch (expression.operator()) {
            // Mirrors emit case for case: INPUT may only name argument 0 or 1, and composite nodes
            // are pure only if every child is. An operator accepted here without a matching emit
            // case would throw from emit instead.
            case INPUT -> expression.literal() == 0 || expression.literal() == 1;
            case CONSTANT -> true;
            case MIN, MAX, WRAP_ADD, WRAP_SUBTRACT, WRAP_MULTIPLY, GREATER_THAN, EQUALS ->
                    pure(expression.left()) && pure(expression.right());
            case ABS -> pure(expression.left());
            case IF_NONZERO -> pure(expression.left()) && pure(expression.right()) && pure(expression.otherwise());
            default -> false;
        };
    }

    private static void emit(MaintenanceProgram.Expression expression, MethodVisitor method) {
        switch (expression.operator()) {
            // Static method, so there is no receiver: each long argument takes two slots, placing
            // the first at slot 0 and the second at slot 2, so literal 1 loads slot 2.
            case INPUT -> method.visitVarInsn(Opcodes.LLOAD, expression.literal() == 0 ? 0 : 2);
            case CONSTANT -> method.visitLdcInsn(expression.literal());
            // Left is pushed before right, so LSUB computes left minus right (left 7, right 3
            // gives 4), and Math.min and max receive the operands in the same order.
            case MIN, MAX, WRAP_ADD, WRAP_SUBTRACT, WRAP_MULTIPLY, GREATER_THAN, EQUALS -> {
                emit(expression.left(), method);
                emit(expression.right(), method);
                switch (expression.operator()) {
                    case MIN, MAX -> method.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math",
                            expression.operator() == MaintenanceProgram.Operator.MIN ? "min" : "max",
                            "(JJ)J", false);
                    case WRAP_ADD -> method.visitInsn(Opcodes.LADD);
                    case WRAP_SUBTRACT -> method.visitInsn(Opcodes.LSUB);
                    case WRAP_MULTIPLY -> method.visitInsn(Opcodes.LMUL);
                    case GREATER_THAN, EQUALS -> {
                        Label yes = new Label();
                        Label end = new Label();
                        // LCMP pushes -1, 0 or 1; IFGT jumps when left exceeds right and IFEQ when
                        // they are equal, leaving 1L, otherwise 0L. With 5 and 3, LCMP gives 1,
                        // the IFGT jump is taken and the result is 1.
                        method.visitInsn(Opcodes.LCMP);
                        method.visitJumpInsn(expression.operator() == MaintenanceProgram.Operator.GREATER_THAN
                                ? Opcodes.IFGT : Opcodes.IFEQ, yes);
                        method.visitInsn(Opcodes.LCONST_0);
                        method.visitJumpInsn(Opcodes.GOTO, end);
                        method.visitLabel(yes);
                        method.visitInsn(Opcodes.LCONST_1);
                        method.visitLabel(end);
                    }
                    default -> throw new IllegalArgumentException("Unsupported verified operator");
                }
            }
            case ABS -> {
                emit(expression.left(), method);
                method.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Math", "abs", "(J)J", false);
            }
            // The condition is compared with 0L: zero jumps to the otherwise branch, while any
            // other value, such as -4, evaluates right; only one branch runs.
            case IF_NONZERO -> {
                Label zero = new Label();
                Label end = new Label();
                emit(expression.left(), method);
                method.visitInsn(Opcodes.LCONST_0);
                method.visitInsn(Opcodes.LCMP);
                method.visitJumpInsn(Opcodes.IFEQ, zero);
                emit(expression.right(), method);
                method.visitJumpInsn(Opcodes.GOTO, end);
                method.visitLabel(zero);
                emit(expression.otherwise(), method);
                method.visitLabel(end);
            }
            default -> throw new IllegalArgumentException("Operator needs an independently verified emitter");
        }
    }
}
