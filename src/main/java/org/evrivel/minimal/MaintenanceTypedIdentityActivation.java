/*
 * Runs live trials of prearmed method candidates that a bootstrap class reports through
 * reflection, and re-checks each candidate's stored contract and class images before setting its
 * static enable field. progress is meant to be called repeatedly. Whenever the bootstrap's receipt
 * revision changes, it scans the armed and original-invocation receipts and activates matching
 * candidates, then polls completion latches. When a metrics foundry is present, it also drives
 * each trial through a candidate, original, candidate switchback measurement, deferring new
 * candidates while one trial is still measuring. rollback closes the instance for good, records
 * exposure evidence, turns every switch and monitor off and rewrites each trial receipt. The
 * static effectFree check proves that a method only reads fields and calls final or private
 * helpers of its own class.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;

/**
 * Public entry points are synchronized on the instance, so the private helpers and the shared
 * trial maps below are only touched under that lock.
 */
public final class MaintenanceTypedIdentityActivation {
    private final Store store;
    private final Scope scope;
    private final ClassLoader loader;
    private final Consumer<String> logger;
    private final MaintenanceMetricFoundry metrics;
    /**
     * Switchback state per trial id; entries stay after a trial reaches phase 3 so it can be
     * revisited, and only rollback removes them.
     */
    private final Map<String, Switchback> switchbacks = new HashMap<>();

    /**
     * Measurement state for one trial: enabled is the target's static enable switch, monitor its
     * sampling switch, start and initial the metric checkpoint and call counts where the current
     * window began, and phase the number of finished windows, from 0 to 3.
     */
    private static final class Switchback {
        final Field enabled, monitor;
        /**
         * Holds one Arm per finished window, indexed by the phase it was taken in: 0 and 2 with
         * the candidate enabled, 1 with the original path.
         */
        final MaintenanceTypedSwitchback.Arm[] windows = new MaintenanceTypedSwitchback.Arm[3];
        MaintenanceMetricFoundry.Checkpoint start;
        /**
         * Counts from sampleCounts: index 0 counts original-path calls and index 1 candidate
         * calls, matching how rollback labels them.
         */
        long[] initial;
        int phase;
        /**
         * These defaults stand until the trial finishes three windows and takes the assessment's
         * status and reason, or until it yields and becomes INCONCLUSIVE.
         */
        String verdict = "IN_PROGRESS_NOT_CAUSALLY_VERIFIED", reason = "not_enough_comparable_natural_calls";
        Switchback(Field enabled, Field monitor, MaintenanceMetricFoundry.Checkpoint start, long[] initial) {
            this.enabled = enabled; this.monitor = monitor; this.start = start; this.initial = initial;
        }
    }

    /**
     * Trials activated in this world, in activation order; each keeps the Field of its enable
     * switch so completion and rollback can reach the declaring class.
     */
    private final List<Active> live = new ArrayList<>();
    /**
     * observationReady is set only when beginWorldObservation succeeded in the constructor; closed
     * is set by rollback and never cleared, so every later progress call returns 0.
     */
    private boolean observationReady, closed;
    /**
     * Revision of the bootstrap receipts last fully processed; Long.MIN_VALUE forces the next
     * progress call to rescan, and the code resets it to that value whenever a trial finishes or
     * yields.
     */
    private long lastReceiptRevision = Long.MIN_VALUE;
    /**
     * True when the last scan deferred at least one candidate because a measurement was busy; it
     * lets an unchanged revision still attempt a yield.
     */
    private boolean deferredMetricCandidate;
    /**
     * activeIds mirrors the ids in live for fast duplicate checks; completedIds holds trials whose
     * completion receipt was already written.
     */
    private final Set<String> activeIds = new HashSet<>(), completedIds = new HashSet<>();

    private record Active(String id, Field switchField, Path receipt) {}

    /**
     * Builds an instance without metrics, so trials are enabled without switchback measurement and
     * are never deferred.
     */
    public MaintenanceTypedIdentityActivation(Store store, Scope scope, ClassLoader loader, Consumer<String> logger) {
        this(store, scope, loader, logger, null);
    }

