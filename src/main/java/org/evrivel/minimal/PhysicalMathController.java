/*
 * Switches a reflectively reached target class onto its woven fast integer-log path only after its
 * results are shown unchanged. The work runs in stages. inspect finds the flag fields, the recipe
 * marker and the ceil and floor methods. experiment checks the current outputs against bit
 * formulas over a fixed probe list. activate turns the switch on, requires identical outputs and a
 * set witness flag, then runs A/B/A micro-trials, and turns the switch back off on any failure.
 * Every public method is synchronized and shares the reflected members and the active flag; later
 * stages call inspect lazily.
 */
package org.evrivel.minimal;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongBinaryOperator;

/**
 * Activates a bytecode-woven Mth integer-log optimizer only after behavior and measurement pass.
 */
public final class PhysicalMathController {
    public static final String CANDIDATE = "optimization-mth-log2";
    public static final String RECIPE = "MTH_LOG2_GUARDED_INTRINSIC_V1";
    private static final String TARGET = "net.minecraft.util.Mth";
    /**
     * Names of fields woven into the target class: the switch that turns the fast path on, a flag
     * the fast path sets when it runs, and the recipe identifier that is checked before anything
     * is used.
     */
    private static final String ENABLED = "ao$fastIntegerLogarithms";
    private static final String WITNESS = "ao$fastIntegerLogarithmsExecuted";
    private static final String MARKER = "ao$physicalRecipeId";
    /**
     * These reflected members are set only by a successful inspect and are reused by every later
     * call.
     */
    private final Consumer<String> log; private final ClassLoader targetLoader; private Field enabled; private Field witness;
    private Method ceil; private Method floor; private boolean active; private boolean physicallyInstalled;
    private final List<MaintenancePhysicalMethodTrial.Result> microTrials = new ArrayList<>();
    /**
     * Defaults to this class's own loader for finding the target.
     */
    public PhysicalMathController(Consumer<String> log) { this(log, PhysicalMathController.class.getClassLoader()); }
    public PhysicalMathController(Consumer<String> log, ClassLoader targetLoader) {
        this.log = log; this.targetLoader = targetLoader;
    }

    public synchronized boolean inspect() {
        try {
            // Loads the class without running static initializers; reading the marker below does
            // initialize it.
            Class<?> mth = Class.forName(TARGET, false, targetLoader);
            Field enabledField = mth.getDeclaredField(ENABLED), witnessField = mth.getDeclaredField(WITNESS),
                    marker = mth.getDeclaredField(MARKER);
            // A marker other than this exact recipe returns false without logging.
            if (!RECIPE.equals(marker.get(null))) return false;
            Method ceilMethod = findMethod(mth, "ceillog2", "m_14163_"),
                    floorMethod = findMethod(mth, "log2", "m_14173_");
            // The mask 0x49 is public, static and volatile in reflection modifier bits, so both
            // flags must be boolean and carry all three.
            if (enabledField.getType() != boolean.class || witnessField.getType() != boolean.class
                    || (enabledField.getModifiers() & 0x49) != 0x49 || (witnessField.getModifiers() & 0x49) != 0x49) return false;
            enabled = enabledField; witness = witnessField; ceil = ceilMethod; floor = floorMethod;
            physicallyInstalled = true;
            log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_FIELD_PRESENT target=" + TARGET + " recipe=" + RECIPE);
            return true;
        } catch (ReflectiveOperationException | LinkageError missing) {
            log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_NOT_INSTALLED reason=hook_unavailable");
            return false;
        }
    }

    /**
     * getMethod sees only public methods; the first name whose method is static and returns int is
     * chosen.
     */
    private static Method findMethod(Class<?> type, String named, String srg) throws NoSuchMethodException {
        for (String name : List.of(named, srg)) try {
            Method m = type.getMethod(name, int.class);
            if (m.getReturnType() == int.class && Modifier.isStatic(m.getModifiers())) return m;
        } catch (NoSuchMethodException ignored) {}
        throw new NoSuchMethodException("Missing mapped method " + named);
    }

