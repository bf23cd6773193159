/*
 * Confirms, by running both on the current JVM, that a candidate rewrite of one static callback
 * method treats object and array references the same way as the source on generated inputs.
 * inspect admits only static methods over Object[], Object and int parameters built from a fixed
 * opcode set with forward-only jumps. verify requires the candidate to pass the structural and
 * alias guards and to equal what MaintenanceGeneralIdentityFoundry.propose rebuilds from the
 * source. It then loads each method into its own generated class and compares the two on the same
 * probes. Matching outcomes are hashed into evidence stored write-once, and forLearnedStep exposes
 * the schema and verifier steps as workflow providers.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/** Independent current-JVM evidence for observed object/array moves. */
public final class MaintenanceReferenceEffectFoundry {
  /**
   * VERSION is mixed into every fingerprint, evidence string and receipt, so changing it changes
   * all hashes; ARRAY and OBJECT are the only reference descriptors shape and execute accept.
   */
  private static final String VERSION = "AO_REFERENCE_EFFECT_INDEPENDENT_JVM_V1", ARRAY = "[Ljava/lang/Object;", OBJECT = "Ljava/lang/Object;";

  private MaintenanceReferenceEffectFoundry() {}

  /**
   * Parameter counts by kind plus the full argument types in declaration order; execute walks
   * arguments to hand each parameter the next binding of its kind.
   */
  private record Shape(int arrays, int objects, int ints, Type[] arguments, String descriptor) {}

  /**
   * One input scenario: content gives each probe array's slots as token ids, negative meaning a
   * null slot; arrayBinding picks for each Object[] parameter the array it receives, negative
   * meaning null; objectBinding gives each Object parameter a token id, -1 for null, or -2 - k to
   * pass array k itself; scalars are the int arguments.
   */
  private record Probe(int[][] content, int[] arrayBinding, int[] objectBinding, int[] scalars) {
    /**
     * Deep copies every input so no probe shares an array with its caller or another probe, even
     * though probes builds many of them from the same base arrays.
     */
    Probe {
      content = Arrays.stream(content).map(int[]::clone).toArray(int[][]::new);
      arrayBinding = arrayBinding.clone();
      objectBinding = objectBinding.clone();
      scalars = scalars.clone();
    }

    /**
     * Textual key of the whole scenario, appended to the evidence before each outcome so the hash
     * covers inputs as well as results.
     */
    String identity() {
      return Arrays.deepToString(content) + Arrays.toString(arrayBinding) + Arrays.toString(objectBinding) + Arrays.toString(scalars);
    }
  }

  /**
   * Outcome of one run: result is VOID, I:n, R:label or THROWS:class name, state lists every probe
   * array's final slots; record equality compares both.
   */
  private record Trace(String result, String state) {}

  /**
   * Success result: evidenceHash covers scope, source hash, candidate hash and every probe
   * outcome, the shadow hashes identify the two generated classes, and witnesses is the probe
   * count.
   */
  public record Verification(String status, String evidenceHash, String originalShadowHash, String candidateShadowHash, int witnesses) {}