    public MaintenanceTypedIdentityActivation(Store store, Scope scope, ClassLoader loader,
            Consumer<String> logger, MaintenanceMetricFoundry metrics) {
        this.store = store; this.scope = scope; this.loader = loader; this.logger = logger;
        this.metrics = metrics;
        try {
            // Loads the bootstrap class without initializing it; any lookup or invocation failure
            // leaves observationReady false, and progress then always returns 0.
            Class<?> boot = Class.forName("org.evrivel.bootstrap.AOTypedIdentityPrearm", false, loader);
            boot.getMethod("beginWorldObservation").invoke(null);
            observationReady = true;
        } catch (ReflectiveOperationException | SecurityException | LinkageError unavailable) {
            logger.accept("AO_MINIMAL phase=TYPED_WORLD_OBSERVATION_PENDING reason=" + unavailable.getClass().getSimpleName());
        }
    }

    /**
     * Alias for progress; returns the number of trials activated in this call.
     */
    public synchronized int poll() { return progress(); }

    public synchronized int progress() {
        if (closed || !observationReady) return 0;
        try {
            Class<?> boot = Class.forName("org.evrivel.bootstrap.AOTypedIdentityPrearm", false, loader);
            // An unchanged revision skips the full scan unless a yield frees the measurement slot.
            long revision = ((Number) boot.getMethod("receiptsRevision").invoke(null)).longValue();
            if (revision == lastReceiptRevision) {
                boolean yielded = false;
                // A yield is only attempted when a candidate was deferred last time and a
                // measuring trial has already gathered enough quantile data to be compared.
                if (deferredMetricCandidate && hasMeasuringTrial() && hasComparableIdleWindow()) {
                    String[] pendingArmed = (String[]) boot.getMethod("armedReceipts").invoke(null);
                    Set<String> pendingOriginals = new HashSet<>(Arrays.asList((String[]) boot.getMethod("originalInvocationReceipts").invoke(null)));
                    yielded = yieldUnexposedTrialToObservedMethod(boot, pendingArmed, pendingOriginals);
                }
                // Without a yield, only completion and switchback progress run, so a stable
                // revision costs one reflective call plus these checks.
                if (!yielded) { pollCompletion(); if (metrics != null) observeSwitchback(boot); return 0; }
            }
            String[] armed = (String[]) boot.getMethod("armedReceipts").invoke(null);
            String[] invoked = (String[]) boot.getMethod("originalInvocationReceipts").invoke(null);
            int accepted = 0;
            boolean transientPending = false;
            Set<String> observedOriginals = new HashSet<>(Arrays.asList(invoked));
            // Trying the yield before the scan lets a stalled measuring trial free the slot, so a
            // waiting candidate can be activated in this same pass.
            yieldUnexposedTrialToObservedMethod(boot, armed, observedOriginals);
            boolean measurementBusy = hasMeasuringTrial();
            int deferred = 0;
            for (String line : armed) {
                // Armed lines have six pipe-separated fields: id, pack, world, internal class
                // name, method name and the suffix of the class's ao$typed fields; the -1 limit
                // keeps empty trailing fields so the length check stays exact.
                String[] p = line.split("\\|", -1);
                // Only candidates of this pack and world whose original method was actually
                // invoked, and that are not already live, are considered.
                if (p.length != 6 || !scope.pack().equals(p[1]) || !scope.world().equals(p[2])
                        || !observedOriginals.contains(p[0]) || activeIds.contains(p[0])) continue;
                // With metrics, a candidate met while a trial is measuring is counted as deferred
                // and left for a later pass instead of being rejected.
                if (metrics != null && measurementBusy) { deferred++; continue; }
                String id = p[0];
                try {
                    String base = "generated/maintenance/prearmed/" + id;
                    // The contract must carry the V1 header and the exact pack, world, proof and
                    // authority lines, each matched between newlines so partial values do not
                    // match.
                    String contract = store.read(Path.of(base + ".contract"));
                    if (!contract.startsWith("AO_TYPED_IDENTITY_PREARM_V1\n")
                            || !contract.contains("\npack=" + scope.pack() + "\nworld=" + scope.world() + "\n")
                            || !contract.contains("\nproof=EXACT_LOCAL_INTEGER_IDENTITY_RECONSTRUCTIBLE\n")
                            || !contract.contains("\nauthority=DORMANT_ONLY_NOT_A_GRANT\n")) continue;
                    byte[] before = store.readBytes(Path.of(base + ".original.class"));
                    byte[] after = store.readBytes(Path.of(base + ".candidate.class"));
                    // Recomputes the candidate image from the stored original and requires it to
                    // be byte-equal to the stored candidate, with both hashes recorded in the
                    // contract and the class name matching the armed line.
                    MaintenanceGeneralIdentityFoundry.Proposal prediction =
                            MaintenanceGeneralIdentityFoundry.propose(before, p[4], descriptor(contract));
                    // The rewrite is accepted if the method is effect-free in the original class,
                    // or otherwise if the transparent state rewrite contract verifies the before
                    // and after images.
                    if (prediction.image() == null || !Arrays.equals(prediction.image(), after)
                            || !contract.contains("\nbaseline=" + MaintenanceDynamicPrearmBridge.rawSha(before) + "\n")
                            || !contract.contains("\ncandidate=" + prediction.candidateHash() + "\n")
                            || !p[3].equals(new ClassReader(before).getClassName())
                            || (!effectFree(before, p[4], descriptor(contract))
                            && !MaintenanceTransparentStateRewriteContract.verifies(before, after, p[4], descriptor(contract)))) continue;
                    // Loads the target without running its static initializer; a candidate whose
                    // enable switch is already true is skipped without touching its latches.
                    Class<?> target = Class.forName(p[3].replace('/', '.'), false, loader);
                    Field enabled = target.getDeclaredField("ao$typedEnable$" + p[5]);
                    if (enabled.getBoolean(null)) continue;
                    // Rearm the physical method-level latch before making it eligible.
                    Field entered = target.getDeclaredField("ao$typedEntered$" + p[5]);
                    Field completed = target.getDeclaredField("ao$typedCompleted$" + p[5]);
                    // Both latches are cleared before the switch is set, so a stale true completed
                    // flag from an earlier trial is not taken as completion of this one.
                    entered.setBoolean(null, false);
                    completed.setBoolean(null, false);
                    Path receipt = Path.of("readable", "maintenance", "typed-identity-trials", id + ".txt");
                    // The provisional receipt is written before enabling, so if the write fails
                    // the IOException is caught below and the switch stays off for a later retry.
                    store.text(receipt, "AO_TYPED_IDENTITY_LIVE_TRIAL_V1\npack=" + scope.pack()
                            + "\nworld=" + scope.world() + "\nid=" + id
                            + "\nstatus=PROVISIONAL_EFFECT_METRICS_NOT_CAUSAL\nrollback=VOLATILE_SWITCH_OR_WORLD_CLOSE\n");
                    // From here the candidate is live; with metrics it starts in phase 0, the
                    // first candidate-enabled window.
                    enabled.setBoolean(null, true);
                    boolean telemetryReady = metrics == null;
                    if (metrics != null) {
                        Field monitor = null;
                        try {
                            monitor = target.getDeclaredField("ao$typedMonitor$" + p[5]);
                            // Baseline counts and the checkpoint are taken before the monitor
                            // turns on; a reflective or runtime failure turns both switches back
                            // off, so the candidate does not stay enabled without a switchback.
                            long[] counts = (long[]) boot.getMethod("sampleCounts", String.class).invoke(null, id);
                            MaintenanceMetricFoundry.Checkpoint checkpoint = metrics.checkpoint();
                            monitor.setBoolean(null, true);
                            switchbacks.put(id, new Switchback(enabled, monitor, checkpoint, counts));
                            telemetryReady = true;
                        } catch (ReflectiveOperationException | RuntimeException unavailable) {
                            try { enabled.setBoolean(null, false); if (monitor != null) monitor.setBoolean(null, false); } catch (IllegalAccessException ignored) {}
                            logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_PENDING reason="
                                    + unavailable.getClass().getSimpleName());
                        }
                    }
                    // telemetryReady is false only when metrics exist and the monitor setup
                    // failed; instances without metrics are always ready.
                    if (!telemetryReady) {
                        // Keep the receipt revision unconsumed so a later poll retries this candidate.
                        transientPending = true;
                    } else {
                        // Setting measurementBusy makes later lines in the same armed list
                        // deferred rather than started alongside this trial.
                        live.add(new Active(id, enabled, receipt)); activeIds.add(id);
                        if (metrics != null) measurementBusy = true;
                        accepted++;
                        logger.accept("AO_MINIMAL phase=TYPED_IDENTITY_LIVE_TRIAL_ACTIVATED id="
                                + id.substring(0, 20) + " target=" + p[3] + " method=" + p[4]
                                + " witness=REAL_ORIGINAL_CALL rollback=volatile_switch causal=false");
                    }
                } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    // A read, reflection or linkage failure for one candidate is logged and marks
                    // the pass as incomplete, while the remaining lines are still processed.
                    transientPending = true;
                    logger.accept("AO_MINIMAL phase=TYPED_IDENTITY_LIVE_TRIAL_PENDING id="
                            + p[0].substring(0, Math.min(20, p[0].length())) + " reason=" + failure.getClass().getSimpleName());
                }
            }
            // The revision is recorded only when no candidate hit a transient failure; otherwise
            // the next call rescans the whole list, and activeIds skips the ones already live.
            if (!transientPending) lastReceiptRevision = revision;
            deferredMetricCandidate = deferred > 0;
            if (deferred > 0) {
                logger.accept("AO_MINIMAL phase=TYPED_TRIAL_ARBITER_DEFERRED count="
                        + deferred + " reason=OTHER_METHOD_EXPERIMENT_IN_PROGRESS retained=true");
            }
            // Completion and switchback observation run after activation, so a trial started in
            // this pass is checked at once.
            pollCompletion(); if (metrics != null) observeSwitchback(boot); return accepted;
        } catch (ReflectiveOperationException | SecurityException | LinkageError absent) { return 0; }
    }

    /**
     * A trial is measuring while it has fewer than three finished windows; without metrics nothing
     * ever measures.
     */
    private boolean hasMeasuringTrial() {
        if (metrics == null) return false;
        for (Switchback trial : switchbacks.values()) {
            if (trial.phase < 3) return true;
        }
        return false;
    }

    /**
     * True when some measuring trial's current window already satisfies readyForQuantiles for all
     * three signals, which is the precondition for yielding.
     */
    private boolean hasComparableIdleWindow() {
        if (metrics == null) return false;
        for (Switchback trial : switchbacks.values()) {
            if (trial.phase < 3 && metrics.readyForQuantiles(trial.start,
                    "client.render.interval.ns", "server.event.span.ns", "ao.server.hook.ns")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the first measuring trial that has ready quantiles and at least 32 observations of each
     * signal but no new calls in its current arm, provided some other in-scope, invoked, inactive
     * candidate is waiting. The yielded trial is switched off, marked INCONCLUSIVE at phase 3 and
     * rebaselined so observeSwitchback may later revisit it. Returns true only when a trial
     * yielded; a sampling failure logs and returns false.
     */
    private boolean yieldUnexposedTrialToObservedMethod(Class<?> boot, String[] armed, Set<String> originals) {
        if (metrics == null || !hasMeasuringTrial()) return false;
        boolean alternative = false;
        for (String line : armed) {
            String[] p = line.split("\\|", -1);
            if (p.length == 6 && scope.pack().equals(p[1]) && scope.world().equals(p[2])
                    && originals.contains(p[0]) && !activeIds.contains(p[0])) {
                alternative = true; break;
            }
        }
        if (!alternative) return false;
        for (Map.Entry<String, Switchback> item : switchbacks.entrySet()) {
            Switchback trial = item.getValue();
            if (trial.phase >= 3 || !metrics.readyForQuantiles(trial.start,
                    "client.render.interval.ns", "server.event.span.ns", "ao.server.hook.ns")
                    || metrics.observationsSince(trial.start, "client.render.interval.ns") < 32L
                    || metrics.observationsSince(trial.start, "server.event.span.ns") < 32L
                    || metrics.observationsSince(trial.start, "ao.server.hook.ns") < 32L) continue;
            try {
                long[] counts = (long[]) boot.getMethod("sampleCounts", String.class).invoke(null, item.getKey());
                // Phase 1 measures the original path at index 0, phases 0 and 2 the candidate at
                // index 1; at phase 2, initial counts {4, 7} and current {9, 7} show no new
                // candidate calls, so the trial yields.
                int arm = trial.phase == 1 ? 0 : 1;
                if (counts[arm] > trial.initial[arm]) continue;
                trial.enabled.setBoolean(null, false);
                trial.monitor.setBoolean(null, false);
                trial.phase = 3;
                trial.verdict = "INCONCLUSIVE";
                trial.reason = "no_calls_during_comparable_context_alternative_observed";
                trial.start = metrics.checkpoint();
                trial.initial = counts;
                // Resetting to MIN_VALUE makes the next progress call rescan even if the bootstrap
                // revision has not changed.
                lastReceiptRevision = Long.MIN_VALUE;
                logger.accept("AO_MINIMAL phase=TYPED_TRIAL_ARBITER_YIELDED id="
                        + item.getKey().substring(0, 20)
                        + " reason=no_natural_calls_with_alternative_observed retained=true");
                return true;
            } catch (ReflectiveOperationException | RuntimeException invalid) {
                logger.accept("AO_MINIMAL phase=TYPED_TRIAL_ARBITER_YIELD_PENDING reason="
                        + invalid.getClass().getSimpleName());
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the text after the first descriptor= line, or an empty string when the contract has
     * none.
     */
    private static String descriptor(String contract) {
        for (String line : contract.split("\n")) if (line.startsWith("descriptor=")) return line.substring(11);
        return "";
    }
    /**
     * Parses the class bytes with ASM and runs the closure check on the named method; a parse
     * failure counts as not effect-free.
     */
    static boolean effectFree(byte[] before, String name, String desc) {
        try { ClassNode node = new ClassNode(); new ClassReader(before).accept(node, 0);
            return effectFree(node, name, desc); } catch (RuntimeException | LinkageError ignored) { return false; }
    }
    static boolean effectFree(ClassNode node, String name, String desc) {
        if (node == null || node.methods == null) return false;
        // The root call starts with empty memo and cycle sets and is exempt from the helper access
        // rules.
        return effectFreeClosure(node, name, desc, new HashSet<>(), new HashSet<>(), true, false, false);
    }

    /**
     * Proves that a method, and transitively every same-class method it calls, performs no writes,
     * allocation, locking, throwing or dynamic linkage. proven memoizes methods already shown
     * free, and visiting holds the current call chain, so any direct or mutual recursion fails: if
     * f calls g and g calls f, the second visit of f finds its key in visiting and the whole check
     * returns false.
     */
    private static boolean effectFreeClosure(ClassNode node, String name, String desc,
            Set<String> proven, Set<String> visiting, boolean root, boolean instanceHelper,
            boolean finalVirtual) {
        String key = name + "\0" + desc;
        if (proven.contains(key)) return true;
        if (!visiting.add(key)) return false;
        try {
            MethodNode method = null;
            for (MethodNode candidate : node.methods) {
                if (!candidate.name.equals(name) || !candidate.desc.equals(desc)) continue;
                // Two methods with the same name and descriptor make the target ambiguous, so the
                // proof is refused.
                if (method != null) return false;
                method = candidate;
            }
            if (method == null || (method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE
                    | Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_SYNTHETIC)) != 0) return false;
            // For helpers, a static method must be reached by INVOKESTATIC and an instance method
            // by INVOKEVIRTUAL or INVOKESPECIAL.
            if (!root && ((method.access & Opcodes.ACC_STATIC) == 0) != instanceHelper) return false;
            // A non-private instance helper is only accepted when reached by INVOKEVIRTUAL and the
            // class or the method is final, so no override can run instead; INVOKESPECIAL
            // therefore only reaches private methods.
            if (!root && (method.access & Opcodes.ACC_PRIVATE) == 0 && instanceHelper
                    && (!finalVirtual || ((node.access & Opcodes.ACC_FINAL) == 0
                    && (method.access & Opcodes.ACC_FINAL) == 0))) return false;
            // Constructors and static initializers, the ao$typed instrumentation members and any
            // method with exception handlers are outside the proof.
            if (name.startsWith("<") || name.startsWith("ao$typed")
                    || method.tryCatchBlocks != null && !method.tryCatchBlocks.isEmpty()) return false;
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call) {
                    // Calls accepted as verified primitive intrinsics skip the same-class rules
                    // and are not followed.
                    if (MaintenancePureMethodContract.verifiedPrimitiveIntrinsic(call)) continue;
                    // Every other call must target this same class, never through an interface.
                    if (call.itf || !node.name.equals(call.owner)) return false;
                    boolean exactVirtual = call.getOpcode() == Opcodes.INVOKEVIRTUAL;
                    // The INVOKEVIRTUAL callee is resolved within this class only, and must be
                    // unique, non-private, non-static and final by itself or through its class.
                    if (exactVirtual) {
                        MethodNode callee = null;
                        for (MethodNode member : node.methods)
                            if (member.name.equals(call.name) && member.desc.equals(call.desc)) {
                                if (callee != null) return false; callee = member;
                            }
                        if (callee == null || (callee.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != 0
                                || ((callee.access & Opcodes.ACC_FINAL) == 0 && (node.access & Opcodes.ACC_FINAL) == 0)) return false;
                    } else if (call.getOpcode() != Opcodes.INVOKESTATIC && call.getOpcode() != Opcodes.INVOKESPECIAL) return false;
                    // The callee is checked recursively, with instanceHelper set for non-static
                    // calls and finalVirtual set only for INVOKEVIRTUAL.
                    if (!effectFreeClosure(node, call.name, call.desc, proven, visiting,
                            false, call.getOpcode() != Opcodes.INVOKESTATIC, exactVirtual)) return false;
                } else if (insn instanceof FieldInsnNode field) {
                    // Only field reads are allowed.
                    if (field.getOpcode() != Opcodes.GETSTATIC && field.getOpcode() != Opcodes.GETFIELD) return false;
                } else if (insn instanceof InvokeDynamicInsnNode
                        || insn instanceof MultiANewArrayInsnNode
                        || insn instanceof LdcInsnNode ldc && ldc.cst instanceof ConstantDynamic) {
                    // Dynamic or lazy JVM initialization may execute arbitrary code outside
                    // the ASM call graph and is therefore outside this minimal proof.
                    return false;
                } else {
                    // Remaining instructions pass unless they throw, lock, store into an array or
                    // allocate; the IASTORE to SASTORE range covers all eight array store opcodes,
                    // while array loads, arithmetic, locals, branches and returns pass.
                    int op = insn.getOpcode();
                    if (op == Opcodes.ATHROW || op == Opcodes.MONITORENTER || op == Opcodes.MONITOREXIT
                            || op >= Opcodes.IASTORE && op <= Opcodes.SASTORE
                            || op == Opcodes.NEWARRAY || op == Opcodes.ANEWARRAY
                            || op == Opcodes.NEW) return false;
                }
            }
            // A method is memoized only after all of its instructions and callees passed.
            proven.add(key); return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        } finally {
            // Removing the key on every exit, on success or failure, keeps visiting equal to the
            // active call chain.
            visiting.remove(key);
        }
    }

    /**
     * Call counts are sampled first, before observation ends and the switches turn off, so the
     * receipts reflect each trial's final exposure. Each bootstrap step fails on its own and is
     * logged or ignored without stopping the switch shutdown.
     */
    public synchronized void rollback(String reason) {
        closed = true; Map<String, long[]> exposure = new HashMap<>();
        if (observationReady) try {
            Class<?> boot = Class.forName("org.evrivel.bootstrap.AOTypedIdentityPrearm", false, loader);
            Method read = boot.getMethod("sampleCounts", String.class);
            for (Active entry : live) exposure.put(entry.id, (long[]) read.invoke(null, entry.id));
        } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {}
        if (observationReady) try {
            Class<?> boot = Class.forName("org.evrivel.bootstrap.AOTypedIdentityPrearm", false, loader);
            String[] armed = (String[]) boot.getMethod("armedReceipts").invoke(null);
            Set<String> invoked = new HashSet<>(Arrays.asList((String[]) boot.getMethod("originalInvocationReceipts").invoke(null)));
            int positive = 0, negative = 0;
            for (String armedLine : armed) {
                String[] p = armedLine.split("\\|", -1);
                if (p.length != 6 || !scope.pack().equals(p[1]) || !scope.world().equals(p[2])) continue;
                // Each in-scope armed line goes to the exposure knowledge store along with whether
                // its original was invoked; only lines it retains are counted as natural or not
                // observed.
                if (!MaintenanceTypedExposureKnowledge.retainObservedWindow(store, scope, armedLine, invoked.contains(p[0]))) continue;
                if (invoked.contains(p[0])) positive++; else negative++;
            }
            logger.accept("AO_MINIMAL phase=TYPED_EXPOSURE_RESEARCH_RETAINED natural="
                    + positive + " not_observed=" + negative
                    + " authority=NONE next=EVIDENCE_GUIDED_BOOT_SELECTION");
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError failed) {
            logger.accept("AO_MINIMAL phase=TYPED_EXPOSURE_RESEARCH_PENDING reason="
                    + failed.getClass().getSimpleName());
        }
        if (observationReady) try {
            Class<?> boot = Class.forName("org.evrivel.bootstrap.AOTypedIdentityPrearm", false, loader);
            boot.getMethod("endWorldObservation").invoke(null);
        } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {}
        // Monitors of all switchbacks, finished or not, are turned off before the enable switches.
        for (Switchback trial : switchbacks.values()) try {
            trial.monitor.setBoolean(null, false);
        } catch (IllegalAccessException | RuntimeException ignored) {}
        for (Active entry : live) {
            // The enable switch is cleared before the receipt is written, so a failed write does
            // not leave the candidate enabled.
            try { entry.switchField.setBoolean(null, false); } catch (IllegalAccessException | RuntimeException ignored) {}
        // The V2 receipt reports UNAVAILABLE counts when sampling failed and NOT_MEASURED when the
        // instance ran without metrics.
        try { long[] count = exposure.get(entry.id); Switchback trial = switchbacks.get(entry.id);
            store.text(entry.receipt, "AO_TYPED_IDENTITY_TRIAL_V2\npack=" + scope.pack()
                + "\nworld=" + scope.world() + "\nid=" + entry.id
                + "\nstatus=ROLLED_BACK_ON_WORLD_CLOSE\nreason=" + reason
                + "\ncompleted_in_game=" + completedIds.contains(entry.id)
                + "\noriginal_measured_calls=" + (count == null ? "UNAVAILABLE" : count[0])
                + "\noptimized_measured_calls=" + (count == null ? "UNAVAILABLE" : count[1])
                + "\nswitchback_status=" + (trial == null ? "NOT_MEASURED" : trial.verdict)
                + "\nswitchback_reason=" + (trial == null ? "NO_SENSOR" : trial.reason)
                + "\ncausal=false\n");
        } catch (IOException ignored) {}
        logger.accept("AO_MINIMAL phase=TYPED_IDENTITY_ROLLBACK id=" + entry.id.substring(0, 20));
        }
        // All tracking is cleared, but closed stays true, so this instance cannot start new
        // trials.
        live.clear(); activeIds.clear(); completedIds.clear(); switchbacks.clear(); deferredMetricCandidate = false;
    }

    public synchronized void rollback() { rollback("world_closed"); }

    /**
     * Advances each switchback trial by at most one step per call. Finished trials are only
     * revisited when INCONCLUSIVE and no other trial is measuring; a measuring trial closes its
     * current window once it has enough calls and comparable signals, then moves to the next arm.
     */
    private void observeSwitchback(Class<?> boot) {
        for (Map.Entry<String, Switchback> entry : switchbacks.entrySet()) {
            Switchback trial = entry.getValue();
            if (trial.phase >= 3 && !"INCONCLUSIVE".equals(trial.verdict) || trial.phase >= 3 && hasMeasuringTrial()) continue;
            try {
                long[] current = (long[]) boot.getMethod("sampleCounts", String.class).invoke(null, entry.getKey());
                if (trial.phase >= 3) {
                    // A finished trial needs new original-path calls since its rebaseline to be
                    // revisited; a negative frame count rebaselines it instead.
                    long recentOriginal = current[0] - trial.initial[0];
                    if (recentOriginal <= 0) continue;
                    long recentFrames = metrics.observationsSince(trial.start, "client.render.interval.ns");
                    if (recentFrames < 0) { trial.start = metrics.checkpoint(); trial.initial = current; continue; }
                    // A revisit starts only when the new exposure is materially distinct from the
                    // original-path window recorded in phase 1, and it restarts the trial from
                    // phase 0 with the candidate enabled.
                    if (!MaintenanceTypedSwitchback.materiallyDistinctExposure(
                            trial.windows[1], recentOriginal, recentFrames)) continue;
                    Arrays.fill(trial.windows, null);
                    trial.phase = 0;
                    trial.verdict = "IN_PROGRESS_NOT_CAUSALLY_VERIFIED";
                    trial.reason = "fresh_exposure_context_reexperiment";
                    trial.enabled.setBoolean(null, true);
                    trial.start = metrics.checkpoint();
                    trial.initial = current;
                    logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_REVISIT id="
                            + entry.getKey().substring(0, 20)
                            + " reason=materially_distinct_natural_call_exposure");
                    continue;
                }
                int arm = trial.phase == 1 ? 0 : 1;
                // Calls are counted in the current phase's arm since its window began; no calls or
                // unready quantiles leave the window open.
                long calls = current[arm] - trial.initial[arm];
                if (calls <= 0 || !metrics.readyForQuantiles(trial.start,
                        "client.render.interval.ns", "server.event.span.ns", "ao.server.hook.ns")) continue;
                MaintenanceMetricFoundry.WindowReport report = metrics.since(trial.start);
                MaintenanceMetricFoundry.WindowEvidence render = MaintenanceTypedSwitchback.signal(report, "client.render.interval.ns");
                MaintenanceMetricFoundry.WindowEvidence server = MaintenanceTypedSwitchback.signal(report, "server.event.span.ns");
                MaintenanceMetricFoundry.WindowEvidence own = MaintenanceTypedSwitchback.signal(report, "ao.server.hook.ns");
                if (render == null || server == null || own == null) continue;
                // A signal that has samples but is neither comparable nor merely short of
                // observations means the context changed, so the window restarts in the same phase
                // with fresh baselines.
                if (render.samples() > 0L && !render.comparable() && !"INSUFFICIENT_OBSERVATIONS".equals(render.status())
                        || server.samples() > 0L && !server.comparable() && !"INSUFFICIENT_OBSERVATIONS".equals(server.status())
                        || own.samples() > 0L && !own.comparable() && !"INSUFFICIENT_OBSERVATIONS".equals(own.status())) {
                    trial.start = metrics.checkpoint(); trial.initial = current;
                    logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_RESTART cause=changed_context");
                    continue;
                }
                // The call requirement grows with the square root of render samples, counting at
                // least 32 samples and requiring at least 2 calls: 900 samples give 30 divided by
                // 3, so 10 calls, while 10 samples use 32, giving about 1.89, rounded to 2.
                long requiredCalls = Math.max(2L, Math.round(Math.sqrt(Math.max(32L, render.samples())) / 3.0));
                if (calls < requiredCalls) continue;
                // A window is recorded only when all three signals are comparable;
                // INSUFFICIENT_OBSERVATIONS signals keep it open.
                if (!render.comparable() || !server.comparable() || !own.comparable()) continue;
                // The Arm records whether the candidate was enabled, the call count and the three
                // signal windows.
                trial.windows[trial.phase] = new MaintenanceTypedSwitchback.Arm(
                    arm == 1, calls, render, server, own);
                trial.phase++;
                // After the third window, the candidate, original, candidate sequence is assessed.
                if (trial.phase == 3) {
                    MaintenanceTypedSwitchback.Decision decision = MaintenanceTypedSwitchback.assess(
                        trial.windows[0], trial.windows[1], trial.windows[2]);
                    trial.verdict = decision.status();
                    trial.reason = decision.reason();
                    trial.enabled.setBoolean(null, false); // never leave experimental code live
                    // Keep monitoring only while the candidate remains eligible for a revisit.
                    trial.monitor.setBoolean(null, !decision.disableCandidate());
                    // Completed trials become retained research evidence, not a permanent
                    // proof of absence. Start a fresh same-candidate comparison only when
                    // natural exposure materially changes.
                    trial.start = metrics.checkpoint();
                    trial.initial = current;
                    // Resetting the revision lets the next progress call rescan and activate a
                    // candidate that was deferred while this trial measured.
                    lastReceiptRevision = Long.MIN_VALUE;
                    logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_COMPLETE id="
                            + entry.getKey().substring(0, 20) + " status=" + decision.status()
                            + " reason=" + decision.reason() + " causal=false rollback=true promoted=false revisit_eligible="
                            + !decision.disableCandidate());
                } else {
                    // Phase 1 runs the original path with the switch off, and phase 2 turns the
                    // candidate back on; each new window starts from fresh counts and a fresh
                    // checkpoint.
                    trial.enabled.setBoolean(null, trial.phase != 1);
                    trial.initial = current; trial.start = metrics.checkpoint();
                    logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_ARM id=" + entry.getKey().substring(0, 20)
                            + " phase=" + trial.phase + " measured_calls=" + calls);
                }
            } catch (ReflectiveOperationException | RuntimeException failure) {
                // A failure for one trial is logged and leaves its phase unchanged, so the next
                // call retries it.
                logger.accept("AO_MINIMAL phase=TYPED_SWITCHBACK_PENDING reason=" + failure.getClass().getSimpleName());
            }
        }
    }

    /**
     * Writes a completion receipt the first time a live trial's completed latch reads true,
     * looking the latch up on the switch's declaring class by the first 20 characters of the id. A
     * missing field or failed write is ignored and retried on the next call, and completedIds
     * keeps the receipt from being rewritten.
     */
    public synchronized void pollCompletion() {
        for (Active entry : live) {
            if (completedIds.contains(entry.id)) continue;
            try {
                Field completed = entry.switchField.getDeclaringClass().getDeclaredField("ao$typedCompleted$" + entry.id.substring(0, 20));
                if (completed.getBoolean(null)) {
                    store.text(entry.receipt, "AO_TYPED_IDENTITY_TRIAL_V1\npack=" + scope.pack()
                        + "\nworld=" + scope.world() + "\nid=" + entry.id
                        + "\nstatus=PHYSICAL_METHOD_COMPLETED_IN_GAME\ncausal=false\n");
                    completedIds.add(entry.id);
                }
            } catch (ReflectiveOperationException | IOException ignored) {}
        }
    }
}
