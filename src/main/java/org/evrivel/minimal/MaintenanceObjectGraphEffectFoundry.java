/*
 * Checks that a candidate class image changes one method without changing its effect on a small
 * object graph, within a narrow subset of JVM code. inspect parses an image with ASM and accepts
 * only methods whose arguments, return type and instructions are limited to int and Object values,
 * the class's own instance fields and forward branches; it records the touched fields as a Model.
 * verify and behavioralProbeMatches copy the original and candidate methods into separately named
 * shadow classes, load each in its own class loader, and run both against the same generated Probe
 * list. After each call they compare the returned value and every recorded field of four nodes.
 * verify also requires several sibling foundry checks to pass, then persists both shadows and a
 * text receipt through the Store, refusing when files already at those paths differ.
 */
package org.evrivel.minimal;

import static org.objectweb.asm.Opcodes.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/**
 * AO-local ASM checker for allowlisted effects over Object/int fields:
 * replays independently generated JVM shadows of the original and the
 * candidate method on an identity graph lattice and compares the traces.
 */
public final class MaintenanceObjectGraphEffectFoundry {
    private MaintenanceObjectGraphEffectFoundry() {}
    /**
     * Prefixes the schema digest, the replay transcript and the receipt, so changing this string
     * changes every evidence hash and receipt text.
     */
    private static final String VERSION =
            "AO_OBJECT_GRAPH_EFFECT_INDEPENDENT_JVM_V1";
    private static final String OBJECT = "Ljava/lang/Object;";
    /**
     * Name and JVM descriptor of one field the method reads or writes; record equality lets verify
     * compare the original and candidate field lists element by element and in order.
     */
    private record FieldSpec(String name, String desc) {}
    /**
     * Result of inspect: internal owner name, method name and descriptor, static flag, the parsed
     * MethodNode, the touched fields in first-use order, and the parsed argument types. shadow
     * later renames and rewrites this MethodNode in place.
     */
    private record Model(
            String owner,
            String name,
            String desc,
            boolean isStatic,
            MethodNode method,
            List<FieldSpec> fields,
            Type[] args) {
        /**
         * Descriptor of the owner class; arguments, fields and returns of exactly this type are
         * bound to graph nodes instead of opaque tokens.
         */
        String self() {
            return "L" + owner + ";";
        }
    }
    /**
     * One input scenario for run. selfBindings give a node index, or -1 for null, for each
     * owner-typed argument. objectBindings give, for each Object argument, -1 for null, 0 or 1 for
     * a token, and 2 or more for a node. integers feed the int arguments. receiver picks the node
     * for instance methods, while graphPattern and initialSeed drive the initial field values.
     */
    private record Probe(
            int[] selfBindings,
            int[] objectBindings,
            int[] integers,
            int receiver,
            int graphPattern,
            int initialSeed) {
        /**
         * Copies the arrays because probes passes the same arrays to many probes and mutates some
         * afterwards. For example, bindings[i] = 2 follows an add, and the earlier probe must keep
         * its -1.
         */
        Probe {
            selfBindings = selfBindings.clone();
            objectBindings = objectBindings.clone();
            integers = integers.clone();
        }
        /**
         * Text key written into the replay transcript, and therefore into the evidence hash; two
         * probes with equal contents give the same string.
         */
        String identity() {
            return Arrays.toString(selfBindings)
                    + "|" + Arrays.toString(objectBindings)
                    + "|" + Arrays.toString(integers)
                    + "|" + receiver
                    + "|" + graphPattern
                    + "|" + initialSeed;
        }
    }
    /**
     * returned is "VOID", "I:n", "R:id" or "THROWS:class"; state lists every node field after the
     * call; equality of both parts decides a match.
     */
    private record Trace(String returned, String state) {}
    /**
     * A loaded shadow class together with its compute method, both obtained reflectively in load.
     */
    private record Sandbox(Class<?> owner, Method method) {}
    public record Verification(
            String status,
            String evidenceHash,
            int witnesses,
            String originalShadowHash,
            String candidateShadowHash) {}
    /**
     * Opcode allowlist. ASM gives labels, line numbers and frames opcode -1, so negative values
     * pass. No invoke, allocation, array, static-field, cast, multiply or divide opcode is listed.
     * IFEQ through IF_ACMPNE covers the int comparisons and reference equality. The arithmetic
     * opcodes wrap on overflow.
     */
    private static boolean allowed(int op) {
        if (op < 0) return true;
        return op == NOP
                || op == ACONST_NULL
                || op >= ICONST_M1 && op <= ICONST_5
                || op == BIPUSH
                || op == SIPUSH
                || op == ILOAD
                || op == ALOAD
                || op == ISTORE
                || op == ASTORE
                || op == IINC
                || op == GETFIELD
                || op == PUTFIELD
                || op == ARETURN
                || op == IRETURN
                || op == RETURN
                || op == POP
                || op == POP2
                || op == DUP
                || op == DUP_X1
                || op == DUP_X2
                || op == SWAP
                || op == IADD
                || op == ISUB
                || op == IAND
                || op == IOR
                || op == IXOR
                || op >= IFEQ && op <= IF_ACMPNE
                || op == GOTO
                || op == IFNULL
                || op == IFNONNULL;
    }
    /**
     * Field types the lattice can populate in run: int, Object, or the owner class itself.
     */
    private static boolean supportedField(String desc, String self) {
        return desc.equals("I")
                || desc.equals(OBJECT)
                || desc.equals(self);
    }
    /**
     * Parses the image and validates the named method; each rejection throws
     * IllegalArgumentException with a distinct code, which supports turns into false and verify
     * turns into IOException.
     */
    private static Model inspect(
            byte[] image,
            String method,
            String descriptor) {
        // The size must lie between 8 bytes and 8 MiB. Names starting with '<' are rejected, which
        // excludes constructors and static initializers.
        if (image == null
                || image.length < 8
                || image.length > 8 * 1024 * 1024
                || method == null
                || method.startsWith("<")
                || descriptor == null) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_NO_OBSERVED_IMAGE");
        }
        // SKIP_DEBUG drops line and local-variable tables and SKIP_FRAMES drops stack map frames;
        // shadow recomputes frames with COMPUTE_FRAMES.
        ClassNode node = new ClassNode(ASM9);
        new ClassReader(image).accept(node,
                ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Interfaces and annotation types are refused, so only concrete or abstract classes reach
        // the method search.
        if ((node.access & (ACC_INTERFACE | ACC_ANNOTATION)) != 0) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_UNSUPPORTED_CLASS");
        }
        String self = "L" + node.name + ";";
        // Each argument must be the owner type, Object, or int. Sort INT matches only int, so
        // boolean, char, long and other types are rejected. nodeArguments counts the owner-typed
        // arguments.
        Type[] args = Type.getArgumentTypes(descriptor);
        int nodeArguments = 0;
        for (Type arg : args) {
            if (arg.getDescriptor().equals(self)) {
                nodeArguments++;
            } else if (!arg.getDescriptor().equals(OBJECT)
                    && arg.getSort() != Type.INT) {
                throw new IllegalArgumentException(
                        "OBJECT_GRAPH_UNSUPPORTED_ABI");
            }
        }
        // The return descriptor must be the owner type, Object, int or void.
        String result = Type.getReturnType(descriptor).getDescriptor();
        if (!result.equals(self)
                && !result.equals(OBJECT)
                && !result.equals("I")
                && !result.equals("V")) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_UNSUPPORTED_RETURN");
        }
        // Looks up the method by exact name and descriptor; a second match aborts instead of
        // silently picking one.
        MethodNode selected = null;
        for (MethodNode m : node.methods) {
            if (m.name.equals(method)
                    && m.desc.equals(descriptor)) {
                if (selected != null) {
                    throw new IllegalArgumentException(
                            "OBJECT_GRAPH_AMBIGUOUS");
                }
                selected = m;
            }
        }
        // Native and abstract methods have no instructions to replay, and synchronized methods or
        // any try/catch block fall outside the model, so all of these are refused.
        if (selected == null
                || (selected.access
                        & (ACC_NATIVE | ACC_ABSTRACT | ACC_SYNCHRONIZED)) != 0
                || !selected.tryCatchBlocks.isEmpty()) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_UNMODELED_METHOD");
        }
        // An instance method always has a receiver node, but a static method reaches the graph
        // only through owner-typed arguments, so it needs at least one.
        boolean staticMethod = (selected.access & ACC_STATIC) != 0;
        if (staticMethod && nodeArguments == 0) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_NO_GRAPH_INPUT");
        }
        // Indexes declared fields by name:descriptor so that each field instruction below can be
        // matched to its declaration and flags.
        Map<String, FieldNode> declarations = new HashMap<>();
        for (FieldNode field : node.fields) {
            String key = field.name + ":" + field.desc;
            if (declarations.put(key, field) != null) {
                throw new IllegalArgumentException(
                        "OBJECT_GRAPH_DUPLICATE_FIELD");
            }
        }
        LinkedHashMap<String, FieldSpec> fields =
                new LinkedHashMap<>();
        // Maps each instruction node, labels included, to its position by identity, so the jump
        // check can compare a target label with its jump.
        IdentityHashMap<AbstractInsnNode, Integer> positions =
                new IdentityHashMap<>();
        int index = 0;
        for (var insn : selected.instructions)
            positions.put(insn, index++);
        for (var insn : selected.instructions) {
            int op = insn.getOpcode();
            if (!allowed(op))
                throw new IllegalArgumentException(
                        "OBJECT_GRAPH_UNKNOWN_EFFECT_" + op);
            // A jump whose target sits at or before the jump is refused. Allowing only forward
            // branches rules out loops, so each replay terminates.
            if (insn instanceof JumpInsnNode branch
                    && positions.get(branch.label)
                            <= positions.get(insn)) {
                throw new IllegalArgumentException(
                        "OBJECT_GRAPH_BACKWARD_BRANCH_NEEDS_ORACLE");
            }
            // A field access counts only if it is GETFIELD or PUTFIELD on this exact class, names
            // a field declared here that is not static, final or volatile, and has a supported
            // type. Inherited fields fail the owner test.
            if (insn instanceof FieldInsnNode field) {
                String key = field.name + ":" + field.desc;
                FieldNode declared =
                        declarations.get(key);
                if (!(op == GETFIELD || op == PUTFIELD)
                        || !node.name.equals(field.owner)
                        || declared == null
                        || (declared.access
                                & (ACC_STATIC | ACC_FINAL | ACC_VOLATILE)) != 0
                        || !supportedField(
                                field.desc,
                                self)) {
                    throw new IllegalArgumentException(
                            "OBJECT_GRAPH_FOREIGN_OR_VOLATILE_FIELD");
                }
                // putIfAbsent keeps the first-use order. That order fixes fieldIndex in run, the
                // layout of the state trace, and the drift comparison in verify.
                fields.putIfAbsent(
                        key,
                        new FieldSpec(
                                field.name,
                                field.desc));
            }
        }
        // A method that touches no field has no graph effect to observe and is rejected.
        if (fields.isEmpty()) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_NO_OBSERVED_FIELD_EFFECT");
        }
        // BasicVerifier type-checks the stack and locals along every path; any analyzer failure
        // becomes OBJECT_GRAPH_INVALID_STACK with the original exception as cause.
        try {
            new Analyzer<BasicValue>(new BasicVerifier())
                    .analyze(node.name, selected);
        } catch (Exception invalid) {
            throw new IllegalArgumentException(
                    "OBJECT_GRAPH_INVALID_STACK",
                    invalid);
        }
        return new Model(
                node.name,
                method,
                descriptor,
                staticMethod,
                selected,
                List.copyOf(fields.values()),
                args);
    }
    /**
     * Returns true exactly when inspect accepts the task's image, method and descriptor; every
     * runtime or linkage failure maps to false.
     */
    public static boolean supports(
            MaintenanceCapabilityAutobuilder.Task task) {
        try {
            inspect(
                    task.callbackImage(),
                    task.method(),
                    task.descriptor());
            return true;
        } catch (RuntimeException | LinkageError unknown) {
            return false;
        }
    }
    /**
     * Builds a provider only for two learned step shapes, and returns null for unsupported tasks
     * or any other shape.
     */
    public static MaintenanceCapabilityAutobuilder.Provider
            forLearnedStep(
                    MaintenanceCapabilityAutobuilder.Task task,
                    MaintenanceRepairMethodKnowledge.Step step,
                    Store store,
                    Scope scope) {
        if (!supports(task)) return null;
        String role;
        // The role is chosen by exact set equality. requires {observed-node} with produces
        // {schema} gives "schema"; requires {schema} with produces {effect-verifier} gives
        // "effect-verifier". Extra elements in either set give null.
        if (step.requires()
                .equals(Set.of("observed-node"))
                && step.produces()
                        .equals(Set.of("schema"))) {
            role = "schema";
        } else if (step.requires()
                .equals(Set.of("schema"))
                && step.produces()
                        .equals(Set.of("effect-verifier"))) {
            role = "effect-verifier";
        } else return null;
        // The tool name embeds the first 16 characters of the task identity, so substring needs an
        // identity at least that long.
        var tool = new MaintenanceWorkflowPlanner.Tool(
                "observed-object-graph-" + role
                        + "-" + task.identity().substring(0, 16),
                step.requires(),
                step.produces(),
                3L);
        return new MaintenanceCapabilityAutobuilder.Provider(tool, (
                observed,
                prior) -> {
            // The provider runs later, so it first confirms that the observed task still has the
            // same identity and that the prior artifacts cover every required input.
            if (!observed.identity().equals(task.identity())
                    || !prior.keySet()
                            .containsAll(step.requires())) {
                throw new IOException(
                        "OBJECT_GRAPH_OBSERVATION_CHANGED");
            }
            // Schema role: re-inspects the observed bytes and digests VERSION, scope, task
            // identity and the field list's record text into the artifact id.
            if (role.equals("schema")) {
                Model model = inspect(
                        observed.callbackImage(),
                        observed.method(),
                        observed.descriptor());
                String id = Digests.sha256(
                        VERSION + "|" + scope.pack()
                                + "|" + scope.world()
                                + "|" + observed.identity()
                                + "|" + model.fields());
                return Map.of(
                        "schema",
                        new MaintenanceWorkflowPlanner.Artifact(
                                "schema",
                                id,
                                "current_bytecode_field_graph_schema_ao_local_no_grant"));
            }
            // Effect-verifier role: rebuilds a candidate with
            // MaintenanceGeneralIdentityFoundry.propose and verifies it. A failure propagates as
            // IOException; otherwise the artifact id is the evidence hash.
            var proposal = MaintenanceGeneralIdentityFoundry
                    .propose(
                            observed.callbackImage(),
                            observed.method(),
                            observed.descriptor());
            var verified = verify(
                    observed,
                    proposal.image(),
                    store,
                    scope);
            return Map.of(
                    "effect-verifier",
                    new MaintenanceWorkflowPlanner.Artifact(
                            "effect-verifier",
                            verified.evidenceHash(),
                            "ao_local_generated_jvm_object_graph_effect_verifier_no_external_authority"));
        });
    }
    /**
     * Full check and persistence. It inspects both images and runs the sibling checks, then
     * replays probes on fresh shadows, hashes the transcript and stores shadows and receipt. Every
     * failure surfaces as IOException.
     */
    public static Verification verify(
            MaintenanceCapabilityAutobuilder.Task task,
            byte[] candidate,
            Store store,
            Scope scope) throws IOException {
        if (task == null
                || candidate == null
                || store == null
                || scope == null) {
            throw new IOException(
                    "OBJECT_GRAPH_MISSING_CANDIDATE");
        }
        try {
            byte[] original = task.callbackImage();
            Model source = inspect(
                    original,
                    task.method(),
                    task.descriptor());
            Model trial = inspect(
                    candidate,
                    task.method(),
                    task.descriptor());
            // Both images must agree on owner, touched fields in order, and staticness. Otherwise
            // probe bindings and state traces would not line up.
            if (!source.owner().equals(trial.owner())
                    || !source.fields()
                            .equals(trial.fields())
                    || source.isStatic() != trial.isStatic()) {
                throw new IOException(
                        "OBJECT_GRAPH_SOURCE_SCHEMA_DRIFT");
            }
            var proposal = MaintenanceGeneralIdentityFoundry
                    .propose(
                            original,
                            task.method(),
                            task.descriptor());
            // The candidate must differ from the original and be byte-identical to what propose
            // rebuilds from the original. Its write sites and reference sites must also pass the
            // two sibling foundries with exactly these status strings.
            if (Arrays.equals(original, candidate)
                    || proposal.image() == null
                    || !Arrays.equals(
                            candidate,
                            proposal.image())
                    || !"WRITE_SITES_PRESERVED_ONLY"
                            .equals(
                                    MaintenanceStateWriteWitnessFoundry
                                            .verifyCandidateWriteSites(
                                                    original,
                                                    candidate)
                                            .status())
                    || !"REFERENCE_SITES_PRESERVED_ONLY"
                            .equals(
                                    MaintenanceReferenceFootprintFoundry
                                            .verifyCandidateAccessSites(
                                                    original,
                                                    candidate)
                                            .status())) {
                throw new IOException(
                        "OBJECT_GRAPH_UNRECONSTRUCTIBLE_OR_DIFFERENT_EFFECT_SITES");
            }
            // Two alias outcomes are accepted. The exact status is recorded in the receipt as
            // alias_static_obligation, so an unresolved provenance change stays visible.
            String alias = MaintenanceAliasProvenanceFoundry
                    .verifyCandidateOrigins(
                            original,
                            candidate)
                    .status();
            if (!alias.equals(
                    "ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY")
                    && !alias.equals(
                            "ALIAS_PROVENANCE_UNRESOLVED_CHANGE_NEEDS_ORACLE")) {
                throw new IOException(
                        "OBJECT_GRAPH_INVALID_REFERENCE_PROVENANCE");
            }
            // Stage names keep the two shadow class names distinct, and each name also depends on
            // its image's hash.
            byte[] originalShadow = shadow(
                    source,
                    "Oracle",
                    original);
            byte[] candidateShadow = shadow(
                    trial,
                    "Candidate",
                    candidate);
            // Each shadow goes into its own Loader, so the two classes never share static state or
            // a namespace.
            Sandbox originalSandbox = load(
                    originalShadow,
                    source);
            Sandbox candidateSandbox = load(
                    candidateShadow,
                    trial);
            // Probes come from the source Model only; the drift check above ensures that trial has
            // the same argument layout.
            List<Probe> probes = probes(source);
            StringBuilder transcript = new StringBuilder(VERSION)
                    .append('|')
                    .append(task.identity());
            int completed = 0;
            // Any difference in returned text or final state aborts. Probes that end in an
            // exception still count toward the transcript but not toward completed.
            for (Probe probe : probes) {
                Trace before = run(
                        originalSandbox,
                        source,
                        probe);
                Trace after = run(
                        candidateSandbox,
                        trial,
                        probe);
                if (!before.equals(after)) {
                    throw new IOException(
                            "OBJECT_GRAPH_INDEPENDENT_ORACLE_MISMATCH");
                }
                if (!before.returned()
                        .startsWith("THROWS:")) {
                    completed++;
                }
                transcript.append('|')
                        .append(probe.identity())
                        .append("=>")
                        .append(before.returned())
                        .append(':')
                        .append(before.state());
            }
            // Replay agreement proves nothing if every probe threw, so at least one normal
            // completion is required.
            if (completed == 0) {
                throw new IOException(
                        "OBJECT_GRAPH_ONLY_EXCEPTIONS_NO_VALID_PATH");
            }
            String candidateHash = MaintenanceDynamicPrearmBridge
                    .rawSha(candidate);
            // The evidence hash binds scope, the source hash, the candidate hash and the full
            // transcript; it also names the three output files.
            String hash = Digests.sha256(
                    scope.pack() + "|" + scope.world()
                            + "|" + task.sourceHash()
                            + "|" + candidateHash
                            + "|" + transcript);
            String before = MaintenanceDynamicPrearmBridge
                    .rawSha(originalShadow);
            String after = MaintenanceDynamicPrearmBridge
                    .rawSha(candidateShadow);
            // The folder is relative, so it resolves against the Store's or process's base; the
            // shown code gives no absolute root.
            Path folder = Path.of(
                    "generated",
                    "maintenance",
                    "capabilities",
                    "object-graphs");
            Path oracle =
                    folder.resolve(hash + "-oracle.class");
            Path revision = folder.resolve(
                    hash + "-candidate.class");
            Path receipt =
                    folder.resolve(hash + ".witness");
            // Receipt text is fully determined by the inputs, so rerunning with identical inputs
            // reproduces it byte for byte.
            String text = VERSION + "\npack="
                    + scope.pack() + "\nworld="
                    + scope.world() + "\nsource="
                    + task.sourceHash() + "\ncandidate="
                    + candidateHash + "\noriginal_shadow="
                    + before + "\ncandidate_shadow="
                    + after + "\nwitnesses="
                    + probes.size()
                    + "\nnormal_paths="
                    + completed + "\nalias_static_obligation="
                    + alias + "\nevidence="
                    + hash
                    + "\nauthority=NONE_JVM_LAB_ONLY_NO_MINECRAFT_INSTALL\n";
            // Files already present under this hash must equal the new bytes and text. A rerun
            // therefore rewrites identical content, while any mismatch under the same name is
            // reported as drift.
            if ((store.exists(oracle)
                    && !Arrays.equals(
                            originalShadow,
                            store.readBytes(oracle)))
                    || (store.exists(revision)
                            && !Arrays.equals(
                                    candidateShadow,
                                    store.readBytes(
                                            revision)))
                    || (store.exists(receipt)
                            && !text.equals(store.read(
                                    receipt)))) {
                throw new IOException(
                        "OBJECT_GRAPH_PERSISTED_EVIDENCE_DRIFT");
            }
            store.write(oracle, originalShadow);
            store.write(revision, candidateShadow);
            store.text(receipt, text);
            return new Verification(
                    "OBJECT_GRAPH_INDEPENDENT_JVM_REPLAY_LAB_ONLY",
                    hash,
                    probes.size(),
                    before,
                    after);
        } catch (IOException failure) {
            throw failure;
        } catch (RuntimeException | LinkageError malformed) {
            throw new IOException(
                    "OBJECT_GRAPH_INVALID_OR_UNSUPPORTED_IMAGE",
                    malformed);
        }
    }
    /**
     * Lighter replay. It returns false on owner or field mismatch or on any trace difference, and
     * skips the staticness check, the sibling checks, the minimum of normal runs and persistence.
     */
    public static boolean behavioralProbeMatches(
            byte[] original,
            byte[] candidate,
            String method,
            String descriptor) throws IOException {
        try {
            Model source = inspect(
                    original,
                    method,
                    descriptor);
            Model trial = inspect(
                    candidate,
                    method,
                    descriptor);
            if (!source.owner().equals(trial.owner())
                    || !source.fields()
                            .equals(trial.fields())) {
                return false;
            }
            Sandbox sourceSandbox = load(
                    shadow(
                            source,
                            "SourceProbe",
                            original),
                    source);
            Sandbox trialSandbox = load(
                    shadow(
                            trial,
                            "TrialProbe",
                            candidate),
                    trial);
            for (Probe probe : probes(source)) {
                if (!run(
                        sourceSandbox,
                        source,
                        probe).equals(run(
                                trialSandbox,
                                trial,
                                probe))) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | LinkageError malformed) {
            throw new IOException(
                    "OBJECT_GRAPH_PROBE_UNSUPPORTED",
                    malformed);
        }
    }
    /**
     * Plain text replacement of the owner's descriptor. For example, with old owner a/Foo and new
     * owner g/X, "(La/Foo;I)La/Foo;" becomes "(Lg/X;I)Lg/X;".
     */
    private static String remap(
            String descriptor,
            String oldOwner,
            String newOwner) {
        return descriptor.replace(
                "L" + oldOwner + ";",
                "L" + newOwner + ";");
    }
    /**
     * Builds a standalone class holding the touched fields, a no-arg constructor and the method
     * renamed to compute, with every owner reference retargeted to the new name.
     */
    private static byte[] shadow(
            Model model,
            String stage,
            byte[] image) {
        // The name combines stage with the first 24 hex characters of a digest over the image hash
        // and descriptor, so identical input yields the same name each time.
        String name = "org/evrivel/generated/"
                + "objectgraph/"
                + stage
                + Digests.sha256(
                        MaintenanceDynamicPrearmBridge
                                        .rawSha(image)
                                + "|"
                                + model.desc())
                .substring(0, 24);
        // With COMPUTE_FRAMES, ASM may ask for the common superclass of the shadow type, which no
        // class loader can find yet. Because the shadow extends Object, answering Object whenever
        // it is involved is exact.
        ClassWriter writer =
                new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
                    @Override
                    protected String getCommonSuperClass(String type1, String type2) {
                        if (type1.equals(name) || type2.equals(name)) {
                            return "java/lang/Object";
                        }
                        return super.getCommonSuperClass(type1, type2);
                    }
                };
        writer.visit(
                V17,
                ACC_PUBLIC | ACC_FINAL,
                name,
                null,
                "java/lang/Object",
                null);
        // Fields are public so that run can set and read them via getField; owner-typed fields are
        // remapped to the shadow's own type.
        for (FieldSpec field : model.fields()) {
            writer.visitField(
                            ACC_PUBLIC,
                            field.name(),
                            remap(
                                    field.desc(),
                                    model.owner(),
                                    name),
                            null,
                            null)
                    .visitEnd();
        }
        // The constructor only calls Object.<init>; run relies on it to create nodes whose fields
        // it then sets directly.
        MethodVisitor ctor = writer.visitMethod(
                ACC_PUBLIC,
                "<init>",
                "()V",
                null,
                null);
        ctor.visitCode();
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(
                INVOKESPECIAL,
                "java/lang/Object",
                "<init>",
                "()V",
                false);
        ctor.visitInsn(RETURN);
        ctor.visitMaxs(0, 0);
        ctor.visitEnd();
        // Mutates the Model's own MethodNode. It renames the method, keeps only the static flag,
        // remaps the descriptor, and drops signatures, annotations, parameters and extra
        // attributes that could still name the old class.
        MethodNode method = model.method();
        method.name = "compute";
        method.access = ACC_PUBLIC
                | (model.isStatic()
                        ? ACC_STATIC
                        : 0);
        method.desc = remap(
                method.desc,
                model.owner(),
                name);
        method.signature = null;
        method.exceptions.clear();
        method.localVariables = null;
        method.visibleAnnotations = null;
        method.invisibleAnnotations = null;
        method.visibleTypeAnnotations = null;
        method.invisibleTypeAnnotations = null;
        method.visibleParameterAnnotations = null;
        method.invisibleParameterAnnotations =
                null;
        method.parameters = null;
        method.attrs = null;
        // Only field instructions name a class among the allowed opcodes, so retargeting their
        // owner and descriptor removes every remaining reference to the original class.
        for (var insn : method.instructions) {
            if (insn instanceof FieldInsnNode field) {
                field.owner = name;
                field.desc = remap(
                        field.desc,
                        model.owner(),
                        name);
            }
        }
        // Emits the rewritten method into the writer; COMPUTE_MAXS and COMPUTE_FRAMES derive its
        // stack sizes and frames.
        method.accept(writer);
        writer.visitEnd();
        return writer.toByteArray();
    }
    /**
     * Each instance is a fresh namespace whose parent is this class's loader. Passing a null name
     * to defineClass lets the name come from the bytes.
     */
    private static final class Loader
            extends ClassLoader {
        Loader() {
            super(MaintenanceObjectGraphEffectFoundry
                    .class.getClassLoader());
        }
        Class<?> define(byte[] bytes) {
            return defineClass(
                    null,
                    bytes,
                    0,
                    bytes.length);
        }
    }
    /**
     * Defines the shadow and locates compute. Parameter classes mirror remap: owner type maps to
     * the shadow class, int to int.class, and anything else to Object.class.
     */
    private static Sandbox load(
            byte[] image,
            Model model) throws IOException {
        try {
            Class<?> owner =
                    new Loader().define(image);
            Class<?>[] args = Arrays.stream(
                            model.args())
                    .map(t -> t.getDescriptor()
                                    .equals(
                                            model.self())
                            ? owner
                            : t.getSort()
                                            == Type.INT
                                    ? int.class
                                    : Object.class)
                    .toArray(Class[]::new);
            return new Sandbox(
                    owner,
                    owner.getDeclaredMethod(
                            "compute",
                            args));
        } catch (ReflectiveOperationException
                | LinkageError invalid) {
            throw new IOException(
                    "OBJECT_GRAPH_SHADOW_JVM_REJECTED",
                    invalid);
        }
    }
    /**
     * Builds a fixed probe list. Five shapes give ten probes; then each self argument gets a null
     * probe, each self pair an alias probe, each Object argument a null probe and a node probe,
     * and four int extremes follow. For example, 2 self, 1 Object and 1 int argument give
     * 10+2+1+2+4 = 19 probes.
     */
    private static List<Probe> probes(Model model) {
        int selfArgs = 0;
        int objectArgs = 0;
        int ints = 0;
        for (Type t : model.args()) {
            if (t.getDescriptor()
                    .equals(model.self())) {
                selfArgs++;
            } else if (t.getSort() == Type.INT) {
                ints++;
            } else {
                objectArgs++;
            }
        }
        int[] separate = new int[selfArgs];
        int[] objects = new int[objectArgs];
        int[] numbers = new int[ints];
        // Self arguments start on distinct nodes i % 4, so a fifth self argument shares node 0
        // with the first. Object arguments alternate between tokens 0 and 1.
        for (int i = 0; i < selfArgs; i++)
            separate[i] = i % 4;
        for (int i = 0; i < objectArgs; i++)
            objects[i] = i % 2;
        Arrays.fill(numbers, 1);
        ArrayList<Probe> result =
                new ArrayList<>();
        // Per shape: one probe with distinct bindings and receiver 0, and one with every self
        // argument on node 0 and receiver shape % 4, seeded shape + 13.
        for (int shape = 0; shape < 5; shape++) {
            result.add(new Probe(
                    separate,
                    objects,
                    numbers,
                    0,
                    shape,
                    shape));
            int[] same = new int[selfArgs];
            result.add(new Probe(
                    same,
                    objects,
                    numbers,
                    shape % 4,
                    shape,
                    shape + 13));
        }
        // Replaces exactly one self argument with null, leaving the others distinct.
        for (int i = 0; i < selfArgs; i++) {
            int[] partlyNull =
                    separate.clone();
            partlyNull[i] = -1;
            result.add(new Probe(
                    partlyNull,
                    objects,
                    numbers,
                    0,
                    i % 5,
                    31 + i));
        }
        // For each pair i < j, binds argument j to i's node to exercise aliasing; for example,
        // with three self args the pair (0,2) gives [0,1,0].
        for (int i = 0; i < selfArgs; i++) {
            for (int j = i + 1;
                    j < selfArgs;
                    j++) {
                int[] partial =
                        separate.clone();
                partial[j] = partial[i];
                result.add(new Probe(
                        partial,
                        objects,
                        numbers,
                        0,
                        j % 5,
                        47 + i + j));
            }
        }
        // First probe binds argument i to null, then the same array is changed to bind it to node
        // 2; the earlier probe keeps -1 because the constructor copied the array.
        for (int i = 0; i < objectArgs; i++) {
            int[] bindings =
                    objects.clone();
            bindings[i] = -1;
            result.add(new Probe(
                    separate,
                    bindings,
                    numbers,
                    0,
                    i % 5,
                    59 + i));
            bindings[i] = 2;
            result.add(new Probe(
                    separate,
                    bindings,
                    numbers,
                    0,
                    (i + 2) % 5,
                    67 + i));
        }
        // Every int argument takes 0, -1, MIN_VALUE or MAX_VALUE. floorMod maps these to patterns
        // 0, 4, 2 and 2, and the value also becomes the seed, so field seeds for MAX_VALUE wrap.
        for (int value : new int[] {
                0,
                -1,
                Integer.MIN_VALUE,
                Integer.MAX_VALUE }) {
            int[] special =
                    numbers.clone();
            Arrays.fill(special, value);
            result.add(new Probe(
                    separate,
                    objects,
                    special,
                    0,
                    Math.floorMod(
                            value,
                            5),
                    value));
        }
        return result;
    }
    /**
     * Replays one probe on a fresh graph and returns the observed result and the final field
     * state; reflective failures become IOException.
     */
    private static Trace run(
            Sandbox sandbox,
            Model model,
            Probe probe) throws IOException {
        try {
            // New nodes and tokens are made per call, so nothing written by one probe or shadow
            // can reach another.
            Object[] nodes = new Object[4];
            for (int i = 0;
                    i < nodes.length;
                    i++) {
                nodes[i] = sandbox.owner()
                        .getConstructor()
                        .newInstance();
            }
            Object[] tokens = {
                    new Object(),
                    new Object()
            };
            // Labels by identity as N0-N3 and T0-T1; labels rather than identity hashes keep
            // traces comparable across the two shadows.
            IdentityHashMap<Object, String>
                    ids =
                            new IdentityHashMap<>();
            for (int i = 0;
                    i < nodes.length;
                    i++)
                ids.put(nodes[i], "N" + i);
            for (int i = 0;
                    i < tokens.length;
                    i++)
                ids.put(tokens[i], "T" + i);
            int fieldIndex = 0;
            // Seeds each node field. An int field gets seed + 13n + fieldIndex; for seed 2, node
            // 1, first field the value is 15. Reference fields pick a target from (pattern + n +
            // fieldIndex) mod 5; for example, pattern 0 gives null for node 0 and a self-loop for
            // node 1.
            for (FieldSpec field : model.fields()) {
                Field mirror =
                        sandbox.owner().getField(
                                field.name());
                for (int n = 0;
                        n < nodes.length;
                        n++) {
                    if (field.desc().equals("I")) {
                        mirror.setInt(
                                nodes[n],
                                probe.initialSeed()
                                        + n * 13
                                        + fieldIndex);
                    } else if (field.desc()
                            .equals(model.self())) {
                        Object target =
                                switch (Math.floorMod(
                                        probe.graphPattern()
                                                + n + fieldIndex,
                                        5)) {
                                    case 0 -> null;
                                    case 1 -> nodes[n];
                                    case 2 -> nodes[(n + 1)
                                            % nodes.length];
                                    case 3 -> nodes[2];
                                    default -> nodes[(n + 2)
                                            % nodes.length];
                                };
                        mirror.set(
                                nodes[n],
                                target);
                    } else {
                        Object target =
                                switch (Math.floorMod(
                                        probe.graphPattern()
                                                + n + fieldIndex,
                                        5)) {
                                    case 0 -> null;
                                    case 1 -> nodes[n];
                                    case 2 -> nodes[2];
                                    case 3 -> tokens[0];
                                    default -> tokens[1];
                                };
                        mirror.set(
                                nodes[n],
                                target);
                    }
                }
                fieldIndex++;
            }
            // Arguments are filled in declaration order, each kind consuming its own probe array
            // through a separate counter.
            Object[] args =
                    new Object[model.args().length];
            int selfIndex = 0;
            int objectIndex = 0;
            int integerIndex = 0;
            for (int i = 0;
                    i < args.length;
                    i++) {
                Type t = model.args()[i];
                if (t.getDescriptor().equals(
                        model.self())) {
                    int bind = probe.selfBindings()[
                            selfIndex++];
                    args[i] = bind < 0
                            ? null
                            : nodes[bind];
                } else if (t.getSort()
                        == Type.INT) {
                    args[i] = probe
                            .integers()[
                                    integerIndex++];
                } else {
                    // Object arguments: -1 gives null, 0 or 1 a token, and any larger value
                    // nodes[value % 4], which is node 2 for the bindings produced above.
                    int bind = probe.objectBindings()[
                            objectIndex++];
                    args[i] = bind == -1
                            ? null
                            : bind < 2
                                    ? tokens[bind]
                                    : nodes[bind
                                            % nodes.length];
                }
            }
            // Instance methods run on the probe's receiver node; static methods get null, which
            // invoke ignores.
            Object receiver =
                    model.isStatic()
                            ? null
                            : nodes[
                                    probe.receiver()];
            String output;
            // Exceptions thrown by compute arrive wrapped in InvocationTargetException; only the
            // cause's class name is recorded, so messages do not affect the comparison.
            try {
                Object value = sandbox.method()
                        .invoke(receiver, args);
                // Void is detected from the descriptor because invoke returns null for void. An
                // Integer result is an int return; anything else is labelled by identity.
                if (Type.getReturnType(model.desc())
                        .getSort()
                        == Type.VOID) {
                    output = "VOID";
                } else if (value instanceof
                        Integer integer) {
                    output = "I:" + integer;
                } else {
                    output = "R:"
                            + ref(ids, value);
                }
            } catch (InvocationTargetException
                    thrown) {
                output = "THROWS:"
                        + thrown.getCause()
                                .getClass()
                                .getName();
            }
            // State covers every node and every touched field in Model order, so writes to
            // unreferenced nodes are also compared.
            StringBuilder state =
                    new StringBuilder();
            for (int i = 0;
                    i < nodes.length;
                    i++) {
                for (FieldSpec field : model
                        .fields()) {
                    Object value =
                            sandbox.owner()
                                    .getField(field.name())
                                    .get(nodes[i]);
                    state.append('N')
                            .append(i)
                            .append('.');
                    state.append(field.name())
                            .append('=');
                    state.append(
                            value instanceof
                                    Integer integer
                                            ? "I:"
                                                    + integer
                                            : "R:"
                                                    + ref(
                                                            ids,
                                                            value));
                    state.append(';');
                }
            }
            return new Trace(
                    output,
                    state.toString());
        } catch (ReflectiveOperationException
                invalid) {
            throw new IOException(
                    "OBJECT_GRAPH_SHADOW_INVOCATION_FAILED",
                    invalid);
        }
    }
    /**
     * Maps null to NULL, a graph object to its label, and any object not created in this run to
     * UNKNOWN_IDENTITY.
     */
    private static String ref(
            IdentityHashMap<Object, String>
                    identities,
            Object value) {
        if (value == null)
            return "NULL";
        return identities.getOrDefault(
                value,
                "UNKNOWN_IDENTITY");
    }
}
