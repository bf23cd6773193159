/*
 * Compares two class images by running one named static method from each on the same set of
 * int-array probes and reporting whether the results match. Each image passes through
 * isolatedMethod and isolate, which check the method's opcodes and jumps, rename it to compute and
 * rebuild it alone in a new class. executable then defines that class in a fresh loader. execute
 * runs the method against copies of a probe's arrays and produces a Trace. compare checks the
 * traces against each other and against the coverage rules. verifyObserved replays one image
 * against itself and writes or checks a receipt.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/** Diagnostics for static methods taking int[] and int arguments and returning int, int[] or void.
  * The method is copied into an isolated, stack-verified shadow class (backward jumps are rejected) and executed
  * against fresh copies of probe arrays, covering disjoint, pairwise-aliased and null array bindings.
  * Receipts record the outcome with authority NONE_LAB_ONLY. */
public final class MaintenanceArrayAliasTransactionFoundry {
    private MaintenanceArrayAliasTransactionFoundry() {}
    /**
     * In arrayBindings, each slot's value selects an entry of initialArrays, and -1 passes null.
     * Slots that share a value receive the same array object, which is how aliasing is expressed.
     */
    public record Probe(int[][] initialArrays, int[] arrayBindings, int[] scalarArguments) {
        /**
         * The compact constructor copies every input, so later changes to the caller's arrays
         * cannot alter a probe.
         */
        public Probe { if (initialArrays == null || arrayBindings == null || scalarArguments == null) throw new IllegalArgumentException("Incomplete alias probe"); initialArrays = deepCopy(initialArrays); arrayBindings = arrayBindings.clone(); scalarArguments = scalarArguments.clone();
            // Null entries are rejected here, so a null argument can only come from a -1 binding.
            for (var array : initialArrays) if (array == null || array.length > 8_192) throw new IllegalArgumentException("Unsafe shadow array input");
            // Any binding below -1 or past the last array index fails now rather than during
            // execution.
            for (var group : arrayBindings) if (group < -1 || group >= initialArrays.length) throw new IllegalArgumentException("Unbound array alias group"); }
        /**
         * The accessors hand out copies, so execute may mutate what it receives without corrupting
         * the probe for the next run.
         */
        @Override public int[][] initialArrays() { return deepCopy(initialArrays); }
        @Override public int[] arrayBindings() { return arrayBindings.clone(); }
        @Override public int[] scalarArguments() { return scalarArguments.clone(); } }
    public record Trace(String outcome, String arraysAfter) {}
    /**
     * compared is the probe count. aliasCases and disjointCases are counted by compare, and
     * traceSha256 digests the whole evidence string.
     */
    public record Comparison(String status, String baselineHash, String candidateHash, int compared, int aliasCases, int disjointCases, String traceSha256) {}
    public record Research(String id, String status, int probes, String traceSha256) {}
    /**
     * Copies one level deep: each row is cloned and null rows stay null.
     */
    private static int[][] deepCopy(int[][] source) { var copy = new int[source.length][]; for (var index = 0; index < source.length; index++) copy[index] = source[index] == null ? null : source[index].clone(); return copy; }
    /**
     * Whitelist of instructions the shadow may contain: int constants, locals, int arrays, int
     * arithmetic, stack shuffles, conditional and unconditional jumps, and returns. It has no
     * invokes, field access or allocation, so the method only sees its arguments.
     */
    private static boolean allowed(int opcode, AbstractInsnNode node) {
        // ASM reports -1 for pseudo-nodes such as labels, so these carry no behaviour and pass.
        if (opcode < 0) return true;
        if ((opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) || opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH
                || opcode == Opcodes.ACONST_NULL || opcode == Opcodes.ILOAD || opcode == Opcodes.ALOAD
                || opcode == Opcodes.ISTORE || opcode == Opcodes.ASTORE || opcode == Opcodes.IINC
                || opcode == Opcodes.IALOAD || opcode == Opcodes.IASTORE || opcode == Opcodes.ARRAYLENGTH
                || opcode == Opcodes.IRETURN || opcode == Opcodes.ARETURN || opcode == Opcodes.RETURN
                || opcode == Opcodes.POP || opcode == Opcodes.DUP || opcode == Opcodes.SWAP || opcode == Opcodes.DUP2
                || opcode == Opcodes.DUP_X1 || opcode == Opcodes.DUP_X2 || opcode == Opcodes.DUP2_X1 || opcode == Opcodes.DUP2_X2
                || opcode == Opcodes.POP2 || opcode == Opcodes.NOP || opcode == Opcodes.IADD || opcode == Opcodes.ISUB
                || opcode == Opcodes.IMUL || opcode == Opcodes.IDIV || opcode == Opcodes.IREM
                || opcode == Opcodes.ISHL || opcode == Opcodes.ISHR || opcode == Opcodes.IUSHR || opcode == Opcodes.IAND
                || opcode == Opcodes.IOR || opcode == Opcodes.IXOR || opcode == Opcodes.INEG
                || opcode == Opcodes.I2B || opcode == Opcodes.I2C || opcode == Opcodes.I2S
                || (opcode >= Opcodes.IFEQ && opcode <= Opcodes.IF_ACMPNE) || opcode == Opcodes.IFNULL || opcode == Opcodes.IFNONNULL
                || opcode == Opcodes.GOTO) return true;
        // LDC is accepted only for Integer constants. String, class, long and other constants are
        // refused.
        if (opcode == Opcodes.LDC && node instanceof LdcInsnNode ldc) return ldc.cst instanceof Integer;
        return false; }
    /**
     * Accepts descriptors whose parameters are all int or int[] with at least one int[], and whose
     * return is int, void or int[]. A malformed descriptor makes ASM throw
     * IllegalArgumentException, which is turned into false.
     */
    public static boolean supportsAbi(String descriptor) {
        if (descriptor == null) return false;
        try { int arrays = 0; for (var argument : Type.getArgumentTypes(descriptor)) {
            if (argument.getSort() == Type.ARRAY && "[I".equals(argument.getDescriptor())) arrays++;
            else if (argument.getSort() != Type.INT) return false; }
            var result = Type.getReturnType(descriptor).getSort();
            return arrays > 0 && (result == Type.INT || result == Type.VOID
                    || result == Type.ARRAY && "[I".equals(Type.getReturnType(descriptor).getDescriptor())); }
        catch (IllegalArgumentException bad) { return false; } }
    /**
     * Returns false for null facts or unsupported descriptors. Otherwise array research is needed
     * when either open fact is present or when the method returns int[], even with no facts.
     */
    public static boolean needsArrayResearch(String descriptor, Set<String> openFacts) {
        return openFacts != null && supportsAbi(descriptor) && (openFacts.contains("READS_ARRAY") || openFacts.contains("WRITES_STATE")
                || "[I".equals(Type.getReturnType(descriptor).getDescriptor())); }
    /**
     * Finds the single method matching name and descriptor, checks it, and strips it down for
     * standalone use. Any failed check throws IllegalArgumentException.
     */
    private static MethodNode isolatedMethod(byte[] image, String name, String descriptor) {
        if (image == null || image.length < 8 || image.length > 8 * 1024 * 1024 || name == null || descriptor == null)
            throw new IllegalArgumentException("Invalid array contract image");
        if (!supportsAbi(descriptor)) throw new IllegalArgumentException("An int[]/int argument ABI and int/void return are required");
        var node = new ClassNode(Opcodes.ASM9);
        // Debug info and frames are skipped, so no line or local-variable nodes remain. Frames are
        // recomputed when the shadow is written.
        new ClassReader(image).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // Zero or several matches both fail.
        var matches = node.methods.stream().filter(item -> item.name.equals(name) && item.desc.equals(descriptor)).toList();
        if (matches.size() != 1) throw new IllegalArgumentException("Method identity unavailable");
        var method = matches.get(0);
        // Instance, synchronized, native or abstract methods and any exception handler are
        // refused.
        if ((method.access & Opcodes.ACC_STATIC) == 0 || (method.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0
                || !method.tryCatchBlocks.isEmpty()) throw new IllegalArgumentException("Method requires foreign state or handler contracts");
        // Positions are keyed by node identity so that each jump's target label can be located in
        // list order.
        var indexes = new IdentityHashMap<AbstractInsnNode, Integer>(); var index = 0; for (var instruction : method.instructions) indexes.put(instruction, index++);
        for (var instruction : method.instructions) {
            if (!allowed(instruction.getOpcode(), instruction)) throw new IllegalArgumentException("Unverified operation " + instruction.getOpcode());
            // Only forward jumps survive. Each instruction then runs at most once, so execution
            // always ends: a GOTO back to an earlier label is rejected even if it is never taken.
            if (instruction instanceof JumpInsnNode jump && indexes.get(jump.label) <= indexes.get(instruction))
                throw new IllegalArgumentException("Backedge requires termination oracle"); }
        // Renaming to a fixed public name lets executable look the method up without knowing the
        // original name. The metadata cleared below could refer to types or attributes that are
        // absent from the shadow class.
        method.name = "compute"; method.access = Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC; method.signature = null;
        method.exceptions.clear(); method.localVariables = null; method.visibleAnnotations = null; method.invisibleAnnotations = null;
        method.visibleTypeAnnotations = null; method.invisibleTypeAnnotations = null;
        method.visibleParameterAnnotations = null; method.invisibleParameterAnnotations = null;
        method.attrs = null; method.parameters = null; return method; }
    /**
     * Returns the bytes of a new final class that holds only the renamed method.
     */
    private static byte[] isolate(byte[] image, String name, String descriptor) {
        var method = isolatedMethod(image, name, descriptor);
        // The class name comes from the first 28 characters of a digest over the image's rawSha,
        // the name and the descriptor, so each distinct method gets its own stable name.
        var internal = "org/evrivel/generated/array/Shadow" + Digests.sha256(MaintenanceDynamicPrearmBridge.rawSha(image) + "|" + name + descriptor).substring(0, 28);
        // COMPUTE_MAXS and COMPUTE_FRAMES rebuild the stack limits and frames that were discarded
        // during reading.
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES); writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, internal, null, "java/lang/Object", null);
        method.accept(writer); writer.visitEnd(); var result = writer.toByteArray();
        // BasicVerifier type-checks the operand stack and locals of the renamed method. The bytes
        // are returned only if that analysis passes.
        try { new Analyzer<>(new BasicVerifier()).analyze(internal, method); }
        catch (AnalyzerException bad) { throw new IllegalArgumentException("Array shadow stack verification failed", bad); }
        return result; }
    /**
     * A new loader per definition, with this class's loader as parent, keeps shadows with the same
     * name from clashing.
     */
    private static final class IsolatedLoader extends ClassLoader { IsolatedLoader() { super(MaintenanceArrayAliasTransactionFoundry.class.getClassLoader()); }
        /**
         * Passing null as the name makes the loader take it from the bytes.
         */
        Class<?> define(byte[] image) { return defineClass(null, image, 0, image.length); } }
    /**
     * Defines the shadow and returns the reflective compute method. Loading or linkage failures
     * become IllegalArgumentException.
     */
    private static Method executable(byte[] image, String name, String descriptor) {
        var result = isolate(image, name, descriptor);
        try { var clazz = new IsolatedLoader().define(result); var arguments = Type.getArgumentTypes(descriptor);
            // supportsAbi already guaranteed that non-array parameters are int, so each parameter
            // maps to int[] or int.
            var parameters = new Class<?>[arguments.length]; for (var i = 0; i < arguments.length; i++) parameters[i] = arguments[i].getSort() == Type.ARRAY ? int[].class : int.class;
            var method = clazz.getMethod("compute", parameters); if (!Modifier.isStatic(method.getModifiers())) throw new IllegalArgumentException("Not isolated static method"); return method; }
        catch (ReflectiveOperationException | LinkageError bad) { throw new IllegalArgumentException("Cannot define verified array shadow", bad); } }
    /**
     * Runs one probe and returns its outcome plus the state of every probe array afterwards,
     * including arrays no slot was bound to.
     */
    private static Trace execute(Method method, Probe probe, Type[] arguments) {
        var bindings = probe.arrayBindings(); var scalars = probe.scalarArguments(); var requiredArrays = 0; var requiredScalars = 0;
        for (var argument : arguments) if (argument.getSort() == Type.ARRAY) requiredArrays++; else requiredScalars++;
        // The probe's array-slot and scalar counts must equal the descriptor's, or the run is
        // refused.
        if (bindings.length != requiredArrays || scalars.length != requiredScalars) throw new IllegalArgumentException("Probe does not match exact method ABI");
        var initial = probe.initialArrays(); var after = deepCopy(initial); var values = new Object[arguments.length]; var arrayOffset = 0; var scalarOffset = 0;
        // Array slots receive elements of the copy named after, not new clones. With bindings
        // [0,0], both parameters get the same object and its writes appear through each.
        for (var index = 0; index < arguments.length; index++) if (arguments[index].getSort() == Type.ARRAY) values[index] = bindings[arrayOffset++] < 0 ? null : after[bindings[arrayOffset - 1]]; else values[index] = scalars[scalarOffset++];
        // A void call returns null from invoke and becomes VOID. An int result becomes RETURN:n.
        // AIOOBE, NPE and ArithmeticException from the method become THROW outcomes, and any other
        // cause aborts with IllegalArgumentException.
        var result = "VOID"; try { var value = method.invoke(null, values); if (method.getReturnType() == int[].class) {
                if (value == null) result = "RETURN_ARRAY:null"; else { var array = (int[]) value; var matches = new ArrayList<Integer>();
                    // Records which argument positions hold the very object returned. For example,
                    // returning the first argument under bindings [0,0] lists [0, 1].
                    for (var index = 0; index < values.length; index++) if (values[index] instanceof int[] candidate && candidate == array) matches.add(index);
                    result = "RETURN_ARRAY:args=" + matches + ":values=" + Arrays.toString(array); } }
            else result = value == null ? "VOID" : "RETURN:" + value; }
        catch (InvocationTargetException thrown) { var cause = thrown.getCause(); if (cause instanceof ArrayIndexOutOfBoundsException || cause instanceof NullPointerException || cause instanceof ArithmeticException)
                result = "THROW:" + cause.getClass().getName(); else throw new IllegalArgumentException("Unexpected shadow failure", cause); }
        catch (IllegalAccessException bad) { throw new IllegalArgumentException("Inaccessible isolated shadow", bad); }
        // Because the after arrays were mutated in place, this string captures every write the
        // method made.
        return new Trace(result, Arrays.deepToString(after)); }
    /**
     * Returns true outright for fewer than three slots. Otherwise it collects distinct (first,
     * second) slot pairs from well-formed probes until all n(n-1)/2 are covered.
     */
    private static boolean hasCoverage(List<Probe> probes, int arrayCount) {
        // Each pair of slots must once share an array while every other slot holds its own non-null array.
        if (arrayCount < 3) return true;
        var seen = new boolean[arrayCount][arrayCount];
        // For 3 slots, required is 3*2/2 = 3.
        var required = (long) arrayCount * (arrayCount - 1) / 2L; var covered = 0L;
        for (var probe : probes) {
            var bindings = probe.arrayBindings(); if (bindings.length != arrayCount) continue;
            // firstIndex maps each group to the first slot bound to it.
            var firstIndex = new HashMap<Integer, Integer>(); var first = -1; var second = -1; var well = true;
            for (var member = 0; member < bindings.length; member++) {
                if (bindings[member] < 0) { well = false; break; }
                var previous = firstIndex.putIfAbsent(bindings[member], member);
                // A second repeat in one probe, or any null, disqualifies it.
                if (previous != null) { if (first >= 0) { well = false; break; } first = previous; second = member; }
            }
            // For example, [0,1,0] gives first=0 and second=2, using two distinct groups for three
            // slots, and marks pair (0,2).
            if (well && first >= 0 && firstIndex.size() == arrayCount - 1 && !seen[first][second]) {
                seen[first][second] = true;
                if (++covered == required) return true;
            }
        }
        return false; }
    /**
     * arrayCount is at least one here, since only descriptors with an array parameter reach
     * compare.
     */
    private static boolean hasNullnessCoverage(List<Probe> probes, int arrayCount) {
        // Needs an all-null probe plus, for every slot, a probe where only that slot is null.
        var allNull = false; var seen = new boolean[arrayCount]; var distinct = 0;
        for (var probe : probes) {
            var bindings = probe.arrayBindings();
            if (bindings.length != arrayCount) continue;
            var nulls = 0; var only = -1; var ids = new HashSet<Integer>();
            // only ends as the index of the last null slot. It is used only when exactly one null
            // exists.
            for (var index = 0; index < arrayCount; index++) { if (bindings[index] < 0) { nulls++; only = index; } else ids.add(bindings[index]); }
            if (nulls == arrayCount) allNull = true;
            // The other slots must all bind distinct arrays. With one slot, the all-null probe
            // [-1] also satisfies this, since ids is then empty.
            if (nulls == 1 && ids.size() == arrayCount - 1 && !seen[only]) { seen[only] = true; distinct++; }
            if (allNull && distinct == arrayCount) return true;
        }
        return allNull && distinct == arrayCount; }
    /**
     * Both images must pass isolation before any probe runs. A probe whose counts do not fit the
     * descriptor throws.
     */
    public static Comparison compare(byte[] baseline, byte[] candidate, String name, String descriptor, List<Probe> independentProbes) {
        if (independentProbes == null || independentProbes.isEmpty()) throw new IllegalArgumentException("Independent probes required");
        var baselineMethod = executable(baseline, name, descriptor); var candidateMethod = executable(candidate, name, descriptor);
        var arguments = Type.getArgumentTypes(descriptor); var arrays = 0; for (var argument : arguments) if (argument.getSort() == Type.ARRAY) arrays++;
        var aliasing = 0; var disjointCases = 0; var evidence = new StringBuilder(); var identical = true;
        for (var probe : independentProbes) {
            var bindings = probe.arrayBindings(); var members = new HashSet<Integer>();
            for (var binding : bindings) if (binding >= 0) members.add(binding);
            // An alias case binds two or more slots, all to one non-null array.
            if (bindings.length >= 2 && members.size() == 1 && Arrays.stream(bindings).allMatch(group -> group >= 0)) aliasing++;
            // A disjoint case needs every slot bound to a different array. A size equal to the
            // length rules out null, which is never added.
            if (bindings.length >= 2 && members.size() == bindings.length) disjointCases++;
            var oldTrace = execute(baselineMethod, probe, arguments); var newTrace = execute(candidateMethod, probe, arguments);
            // Initial state, bindings, scalars and both traces feed the evidence digest, so any
            // change in any of them changes traceSha256.
            evidence.append("arrays=").append(Arrays.deepToString(probe.initialArrays())).append("|bindings=").append(Arrays.toString(bindings)).append("|scalars=").append(Arrays.toString(probe.scalarArguments()))
                    .append("|baseline=").append(oldTrace.outcome()).append('|').append(oldTrace.arraysAfter()).append('|').append(newTrace.outcome()).append('|').append(newTrace.arraysAfter()).append(';');
            // Record equality compares both the outcome and the after-state text.
            if (!oldTrace.equals(newTrace)) identical = false; }
        // Checks run in order: divergence, then alias and disjoint presence when there is more
        // than one array, then pairwise aliasing, then nullness. The first check that fails names
        // the status.
        var status = !identical ? "ARRAY_STATE_RETURN_OR_EXCEPTION_DIVERGED" : arrays > 1 && (aliasing == 0 || disjointCases == 0) ? "NEEDS_ALIAS_AND_DISJOINT_PROBES" : !hasCoverage(independentProbes, arrays) ? "NEEDS_PAIRWISE_ALIAS_COVERAGE" : !hasNullnessCoverage(independentProbes, arrays) ? "NEEDS_NULLNESS_COVERAGE" : "ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY";
        return new Comparison(status, MaintenanceDynamicPrearmBridge.rawSha(baseline), MaintenanceDynamicPrearmBridge.rawSha(candidate), independentProbes.size(), aliasing, disjointCases, Digests.sha256(evidence.toString())); }
    /**
     * For each slot pair (t, f) with t < f, binds f to t's array and leaves the rest disjoint. For
     * three arrays that gives [0,0,2], [0,1,0] and [0,1,1], exactly the pairs hasCoverage counts.
     */
    private static void addRepeatedCaseProbes(List<Probe> results, int[][] arrays, int[] scalars) { if (arrays.length < 3) return;
        for (var transition = 0; transition < arrays.length; transition++) for (var fixed = transition + 1; fixed < arrays.length; fixed++) {
            var bindings = new int[arrays.length]; for (var index = 0; index < bindings.length; index++) bindings[index] = index; bindings[fixed] = transition;
            results.add(new Probe(arrays, bindings, scalars)); } }
    /**
     * Builds the probe set verifyObserved relies on. For each of six scalar values it adds one
     * disjoint probe, the pairwise-alias probes, an all-slots-one-array probe, one probe per null
     * slot, and an all-null probe.
     */
    public static List<Probe> probesFor(String descriptor) {
        var types = Type.getArgumentTypes(descriptor); var arrays = 0; var scalars = 0; for (var type : types) if (type.getSort() == Type.ARRAY) arrays++; else if (type.getSort() == Type.INT) scalars++;
        // With no array parameter there is nothing to probe and the list is empty.
        if (arrays == 0) return List.of(); var results = new ArrayList<Probe>(); var scalarValues = new int[] {0, 1, -1, 3, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (var scalar : scalarValues) { var values = new int[scalars]; Arrays.fill(values, scalar); var distinct = new int[arrays][]; var bindings = new int[arrays];
            for (var index = 0; index < arrays; index++) { distinct[index] = new int[] {index + 1, -index - 2, index * 3 + 7}; bindings[index] = index; }
            results.add(new Probe(distinct, bindings, values)); addRepeatedCaseProbes(results, distinct, values);
            // new int[arrays] is all zeros, so every slot is bound to the single array.
            if (arrays > 1) results.add(new Probe(new int[][] {{7, -3, 11}}, new int[arrays], values));
            // Each null probe keeps the other slots disjoint, matching what hasNullnessCoverage
            // requires.
            for (var nullArgument = 0; nullArgument < arrays; nullArgument++) { var nullBindings = bindings.clone(); nullBindings[nullArgument] = -1; results.add(new Probe(distinct, nullBindings, values)); }
            var allNull = new int[arrays]; Arrays.fill(allNull, -1); results.add(new Probe(distinct, allNull, values)); }
        return List.copyOf(results); }
    /**
     * Returns nothing for unsupported descriptors. Otherwise it builds a single-pass set with the
     * same alias and null shapes as probesFor, adds empty-array and one-element-array cases, and
     * varies each scalar once near the int limits.
     */
    public static List<Probe> freshProbesFor(String descriptor) {
        if (!supportsAbi(descriptor)) return List.of(); var types = Type.getArgumentTypes(descriptor); var arrays = 0; var scalars = 0;
        for (var type : types) if (type.getSort() == Type.ARRAY) arrays++; else scalars++;
        var results = new ArrayList<Probe>(); var distinct = new int[arrays][]; var bindings = new int[arrays];
        // Values sit at or next to the int extremes to exercise overflow. Slot 0 gets {MAX_VALUE,
        // 0, -11, 29, MIN_VALUE}.
        for (var index = 0; index < arrays; index++) { distinct[index] = new int[] {Integer.MAX_VALUE - index, 0, -index - 11, 29 + index, Integer.MIN_VALUE + index}; bindings[index] = index; }
        var baseline = new int[scalars]; for (var index = 0; index < scalars; index++) baseline[index] = index % 2 == 0 ? 2 : -2;
        results.add(new Probe(distinct, bindings, baseline)); addRepeatedCaseProbes(results, distinct, baseline);
        // Gives the probe set an alias case in which every slot shares one array.
        if (arrays > 1) results.add(new Probe(new int[][] {{37, 0, -23, 41, Integer.MAX_VALUE}}, new int[arrays], baseline));
        for (var nullArgument = 0; nullArgument < arrays; nullArgument++) { var nullBindings = bindings.clone(); nullBindings[nullArgument] = -1; results.add(new Probe(distinct, nullBindings, baseline)); }
        var emptyArrays = new int[arrays][]; var singletonArrays = new int[arrays][];
        for (var index = 0; index < arrays; index++) { emptyArrays[index] = new int[0]; singletonArrays[index] = new int[] {Integer.MIN_VALUE + index}; }
        // Empty arrays make any index an out-of-bounds access, and one-element arrays allow only
        // index 0.
        results.add(new Probe(emptyArrays, bindings, baseline)); results.add(new Probe(singletonArrays, bindings, baseline));
        var allNull = new int[arrays]; Arrays.fill(allNull, -1); results.add(new Probe(distinct, allNull, baseline));
        // Each scalar in turn moves from ±2 to a value near the limit while the others stay at
        // baseline. Two scalars yield two extra probes.
        for (var scalar = 0; scalar < scalars; scalar++) { var varied = baseline.clone(); varied[scalar] = scalar % 2 == 0 ? 2_147_483_646 : -2_147_483_647; results.add(new Probe(distinct, bindings, varied)); }
        return List.copyOf(results); }
    /**
     * Receipts live under generated/maintenance/verification, one file per id.
     */
    private static Path path(String id) { return Path.of("generated", "maintenance", "verification", id + ".array-alias.txt"); }
    /**
     * Replays the baseline against itself on probesFor's set, so a match shows repeatable
     * behaviour under those probes and full coverage. It then stores a receipt keyed by a digest
     * of scope, method and hashes.
     */
    public static Research verifyObserved(Store store, Scope scope, byte[] baseline, String name, String descriptor) throws IOException {
        if (store == null || scope == null) throw new IllegalArgumentException("Missing scoped oracle");
        // Any status other than a full match, including a coverage gap, stops here before anything
        // is written.
        var comparison = compare(baseline, baseline, name, descriptor, probesFor(descriptor));
        if (!"ARRAY_SHADOW_SAMPLES_MATCH_NO_LIVE_AUTHORITY".equals(comparison.status()))
            throw new IllegalArgumentException("Array shadow could not independently replay");
        // The id changes with any change to scope, method, source hash or trace digest. A
        // different observed behaviour therefore gets a new receipt instead of overwriting the old
        // one.
        var id = Digests.sha256("AO_ARRAY_ALIAS_TRANSACTION_ORACLE_V6|" + scope.pack() + "|" + scope.world() + "|" + name + "|"
                + descriptor + "|" + comparison.baselineHash() + "|" + comparison.traceSha256());
        var body = "AO_ARRAY_ALIAS_TRANSACTION_ORACLE_V6\npack=" + scope.pack() + "\nworld=" + scope.world()
                + "\nmethod=" + name + "\ndescriptor=" + descriptor + "\nsource_sha256=" + comparison.baselineHash()
                + "\ntrace_sha256=" + comparison.traceSha256() + "\nprobes=" + comparison.compared()
                + "\nalias_cases=" + comparison.aliasCases() + "\ndisjoint_cases=" + comparison.disjointCases()
                + "\nauthority=NONE_LAB_ONLY\nnext=GENERATE_CANDIDATE_AND_RECHECK_TRANSACTION_ORACLE_AND_WORLD_SCOPE\n";
        // An existing receipt must be identical to the body. A different body under the same id
        // throws IOException, and nothing is rewritten.
        if (store.exists(path(id))) { if (!body.equals(store.read(path(id)))) throw new IOException("Array-alias oracle receipt drift"); }
        else store.text(path(id), body);
        // The status returned is always the full-match value, since anything else threw earlier.
        return new Research(id, comparison.status(), comparison.compared(), comparison.traceSha256()); }
}