  private static Shape shape(String descriptor) {
    try {
      var args = Type.getArgumentTypes(descriptor);
      int arrays = 0, objects = 0, ints = 0;
      for (Type type : args)
        if (ARRAY.equals(type.getDescriptor())) arrays++;
        else if (OBJECT.equals(type.getDescriptor())) objects++;
        else if (type.getSort() == Type.INT) ints++;
        else return null;
      String ret = Type.getReturnType(descriptor).getDescriptor();
      if (arrays + objects == 0
          || !(ret.equals("V") || ret.equals("I") || ret.equals(ARRAY) || ret.equals(OBJECT))) return null;
      return new Shape(arrays, objects, ints, args, descriptor);
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Opcode whitelist of constants, int locals, Object array element access and length, stack
   * shuffles, int add, subtract and bitwise ops, jumps and returns; negative values are ASM
   * labels, line numbers and frames, which carry no behaviour. No field, invocation, allocation or
   * monitor opcode is admitted, so a method can reach only its arguments.
   */
  private static boolean allowed(int op) {
    if (op < 0) return true;
    return op == Opcodes.NOP || op == Opcodes.ACONST_NULL ||
        op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5 ||
        op == Opcodes.BIPUSH || op == Opcodes.SIPUSH || op == Opcodes.ILOAD ||
        op == Opcodes.ALOAD || op == Opcodes.ISTORE || op == Opcodes.ASTORE || op == Opcodes.IINC ||
        op == Opcodes.AALOAD || op == Opcodes.AASTORE || op == Opcodes.ARRAYLENGTH || op == Opcodes.POP ||
        op == Opcodes.DUP || op == Opcodes.DUP_X1 || op == Opcodes.DUP_X2 || op == Opcodes.SWAP ||
        op == Opcodes.IADD || op == Opcodes.ISUB || op == Opcodes.IAND || op == Opcodes.IOR || op == Opcodes.IXOR ||
        op >= Opcodes.IFEQ && op <= Opcodes.IF_ACMPNE || op == Opcodes.GOTO ||
        op == Opcodes.IFNULL || op == Opcodes.IFNONNULL || op == Opcodes.IRETURN || op == Opcodes.ARETURN || op == Opcodes.RETURN;
  }

  /**
   * Parses the class and returns the single named method only if the probes can drive it; each
   * rejection is an IllegalArgumentException whose message names the reason, and names starting
   * with < are refused so constructors and class initializers never qualify.
   */
  private static MethodNode inspect(byte[] image, String method, String descriptor) {
    if (image == null || image.length < 8 || image.length > 8 * 1024 * 1024 || method == null || method.startsWith("<") || shape(descriptor) == null)
      throw new IllegalArgumentException("REFERENCE_EFFECT_UNSUPPORTED_ABI");
    var tree = new ClassNode(Opcodes.ASM9);
    // Debug info and stack map frames are skipped here; shadow recomputes frames when it rewrites
    // the method.
    new ClassReader(image).accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    MethodNode match = null;
    // Name and descriptor must both match, and a second match is refused rather than picking one.
    for (var m : tree.methods) if (method.equals(m.name) && descriptor.equals(m.desc)) {
      if (match != null) throw new IllegalArgumentException("REFERENCE_EFFECT_AMBIGUOUS_METHOD");
      match = m;
    }
    // The method must be static, with no abstract, native or synchronized flag and no exception
    // handlers, so its behaviour depends only on its arguments and any throw escapes to execute.
    if (match == null || (match.access & Opcodes.ACC_STATIC) == 0 || (match.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0 || !match.tryCatchBlocks.isEmpty())
      throw new IllegalArgumentException("REFERENCE_EFFECT_FOREIGN_STATE_OR_HANDLER");
    // Each node, labels included, gets its list position by identity, so a jump's target label can
    // be ordered against the jump itself.
    var positions = new IdentityHashMap<AbstractInsnNode, Integer>();
    int pos = 0;
    for (var node : match.instructions) positions.put(node, pos++);
    boolean hasReferenceEffect = false;
    for (var insn : match.instructions) {
      int op = insn.getOpcode();
      if (!allowed(op)) throw new IllegalArgumentException("REFERENCE_EFFECT_UNKNOWN_OPCODE_" + op);
      // Array element reads and writes, reference returns and reference comparisons or null tests
      // mark the method as observably handling references; a method with none is refused after the
      // scan.
      if (op == Opcodes.AALOAD || op == Opcodes.AASTORE || op == Opcodes.ARETURN ||
          op == Opcodes.IF_ACMPEQ || op == Opcodes.IF_ACMPNE || op == Opcodes.IFNULL || op == Opcodes.IFNONNULL)
        hasReferenceEffect = true;
      // A jump whose target sits at or before the jump is refused, so control only moves forward
      // and every run ends within one pass over the instructions.
      if (insn instanceof JumpInsnNode j && positions.get(j.label) <= positions.get(insn))
        throw new IllegalArgumentException("REFERENCE_EFFECT_UNBOUNDED_CONTROL_FLOW");
    }
    if (!hasReferenceEffect) throw new IllegalArgumentException("REFERENCE_EFFECT_NO_OBSERVED_REFERENCE_EFFECT");
    try {
      // ASM's BasicVerifier simulates operand stack and locals; any analysis failure is reported
      // as an unverified stack.
      new Analyzer<>(new BasicVerifier()).analyze(tree.name, match);
    } catch (Exception malformed) {
      throw new IllegalArgumentException("REFERENCE_EFFECT_UNVERIFIED_STACK", malformed);
    }
    return match;
  }

  /**
   * True exactly when inspect accepts the task's callback; a linkage error during parsing also
   * counts as unsupported.
   */
  public static boolean supports(MaintenanceCapabilityAutobuilder.Task task) {
    try {
      inspect(task.callbackImage(), task.method(), task.descriptor());
      return true;
    } catch (RuntimeException | LinkageError invalid) {
      return false;
    }
  }

  /**
   * Builds a provider only for a learned step whose requires and produces sets exactly match one
   * of two roles, observed-node to schema or schema to effect-verifier; any other step, or a task
   * inspect rejects, gives null. The id joins the role with the first 16 characters of the task
   * identity.
   */
  public static MaintenanceCapabilityAutobuilder.Provider forLearnedStep(MaintenanceCapabilityAutobuilder.Task task,
      MaintenanceRepairMethodKnowledge.Step step, Store store, Scope scope) {
    if (!supports(task)) return null;
    String role;
    if (step.requires().equals(Set.of("observed-node")) && step.produces().equals(Set.of("schema"))) role = "schema";
    else if (step.requires().equals(Set.of("schema")) && step.produces().equals(Set.of("effect-verifier"))) role = "effect-verifier";
    else return null;
    String id = "observed-reference-" + role + "-" + task.identity().substring(0, 16);
    var contract = new MaintenanceWorkflowPlanner.Tool(id, step.requires(), step.produces(), 3);
    // At run time the provider insists the observation is the task it was built for and that every
    // required input is already in prior, otherwise it reports drift.
    return new MaintenanceCapabilityAutobuilder.Provider(contract, (observed, prior) -> {
      if (!observed.identity().equals(task.identity()) || !prior.keySet().containsAll(step.requires()))
        throw new IOException("REFERENCE_EFFECT_CURRENT_OBSERVATION_DRIFT");
      if (role.equals("schema")) {
        var checked = inspect(observed.callbackImage(), observed.method(), observed.descriptor());
        // The schema fingerprint binds version, scope pack and world, task identity and
        // instruction count; it records no behaviour.
        String fingerprint = Digests.sha256(VERSION + "|" + scope.pack() + "|" + scope.world() + "|" + observed.identity() + "|" + checked.instructions.size());
        return Map.of("schema", new MaintenanceWorkflowPlanner.Artifact("schema", fingerprint, "ao_local_current_jvm_reference_effect_schema_no_grant"));
      }
      // The verifier role regenerates the candidate with MaintenanceGeneralIdentityFoundry.propose
      // and runs the full verify on it; the artifact carries the evidence hash and candidate
      // shadow hash.
      var result = verify(observed, MaintenanceGeneralIdentityFoundry.propose(
          observed.callbackImage(), observed.method(), observed.descriptor()).image(), store, scope);
      return Map.of("effect-verifier", new MaintenanceWorkflowPlanner.Artifact("effect-verifier", result.evidenceHash(),
          "ao_local_generated_jvm_reference_effect_verifier_no_external_authority:" + result.candidateShadowHash()));
    });
  }

  /**
   * Runs the whole check and returns a Verification or throws IOException; IOExceptions pass
   * through unchanged, while runtime and linkage failures, including every inspect rejection,
   * become REFERENCE_EFFECT_UNSUPPORTED_OR_INVALID_BYTECODE.
   */
  public static Verification verify(MaintenanceCapabilityAutobuilder.Task task, byte[] candidate,
      Store store, Scope scope) throws IOException {
    if (task == null || candidate == null || store == null || scope == null) throw new IOException("REFERENCE_EFFECT_NO_INDEPENDENT_CANDIDATE");
    try {
      byte[] source = task.callbackImage();
      // Source and candidate must both pass inspect for the same method name and descriptor before
      // any other work.
      var baseline = inspect(source, task.method(), task.descriptor());
      var alternative = inspect(candidate, task.method(), task.descriptor());
      // structural and alias checkers are guards, not the oracle
      String aliasStatus = MaintenanceAliasProvenanceFoundry.verifyCandidateOrigins(source, candidate).status();
      // The candidate must differ from the source and the write-site and reference-site checks
      // must report their preserved status. Because && binds tighter than ||, the alias clause
      // fails only when the status is neither accepted value; the accepted value is also written
      // to the receipt.
      if (java.util.Arrays.equals(source, candidate) ||
          !"WRITE_SITES_PRESERVED_ONLY".equals(MaintenanceStateWriteWitnessFoundry.verifyCandidateWriteSites(source, candidate).status()) ||
          !"REFERENCE_SITES_PRESERVED_ONLY".equals(MaintenanceReferenceFootprintFoundry.verifyCandidateAccessSites(source, candidate).status()) ||
          !"ALIAS_POSSIBLE_ORIGINS_PRESERVED_ONLY".equals(aliasStatus) &&
              !"ALIAS_PROVENANCE_UNRESOLVED_CHANGE_NEEDS_ORACLE".equals(aliasStatus)) throw new IOException("REFERENCE_EFFECT_INDEPENDENT_STRUCTURAL_GUARDS_FAILED");
      // The candidate counts only if it is byte-for-byte what propose produces from the source, so
      // the oracle below judges that generator's output and nothing else.
      var recreated = MaintenanceGeneralIdentityFoundry.propose(source, task.method(), task.descriptor());
      if (recreated.image() == null || !java.util.Arrays.equals(recreated.image(), candidate)) throw new IOException("REFERENCE_EFFECT_CANDIDATE_NOT_RECONSTRUCTIBLE");
      // Each method gets its own generated class, Base and Trial, so both can be loaded and called
      // side by side.
      byte[] originalShadow = shadow(baseline, task.descriptor(), "Base", source);
      byte[] candidateShadow = shadow(alternative, task.descriptor(), "Trial", candidate);
      Method original = load(originalShadow, task.descriptor()), trial = load(candidateShadow, task.descriptor());
      var abi = shape(task.descriptor());
      // Probes depend only on the descriptor's shape, so both methods receive identical scenarios.
      var probes = probes(abi);
      if (probes.isEmpty()) throw new IOException("REFERENCE_EFFECT_NO_INDEPENDENT_INPUTS");
      var evidence = new StringBuilder(VERSION).append('|').append(task.identity());
      // The first probe whose return value, thrown exception type or final array contents differ
      // stops verification; otherwise each probe and its outcome join the evidence.
      for (var probe : probes) {
        var expected = execute(original, abi, probe);
        var found = execute(trial, abi, probe);
        if (!expected.equals(found)) throw new IOException("REFERENCE_EFFECT_INDEPENDENT_ORACLE_MISMATCH");
        evidence.append('|').append(probe.identity()).append("=>").append(expected.result()).append(':').append(expected.state());
      }
      // The evidence hash binds scope, source hash, candidate bytes and every probe outcome, and
      // also names the three files below.
      String hash = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + task.sourceHash() + "|" +
          MaintenanceDynamicPrearmBridge.rawSha(candidate) + "|" + evidence);
      String before = MaintenanceDynamicPrearmBridge.rawSha(originalShadow), after = MaintenanceDynamicPrearmBridge.rawSha(candidateShadow);
      var folder = Path.of("generated", "maintenance", "capabilities", "reference-effects");
      var originalFile = folder.resolve(hash + "-oracle.class");
      var candidateFile = folder.resolve(hash + "-candidate.class");
      var witnessFile = folder.resolve(hash + ".witness");
      String receipt = VERSION + "\npack=" + scope.pack() + "\nworld=" + scope.world() + "\nsource=" + task.sourceHash() +
          "\ncandidate=" + MaintenanceDynamicPrearmBridge.rawSha(candidate) + "\noriginal_shadow=" + before +
          "\ncandidate_shadow=" + after + "\nwitnesses=" + probes.size() +
          "\nalias_static_obligation=" + aliasStatus + "\nevidence=" + hash + "\nauthority=NONE_JVM_LAB_ONLY_NO_MINECRAFT_INSTALL\n";
      // Files are write-once per hash: an existing file with different contents is drift and
      // nothing is overwritten, while identical contents are accepted again.
      if (store.exists(originalFile) && !java.util.Arrays.equals(originalShadow, store.readBytes(originalFile)) ||
          store.exists(candidateFile) && !java.util.Arrays.equals(candidateShadow, store.readBytes(candidateFile)) ||
          store.exists(witnessFile) && !receipt.equals(store.read(witnessFile))) throw new IOException("REFERENCE_EFFECT_PERSISTED_EVIDENCE_DRIFT");
      store.write(originalFile, originalShadow); store.write(candidateFile, candidateShadow); store.text(witnessFile, receipt);
      // Both class files are read back after writing and must equal the bytes just generated; the
      // receipt is not re-read.
      if (!java.util.Arrays.equals(originalShadow, store.readBytes(originalFile)) || !java.util.Arrays.equals(candidateShadow, store.readBytes(candidateFile)))
        throw new IOException("REFERENCE_EFFECT_PERSISTED_BYTECODE_DRIFT");
      return new Verification("REFERENCE_EFFECT_INDEPENDENT_JVM_REPLAY_VERIFIED_LAB_ONLY", hash, before, after, probes.size());
    } catch (IOException invalid) {
      throw invalid;
    } catch (RuntimeException | LinkageError invalid) {
      throw new IOException("REFERENCE_EFFECT_UNSUPPORTED_OR_INVALID_BYTECODE", invalid);
    }
  }

  /**
   * Rewrites the parsed method in place into public static compute inside a fresh public final
   * class extending Object, stripping signature, declared exceptions, locals, annotations,
   * attributes and parameter metadata. The class name joins kind with the first 24 characters of a
   * hash over the image hash and descriptor, so Base and Trial never share a name. Maxima and
   * frames are recomputed because inspect skipped frames.
   */
  private static byte[] shadow(MethodNode observed, String desc, String kind, byte[] image) {
    String name = "org/evrivel/generated/reference/" + kind +
        Digests.sha256(MaintenanceDynamicPrearmBridge.rawSha(image) + "|" + desc).substring(0, 24);
    observed.name = "compute"; observed.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC; observed.signature = null;
    observed.exceptions.clear(); observed.localVariables = null; observed.visibleAnnotations = null;
    observed.invisibleAnnotations = null; observed.visibleTypeAnnotations = null; observed.invisibleTypeAnnotations = null;
    observed.visibleParameterAnnotations = null; observed.invisibleParameterAnnotations = null; observed.attrs = null; observed.parameters = null;
    var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, name, null, "java/lang/Object", null);
    observed.accept(writer); writer.visitEnd();
    return writer.toByteArray();
  }

  /**
   * load creates a new loader for every class, keeping the two shadows apart; a null name lets the
   * class bytes supply it.
   */
  private static final class Loader extends ClassLoader {
    Loader() { super(MaintenanceReferenceEffectFoundry.class.getClassLoader()); }
    Class<?> define(byte[] bytes) { return defineClass(null, bytes, 0, bytes.length); }
  }

  /**
   * Maps each descriptor parameter to a reflection class, int to int, array to Object[] and
   * anything else to Object, which shape has already narrowed to Object, then defines the bytes
   * and looks up compute with those types; either failure becomes
   * REFERENCE_EFFECT_SHADOW_JVM_REJECTED.
   */
  private static Method load(byte[] bytes, String descriptor) throws IOException {
    try {
      Class<?>[] types = Arrays.stream(Type.getArgumentTypes(descriptor)).map(t -> switch (t.getSort()) {
        case Type.INT -> int.class; case Type.ARRAY -> Object[].class; default -> Object.class;
      }).toArray(Class<?>[]::new);
      return new Loader().define(bytes).getDeclaredMethod("compute", types);
    } catch (LinkageError | ReflectiveOperationException invalid) { throw new IOException("REFERENCE_EFFECT_SHADOW_JVM_REJECTED", invalid); }
  }

  /**
   * Builds scenarios from the shape alone. For 2 arrays, 1 object and 1 int this yields 14 probes:
   * 1 baseline, 2 aliasing, 2 single nulls, 1 all-null, 1 null object, 2 object-as-array, 3
   * lengths and 2 extreme ints.
   */
  private static List<Probe> probes(Shape shape) {
    int arrayCount = shape.arrays(), objectCount = shape.objects(), ints = shape.ints();
    ArrayList<Probe> result = new ArrayList<>();
    // Baseline array i holds tokens 3i, 1, 3i+2, so every array shares token 1 in slot 1 while
    // other slots stay distinct, e.g. {0,1,2} and {3,1,5}; objects get tokens 30 onward and every
    // int is 1.
    int[][] base = new int[arrayCount][]; for (int i = 0; i < arrayCount; i++) base[i] = new int[] { i * 3, 1, i * 3 + 2 };
    int[] distinct = new int[arrayCount]; for (int i = 0; i < arrayCount; i++) distinct[i] = i;
    int[] objects = new int[objectCount]; for (int i = 0; i < objectCount; i++) objects[i] = 30 + i;
    int[] scalars = new int[ints]; Arrays.fill(scalars, 1); result.add(new Probe(base, distinct, objects, scalars));
    if (arrayCount > 1) {                               // all arrays aliased, then each aliased pair
      int[] all = new int[arrayCount]; result.add(new Probe(base, all, objects, scalars));
      for (int i = 0; i < arrayCount; i++) for (int j = i + 1; j < arrayCount; j++) {
        // For the pair (i, j) only parameter j is redirected to array i, e.g. with 3 arrays the
        // pair (0, 2) gives bindings 0, 1, 0.
        int[] pair = distinct.clone(); pair[j] = i; result.add(new Probe(base, pair, objects, scalars));
      }
    }
    // Each array parameter alone becomes null, then all of them together.
    for (int i = 0; i < arrayCount; i++) { int[] variant = distinct.clone(); variant[i] = -1; result.add(new Probe(base, variant, objects, scalars)); }
    if (arrayCount > 0) { int[] allNull = new int[arrayCount]; Arrays.fill(allNull, -1); result.add(new Probe(base, allNull, objects, scalars)); }
    // Each object parameter alone becomes null; with two or more, all then receive token 30 so
    // they alias.
    for (int i = 0; i < objectCount; i++) { int[] variant = objects.clone(); variant[i] = -1; result.add(new Probe(base, distinct, variant, scalars)); }
    if (objectCount > 1) { int[] aliased = new int[objectCount]; Arrays.fill(aliased, 30); result.add(new Probe(base, distinct, aliased, scalars)); }
    // Binding -2 - j hands object parameter i array j itself, e.g. -3 passes array 1.
    for (int i = 0; i < objectCount; i++) for (int j = 0; j < arrayCount; j++) {
      int[] bound = objects.clone(); bound[i] = -2 - j; result.add(new Probe(base, distinct, bound, scalars));
    }
    for (int size : new int[] { 0, 1, 4 }) {            // arrays of length 0, 1 and 4
      // Slot j of array i holds token (i + j) mod 4, except slot 1 of length-4 arrays, which is
      // null; every object gets token 0, which array 0 holds in slot 0 for lengths 1 and 4, and
      // every int becomes 0, -1 or 3 for lengths 0, 1 and 4.
      int[][] changed = new int[arrayCount][]; for (int i = 0; i < arrayCount; i++) { changed[i] = new int[size]; for (int j = 0; j < size; j++) changed[i][j] = (size == 4 && j == 1) ? -1 : (i + j) % 4; }
      int[] obj = objects.clone(); Arrays.fill(obj, 0); int[] intsNow = scalars.clone(); Arrays.fill(intsNow, size == 0 ? 0 : size == 1 ? -1 : 3);
      result.add(new Probe(changed, distinct, obj, intsNow));
    }
    // All int parameters are set to Integer.MIN_VALUE together, then to MAX_VALUE, with baseline
    // references.
    if (ints > 0) for (int extreme : new int[] { Integer.MIN_VALUE, Integer.MAX_VALUE }) { int[] args = scalars.clone(); Arrays.fill(args, extreme); result.add(new Probe(base, distinct, objects, args)); }
    return result;
  }

  /**
   * Materialises a probe as one fresh Object per token id labelled Tn and one Object[] per array
   * labelled An, calls the method statically and records the outcome by label, so runs using
   * different objects still compare by identity.
   */
  private static Trace execute(Method method, Shape shape, Probe probe) throws IOException {
    var arrays = new Object[shape.arrays()][];
    // Negative ids add no token; the baseline with 2 arrays and 1 object peaks at 30, giving 31
    // tokens.
    int maxToken = 0; for (int[] content : probe.content()) for (int id : content) maxToken = Math.max(maxToken, id);
    for (int bind : probe.objectBinding()) maxToken = Math.max(maxToken, bind);
    Object[] tokens = new Object[maxToken + 1]; for (int i = 0; i < tokens.length; i++) tokens[i] = new Object();
    var ids = new IdentityHashMap<Object, String>(); for (int i = 0; i < tokens.length; i++) ids.put(tokens[i], "T" + i);
    for (int i = 0; i < arrays.length; i++) {
      int[] content = probe.content()[i]; arrays[i] = new Object[content.length];
      for (int j = 0; j < content.length; j++) if (content[j] >= 0) arrays[i][j] = tokens[content[j]];
      ids.put(arrays[i], "A" + i);
    }
    // Each parameter takes the next binding of its own kind in declaration order, so for
    // (I[Ljava/lang/Object;Ljava/lang/Object;) the int, array and object counters each advance
    // once.
    Object[] args = new Object[shape.arguments().length]; int arrayIndex = 0, objectIndex = 0, scalarIndex = 0;
    for (int i = 0; i < args.length; i++) {
      String kind = shape.arguments()[i].getDescriptor();
      if (kind.equals(ARRAY)) { int bind = probe.arrayBinding()[arrayIndex++]; args[i] = bind < 0 ? null : arrays[bind]; }
      else if (kind.equals(OBJECT)) { int bind = probe.objectBinding()[objectIndex++]; args[i] = bind == -1 ? null : bind <= -2 ? arrays[-2 - bind] : tokens[bind]; }
      else args[i] = probe.scalars()[scalarIndex++];
    }
    String value;
    try {
      var returned = method.invoke(null, args);
      // Return kind comes from the descriptor, not the value, so a void method records VOID
      // whatever invoke returns; an int return arrives boxed as Integer.
      if (Type.getReturnType(shape.descriptor()).getSort() == Type.VOID) value = "VOID";
      else if (returned instanceof Integer number) value = "I:" + number;
      else value = "R:" + reference(ids, returned);
    } catch (InvocationTargetException thrown) {
      // A throw from the method is an outcome recorded by exception class only, so both runs must
      // fail with the same type but may differ in message.
      value = "THROWS:" + thrown.getCause().getClass().getName();
    } catch (ReflectiveOperationException invalid) { throw new IOException("REFERENCE_EFFECT_JVM_INVOCATION_FAILED", invalid); }
    // State covers every probe array after the call, bound or not, e.g. A0=T0,T1,NULL,; so writes
    // through any alias show up.
    var state = new StringBuilder();
    for (int i = 0; i < arrays.length; i++) {
      state.append('A').append(i).append('=');
      for (Object item : arrays[i]) state.append(reference(ids, item)).append(',');
      state.append(';');
    }
    return new Trace(value, state.toString());
  }

  /**
   * Labels a reference by identity: NULL for null, its T or A label for a probe object, and
   * UNRECOGNIZED_REFERENCE for anything the probe did not create.
   */
  private static String reference(IdentityHashMap<Object, String> ids, Object item) {
    if (item == null) return "NULL"; return ids.getOrDefault(item, "UNRECOGNIZED_REFERENCE");
  }
}