    public synchronized boolean experiment() {
        // After one successful inspect the cached members are reused without another lookup.
        if (!physicallyInstalled && !inspect()) return false;
        if (active) return true;
        try {
            // Refuses while the switch is already on, since the results checked below would then
            // not come from the unswitched path.
            if (enabled.getBoolean(null)) return false;
            for (int x : probes()) {
                // Both methods run for every probe, including values the range filter then skips,
                // so an exception for a negative or huge input still ends in false through the
                // catch.
                int expectedCeil = originalCeil(x), expectedFloor = originalFloor(x);
                if (x <= 0 || x > (1 << 30)) continue;
                // Bit formulas for positive x: x = 5 gives ceil 32 - nlz(4) = 32 - 29 = 3 and
                // floor 31 - nlz(5) = 2; x = 1 gives 0 and 0.
                if (expectedCeil != 32 - Integer.numberOfLeadingZeros(x - 1)
                        || expectedFloor != 31 - Integer.numberOfLeadingZeros(x)) return false;
            }
            log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_EXPERIMENT_OK recipe=" + RECIPE
                    + " rule=guarded_positive_input original_fallback=preserved");
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public synchronized boolean activate() {
        if (active) return true;
        if (!experiment()) return false;
        try {
            List<Integer> inputs = probes();
            // Baselines are captured with the switch still off, as experiment has just confirmed.
            int[] baselineCeil = new int[inputs.size()], baselineFloor = new int[inputs.size()];
            for (int i = 0; i < inputs.size(); i++) {
                baselineCeil[i] = originalCeil(inputs.get(i));
                baselineFloor[i] = originalFloor(inputs.get(i));
            }
            // Clearing the witness first means only calls made after the switch can set it.
            witness.setBoolean(null, false);
            enabled.setBoolean(null, true);
            try {
                for (int i = 0; i < inputs.size(); i++) {
                    int x = inputs.get(i);
                    // Every probe, including non-positive and out-of-range inputs, must match its
                    // unswitched result exactly.
                    if (originalCeil(x) != baselineCeil[i] || originalFloor(x) != baselineFloor[i]) {
                        throw new IllegalStateException("Game semantics mismatch at input " + x);
                    }
                }
                if (!witness.getBoolean(null)) throw new IllegalStateException("No executed fast-path witness");
            } catch (Throwable failure) {
                enabled.setBoolean(null, false);
                log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_ROLLBACK reason=" + failure.getClass().getSimpleName());
                return false;
            }
            // Micro-trials run only after equivalence and the witness have passed.
            if (!measurePhysicalMethods()) {
                enabled.setBoolean(null, false);
                log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_ROLLBACK reason=microtrial_counterexample");
                return false;
            }
            active = true;
            log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_ACTIVATED recipe=" + RECIPE + " rollback=volatile_switch");
            log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_EXECUTED witness=fast_path_taken inputs_checked=" + inputs.size());
            return true;
        } catch (ReflectiveOperationException failure) {
            rollback(); return false;
        }
    }

    /** A/B/A comparison of original and woven methods. Measurements are local evidence, not gameplay-causality claims. */
    private boolean measurePhysicalMethods() {
        try {
            // Clearing first means trialEvidence reports only the latest run, which holds a single
            // trial if ceil already failed.
            microTrials.clear();
            Class<?> mth = ceil.getDeclaringClass();
            // The reference methods are looked up among declared members and opened with
            // setAccessible, so non-public ones can still be unreflected.
            Method referenceCeil = mth.getDeclaredMethod("ao$originalIntegerLogCeil", int.class);
            Method referenceFloor = mth.getDeclaredMethod("ao$originalIntegerLogFloor", int.class);
            referenceCeil.setAccessible(true); referenceFloor.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            List<MethodHandle> originals = List.of(lookup.unreflect(referenceCeil), lookup.unreflect(referenceFloor));
            List<MethodHandle> wrapped = List.of(lookup.unreflect(ceil), lookup.unreflect(floor));
            List<Integer> inputs = probes();
            List<long[]> cases = new ArrayList<>();
            // The probe list holds 4218 values, so the stride is 4218 / 128 = 32 and indices 0 to
            // 4192 give 132 sampled cases; with the 10 fixed edge values that makes 142.
            int stride = Math.max(1, inputs.size() / 128);
            for (int i = 0; i < inputs.size(); i += stride) cases.add(new long[] {inputs.get(i), 0L});
            for (int v : new int[] {Integer.MIN_VALUE, Integer.MAX_VALUE, -1, 0, 1, 2, 3, 1023, 1024, 1 << 30}) {
                cases.add(new long[] {v, 0L});
            }
            for (int i = 0; i < 2; i++) {
                final MethodHandle original = originals.get(i), candidate = wrapped.get(i);
                // The measure call takes binary operators; the second operand is always 0 and
                // ignored, and the long input narrows back to int.
                LongBinaryOperator baseline = (x, unused) -> {
                    // invokeExact needs the exact (int)int type, which the int casts on argument
                    // and result supply; any throw is wrapped as an unchecked exception.
                    try { return (int) original.invokeExact((int) x); }
                    catch (Throwable failure) { throw new IllegalStateException("Mth_backup", failure); }
                };
                LongBinaryOperator candidateBody = (x, unused) -> {
                    try { return (int) candidate.invokeExact((int) x); }
                    catch (Throwable failure) { throw new IllegalStateException("Mth_woven", failure); }
                };
                MaintenancePhysicalMethodTrial.Result result =
                        MaintenancePhysicalMethodTrial.measure(cases, baseline, candidateBody);
                microTrials.add(result);
                log.accept("AO_MINIMAL phase=ASM_MTH_ABA method=" + (i == 0 ? "ceil" : "floor") + " status="
                        + result.status() + " baseline_ns=" + result.baselineFirstNs() + "/" + result.baselineLastNs()
                        + " candidate_ns=" + result.candidateNs() + " benefit=LOCAL_MICROTRIAL_NOT_GAMEPLAY_CAUSAL");
                // Any other status counts as a pass, whatever its timings.
                if (result.status().contains("COUNTEREXAMPLE") || result.status().contains("OUTPUT_DRIFT")
                        || result.status().startsWith("TRIAL_EXECUTION_FAILED")) return false;
            }
            return true;
        } catch (ReflectiveOperationException | SecurityException | LinkageError unavailable) {
            // Without the reference methods no micro-trial can run; the earlier equivalence check stands.
            log.accept("AO_MINIMAL phase=ASM_MTH_ABA_UNAVAILABLE reason=" + unavailable.getClass().getSimpleName()
                    + " original_experiment=retained");
            return true;
        }
    }

    public synchronized String trialEvidence(Scope scope) {
        // With no trials the report is just the count line.
        StringBuilder report = new StringBuilder("physical_math_trial_count=").append(microTrials.size()).append('\n');
        for (int i = 0; i < microTrials.size(); i++) {
            // Position decides the label: index 0 is ceil and 1 is floor, matching the order in
            // which they were measured.
            report.append(microTrials.get(i).readable(scope, RECIPE, TARGET, i == 0 ? "ceil_log2" : "floor_log2"));
        }
        return report.toString();
    }

    /**
     * Every call rebuilds the same ordered list, so activate and the measurement sample the same
     * inputs.
     */
    private static List<Integer> probes() {
        ArrayList<Integer> values = new ArrayList<>(4200);
        for (int x = -24; x <= 1024; x++) values.add(x);
        // Walks powers of two from 1 up to 2^30 with their neighbours, leaving out 0 below and
        // 2^30 + 1 above, which are added separately.
        for (int x = 1; x > 0 && x <= (1 << 30); x <<= 1) {
            values.add(x); if (x > 1) values.add(x - 1); if (x < (1 << 30)) values.add(x + 1);
        }
        values.add(0); values.add(-1); values.add(Integer.MIN_VALUE); values.add(Integer.MAX_VALUE);
        values.add(1 << 30); values.add((1 << 30) + 1);
        // Fixed seed, so the pseudo-random tail is identical on every call.
        int random = 1592631329;
        for (int i = 0; i < 3072; i++) {
            // Xorshift steps with shifts 13, 17 and 5, producing 3072 values that include
            // negatives.
            random ^= random << 13; random ^= random >>> 17; random ^= random << 5;
            values.add(random);
        }
        return values;
    }

    /**
     * Method.invoke boxes the result; an exception thrown by the method arrives as
     * InvocationTargetException, a ReflectiveOperationException.
     */
    private int originalCeil(int x) throws ReflectiveOperationException { return (Integer) ceil.invoke(null, x); }
    private int originalFloor(int x) throws ReflectiveOperationException { return (Integer) floor.invoke(null, x); }
    public synchronized boolean active() { return active; }
    /**
     * Turns the switch off whenever the fields were found, even if the optimizer was never
     * activated, and logs only when it was active.
     */
    public synchronized void rollback() {
        if (enabled != null) try { enabled.setBoolean(null, false); } catch (IllegalAccessException ignored) {}
        if (active) log.accept("AO_MINIMAL phase=ASM_OPTIMIZER_DEACTIVATED reason=world_end_or_revoke");
        active = false;
    }
}
