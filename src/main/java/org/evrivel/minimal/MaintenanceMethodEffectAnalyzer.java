/*
 * Reads a compiled class image with ASM and tags each method with effect labels taken from its
 * access flags and its instructions. Field writes, array writes, calls, dynamic constants, handle
 * constants and call-graph recursion are also recorded as deferred evidence facts. inspect joins
 * this with the methods listed by MaintenancePureMethodContract.discoverAll and any state adapters
 * the snapshot or vector foundries derive, and returns an immutable Study. Study works out which
 * capabilities each method still needs, spreading them from local callees to their callers. retain
 * turns a Study into a fixed-order text receipt and stores it under a digest of scope and image
 * hash, refusing a receipt that differs from one already stored.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Only static entry points and nested types live here; the private constructor means no instance
 * is ever made.
 */
public final class MaintenanceMethodEffectAnalyzer {
    private MaintenanceMethodEffectAnalyzer() {}
    /**
     * One analysed method: effects holds the labels gathered while visiting its code, and
     * isolatedExecutable is true when the pure-method discovery listed the same name and
     * descriptor.
     */
    public record Method(String name, String descriptor, Set<String> effects, boolean isolatedExecutable) {
        /**
         * Set.copyOf freezes the labels so later changes to the builder's set cannot reach the
         * record; it also drops insertion order, which is why retain sorts effects before
         * printing.
         */
        public Method { effects = Set.copyOf(effects); }
        /**
         * Maps each effect label present to the capability that would cover it, using a TreeSet so
         * the result is sorted and duplicates merge; a method flagged isolatedExecutable needs
         * nothing.
         */
        public Set<String> missingCapabilities() {
            if (isolatedExecutable) return Set.of();
            TreeSet<String> needs = new TreeSet<>();
            if (effects.contains("NO_EXECUTABLE_BODY")) needs.add("executable-body-contract");
            if (effects.contains("SYNCHRONIZES")) needs.add("thread-lock-contract");
            // Declared exceptions, try/catch regions and explicit throws all collapse into one
            // exception capability.
            if (effects.contains("DECLARED_EXCEPTIONS") || effects.contains("EXCEPTION_REGION") || effects.contains("THROWS")) needs.add("exception-effect-verifier");
            if (effects.contains("WRITES_STATE")) needs.add("state-transaction-rollback");
            if (effects.contains("READS_STATE")) needs.add("state-snapshot-oracle");
            if (effects.contains("READS_ARRAY")) needs.add("array-alias-read-model");
            if (effects.contains("CALLS_EXTERNAL")) needs.add("callee-effect-contract");
            if (effects.contains("DYNAMIC_CONSTANT")) needs.add("dynamic-constant-bootstrap-contract");
            if (effects.contains("RECURSIVE_DEPENDENCY")) needs.add("recursion-termination-contract");
            if (effects.contains("ALLOCATES")) needs.add("allocation-lifecycle-contract");
            if (effects.contains("TYPE_DEPENDENCY")) needs.add("reference-type-contract");
            if (effects.contains("CONTROL_FLOW")) needs.add("control-flow-verifier");
            // Writes and array reads also add this shared capability, on top of their own specific
            // ones above.
            if (effects.contains("WRITES_STATE") || effects.contains("READS_ARRAY")) needs.add("alias-and-owner-contract");
            // Only the two-argument int or long signatures skip the ABI need; for example "(I)I"
            // or "()V" still gets typed-method-abi.
            if (!"(JJ)J".equals(descriptor) && !"(II)I".equals(descriptor)) needs.add("typed-method-abi");
            // Reached only for a "(II)I" or "(JJ)J" method with none of the mapped effects, so a
            // non-isolated method never returns an empty set.
            if (needs.isEmpty()) needs.add("verified-method-grammar");
            return Set.copyOf(needs);
        }
        /**
         * Picks one summary message from the first matching effect in a fixed priority order; a
         * method with both READS_STATE and SYNCHRONIZES reports the snapshot message because state
         * is tested first. Labels such as NO_EXECUTABLE_BODY or THROWS fall through to the generic
         * message.
         */
        public String missing() {
            if (isolatedExecutable) return "NONE_PURE_ADAPTER_AVAILABLE";
            if (effects.contains("WRITES_STATE")) return "NEEDS_TRANSACTION_AND_ROLLBACK_ADAPTER";
            if (effects.contains("READS_STATE")) return "NEEDS_STATE_SNAPSHOT_AND_EQUIVALENCE_ORACLE";
            if (effects.contains("SYNCHRONIZES")) return "NEEDS_THREAD_AND_LOCK_CONTRACT";
            if (effects.contains("DYNAMIC_CONSTANT")) return "NEEDS_DYNAMIC_CONSTANT_BOOTSTRAP_VERIFIER";
            if (effects.contains("CALLS_EXTERNAL")) return "NEEDS_CALLEE_EFFECT_AND_DEPENDENCY_CONTRACT";
            if (effects.contains("ALLOCATES")) return "NEEDS_ALLOCATION_AND_LIFECYCLE_CONTRACT";
            if (effects.contains("CONTROL_FLOW")) return "NEEDS_CONTROL_FLOW_AND_EXCEPTION_VERIFIER";
            return "NEEDS_TYPED_METHOD_AND_EFFECT_CONTRACT";
        }
    }
    /**
     * One pending fact about a method: kind names the fact type, opcode is a mnemonic or a decimal
     * opcode number, the target fields name the referenced owner, member and descriptor, and
     * nextCapability is the capability that would settle it.
     */
    public record DeferredEvidence(String methodName, String methodDescriptor, String kind,
                                   String opcode, String targetOwner, String targetMember,
                                   String targetDescriptor, String nextCapability) {}
    /**
     * Everything learned from one class image: per-method effects, the isolated executables, the
     * derived snapshot and vector adapters, and all deferred facts in visit order.
     */
    public record Study(String owner, String imageSha256, List<Method> methods,
                        List<MaintenancePureMethodContract.Observed> executable,
                        List<MaintenanceStateSnapshotFoundry.Adapter> shadowVerifiers,
                        List<MaintenanceStateVectorFoundry.Adapter> vectorVerifiers,
                        List<DeferredEvidence> deferredEvidence) {
        /**
         * Each list is copied into an immutable list so the Study cannot change after
         * construction; List.copyOf rejects null elements.
         */
        public Study {
            methods = List.copyOf(methods);
            executable = List.copyOf(executable);
            shadowVerifiers = List.copyOf(shadowVerifiers);
            vectorVerifiers = List.copyOf(vectorVerifiers);
            deferredEvidence = List.copyOf(deferredEvidence);
        }
        /**
         * Groups facts under the key name + NUL + descriptor, the same key form used throughout;
         * the TreeMap sorts the keys and each list keeps the facts' original order.
         */
        public Map<String, List<DeferredEvidence>> deferredByMethod() {
            TreeMap<String, List<DeferredEvidence>> facts = new TreeMap<>();
            for (DeferredEvidence fact : deferredEvidence)
                facts.computeIfAbsent(fact.methodName() + "\0" + fact.methodDescriptor(), ignored -> new ArrayList<>())
                        .add(fact);
            // Each group is frozen after grouping so callers get read-only lists inside a
            // read-only map.
            facts.replaceAll((key, value) -> List.copyOf(value));
            return Collections.unmodifiableMap(facts);
        }
        /**
         * Marks executable methods that use Math.abs directly or reach such a method through local calls
         * with an ABS operator hint.
         */
        public Map<String, Set<MaintenanceProgram.Operator>> verifiedOperatorHints() {
            // Builds a reverse call graph, callee to callers, from local-call facts only.
            HashMap<String, Set<String>> callers = new HashMap<>();
            for (DeferredEvidence fact : deferredEvidence) if ("LOCAL_CALL_UNVERIFIED".equals(fact.kind())) {
                String caller = fact.methodName() + "\0" + fact.methodDescriptor();
                String callee = fact.targetMember() + "\0" + fact.targetDescriptor();
                callers.computeIfAbsent(callee, key -> new HashSet<>()).add(caller);
            }
            HashSet<String> absRelated = new HashSet<>();
            ArrayDeque<String> pending = new ArrayDeque<>();
            // Seeds the search with every method that calls Math.abs on int or long directly.
            for (Method method : methods) if (method.effects().contains("PURE_MATH_ABS")) {
                String id = method.name() + "\0" + method.descriptor();
                if (absRelated.add(id)) pending.add(id);
            }
            // Breadth-first walk up the caller edges; the absRelated check stops revisits, so call
            // cycles terminate. For example, if B calls Math.abs and A calls B, B is seeded and A
            // is added on the first step.
            while (!pending.isEmpty()) for (String caller : callers.getOrDefault(pending.removeFirst(), Set.of()))
                if (absRelated.add(caller)) pending.addLast(caller);
            TreeMap<String, Set<MaintenanceProgram.Operator>> hints = new TreeMap<>();
            // Only methods in the executable list get a hint; abs-related methods that are not
            // isolated executables are left out of the map.
            for (MaintenancePureMethodContract.Observed observed : executable) {
                String id = observed.methodName() + "\0" + observed.descriptor();
                if (absRelated.contains(id)) hints.put(id, Set.of(MaintenanceProgram.Operator.ABS));
            }
            return Collections.unmodifiableMap(hints);
        }
        /** Union of the capabilities still needed by all methods. */
        public Set<String> missingCapabilities() {
            TreeSet<String> needs = new TreeSet<>();
            for (Set<String> methodNeeds : perMethodNeeds().values()) needs.addAll(methodNeeds);
            return Set.copyOf(needs);
        }

        /**
         * Aggregates direct capability failures over the local call closure: callers inherit the needs of the
         * local methods they call.
         */
        public Map<String, Set<String>> perMethodNeeds() {
            TreeMap<String, Set<String>> needs = new TreeMap<>();
            HashMap<String, Set<String>> dependents = new HashMap<>();
            // isolatedVerified holds keys from the executable list, and instanceIds the subset
            // that are instance methods.
            HashSet<String> instanceIds = new HashSet<>(); HashSet<String> isolatedVerified = new HashSet<>();
            for (MaintenancePureMethodContract.Observed observed : executable) {
                String key = observed.methodName() + "\0" + observed.descriptor();
                isolatedVerified.add(key);
                if (observed.instanceMethod()) instanceIds.add(key);
            }
            // Direct needs come from Method.missingCapabilities, which is empty for isolated
            // methods, but an isolated instance method still needs a receiver-preserving adapter.
            for (Method method : methods) {
                String key = method.name() + "\0" + method.descriptor();
                TreeSet<String> direct = new TreeSet<>(method.missingCapabilities());
                if (instanceIds.contains(key)) direct.add("receiver-preserving-boot-adapter");
                needs.put(key, direct);
            }
            HashSet<String> unresolvedCalls = new HashSet<>(); HashSet<String> verifiedLocalCalls = new HashSet<>();
            // Sorts callers into two groups: a local call to an isolated-verified method marks the
            // caller as verified, and any other local, foreign or invokedynamic call marks it as
            // unresolved.
            for (DeferredEvidence fact : deferredEvidence) {
                String caller = fact.methodName() + "\0" + fact.methodDescriptor();
                if ("LOCAL_CALL_UNVERIFIED".equals(fact.kind())
                        && isolatedVerified.contains(fact.targetMember() + "\0" + fact.targetDescriptor()))
                    verifiedLocalCalls.add(caller);
                else if ("LOCAL_CALL_UNVERIFIED".equals(fact.kind())
                        || "FOREIGN_CALL_UNVERIFIED".equals(fact.kind())
                        || "DYNAMIC_CALL_UNVERIFIED".equals(fact.kind()))
                    unresolvedCalls.add(caller);
            }
            // callee-effect-contract is removed only when a caller makes at least one verified
            // local call and no unresolved call; a single foreign call keeps it.
            for (String caller : verifiedLocalCalls) if (!unresolvedCalls.contains(caller))
                Optional.ofNullable(needs.get(caller)).ifPresent(set -> set.remove("callee-effect-contract"));
            // Each fact adds its nextCapability to its own method, except when that method is an
            // isolated executable or the fact is a local call to one. For example, an array-store
            // fact adds array-alias-transaction-contract.
            for (DeferredEvidence fact : deferredEvidence) {
                String caller = fact.methodName() + "\0" + fact.methodDescriptor();
                Set<String> direct = needs.get(caller); if (direct == null) continue;
                if (isolatedVerified.contains(caller)) continue;
                if ("LOCAL_CALL_UNVERIFIED".equals(fact.kind())
                        && isolatedVerified.contains(fact.targetMember() + "\0" + fact.targetDescriptor())) continue;
                direct.add(fact.nextCapability());
            }
            // Keeps dependency edges only between methods known here, and only for callers that
            // are not isolated executables, so isolated methods never inherit callee needs.
            for (DeferredEvidence fact : deferredEvidence) if ("LOCAL_CALL_UNVERIFIED".equals(fact.kind())) {
                String caller = fact.methodName() + "\0" + fact.methodDescriptor();
                String callee = fact.targetMember() + "\0" + fact.targetDescriptor();
                if (needs.containsKey(callee) && needs.containsKey(caller)
                        && !isolatedVerified.contains(caller))
                    dependents.computeIfAbsent(callee, ignored -> new HashSet<>()).add(caller);
            }
            // The worklist starts with every method that has at least one need; queued mirrors the
            // deque so a key is never waiting twice.
            ArrayDeque<String> pending = new ArrayDeque<>();
            HashSet<String> queued = new HashSet<>();
            for (Map.Entry<String, Set<String>> entry : needs.entrySet()) if (!entry.getValue().isEmpty()) {
                pending.add(entry.getKey());
                queued.add(entry.getKey());
            }
            // A caller takes in its callee's whole set and is queued again only if the set grew.
            // Sets only grow, and only from a finite pool of capability names, so the loop ends,
            // and members of a cycle end with equal sets. For example, with A calling B and B
            // calling C, C's need X reaches B and then A.
            while (!pending.isEmpty()) {
                String callee = pending.removeFirst();
                queued.remove(callee);
                for (String caller : dependents.getOrDefault(callee, Set.of()))
                    if (needs.get(caller).addAll(needs.get(callee)) && queued.add(caller))
                        pending.addLast(caller);
            }
            // Methods left with no needs are dropped, so a missing key means nothing is needed;
            // retain relies on this through getOrDefault.
            needs.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            needs.replaceAll((key, value) -> Set.copyOf(value));
            return Collections.unmodifiableMap(needs);
        }
        }

    /**
     * Walks a bootstrap graph breadth-first: each Handle adds a bootstrap-handle fact, and each
     * new ConstantDynamic adds a dynamic-constant fact and queues its bootstrap handle and
     * non-null arguments, so nested dynamic constants are followed too.
     */
    private static void inspectBootstrapDependencies(Draft draft, Object... roots) {
        ArrayDeque<Object> pending = new ArrayDeque<>();
        for (Object root : roots) if (root != null) pending.add(root);
        // Identity-based tracking keeps the same ConstantDynamic object from being expanded twice;
        // Handles are not tracked here.
        IdentityHashMap<ConstantDynamic, Boolean> seen = new IdentityHashMap<>();
        // Facts are records with value equality, so equal facts found within one call collapse and
        // first-seen order is kept; across calls, draft.deferred is a list and may hold repeats.
        LinkedHashSet<DeferredEvidence> facts = new LinkedHashSet<>();
        while (!pending.isEmpty()) {
            Object item = pending.removeFirst();
            if (item instanceof Handle handle) {
                facts.add(new DeferredEvidence(draft.name, draft.descriptor,
                        "DYNAMIC_BOOTSTRAP_HANDLE", "HANDLE", handle.getOwner(), handle.getName(),
                        handle.getDesc(), "bootstrap-handle-effect-contract"));
                continue;
            }
            // Arguments that are neither handles nor dynamic constants, such as strings or
            // numbers, are skipped.
            if (!(item instanceof ConstantDynamic dynamic) || seen.put(dynamic, Boolean.TRUE) != null) continue;
            draft.effects.add("DYNAMIC_CONSTANT");
            draft.effects.add("CALLS_EXTERNAL");
            Handle bootstrap = dynamic.getBootstrapMethod();
            facts.add(new DeferredEvidence(draft.name, draft.descriptor,
                    "DYNAMIC_CONSTANT_UNVERIFIED", "LDC_CONDY", bootstrap.getOwner(), dynamic.getName(),
                    dynamic.getDescriptor(), "dynamic-constant-bootstrap-contract"));
            pending.addLast(bootstrap);
            for (int i = 0; i < dynamic.getBootstrapMethodArgumentCount(); i++) {
                Object arg = dynamic.getBootstrapMethodArgument(i);
                if (arg != null) pending.addLast(arg);
            }
        }
        draft.deferred.addAll(facts);
    }
    /**
     * Visits every method of the image, then marks recursion through a
     * strongly-connected-component pass over local calls, then builds the Study.
     */
    public static Study inspect(byte[] bytes) {
        // Rejects null, images under 8 bytes and images over 8 MiB before ASM parses anything.
        if (bytes == null || bytes.length < 8 || bytes.length > 8 * 1024 * 1024)
            throw new IllegalArgumentException("Invalid callback image");
        ClassReader reader = new ClassReader(bytes);
        ArrayList<Draft> data = new ArrayList<>();
        // The class's internal name decides whether a field or call target is local or foreign.
        String classOwner = reader.getClassName();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            // One Draft per method in class-file order; flag-based effects are set before the body
            // is visited.
            @Override public MethodVisitor visitMethod(int flags, String name, String desc, String
                    signature, String[] exceptions) {
                Draft draft = new Draft(name, desc);
                data.add(draft);
                if ((flags & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
                    draft.effects.add("NO_EXECUTABLE_BODY");
                if ((flags & Opcodes.ACC_SYNCHRONIZED) != 0) draft.effects.add("SYNCHRONIZES");
                if (exceptions != null && exceptions.length > 0) draft.effects.add("DECLARED_EXCEPTIONS");
                // The returned visitor fills the same draft for each instruction of this method's
                // body.
                return new MethodVisitor(Opcodes.ASM9) {
                    // Any GET is counted as a read and any PUT as a write, whatever the owner.
                    @Override public void visitFieldInsn(int op, String owner, String field, String descriptor) {
                        draft.effects.add(op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC
                                ? "WRITES_STATE" : "READS_STATE");
                        // Only static fields of this same class count as local state; instance
                        // fields are not recorded here.
                        if ((op == Opcodes.GETSTATIC || op == Opcodes.PUTSTATIC)
                                && classOwner.equals(owner)) draft.localStateFields.add(field);
                        // Only writes produce deferred facts; reads show up only as the
                        // READS_STATE label.
                        if (op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC) draft.deferred.add(new DeferredEvidence(
                                draft.name, draft.descriptor, "FIELD_WRITE_UNVERIFIED",
                                op == Opcodes.PUTFIELD ? "PUTFIELD" : "PUTSTATIC", owner, field, descriptor,
                                "state-transaction-rollback"));
                    }
                    @Override public void visitMethodInsn(int op, String owner, String name, String descriptor, boolean ignored) {
                        // Whitelist: Math.min and Math.max on two ints or two longs, and Math.abs
                        // on int or long. Anything else, such as abs with "(D)D", counts as an
                        // external call.
                        boolean verifiedMath = op == Opcodes.INVOKESTATIC && "java/lang/Math".equals(owner)
                                && (("min".equals(name) || "max".equals(name)) && ("(II)I".equals(descriptor) || "(JJ)J".equals(descriptor))
                                || "abs".equals(name) && ("(I)I".equals(descriptor) || "(J)J".equals(descriptor)));
                        if (verifiedMath && "abs".equals(name)) draft.effects.add("PURE_MATH_ABS");
                        if (!verifiedMath) {
                            draft.effects.add("CALLS_EXTERNAL");
                            boolean local = classOwner.equals(owner);
                            // Local call targets use the name-NUL-descriptor key and feed the call
                            // graph built after the visit.
                            if (local) draft.localCalls.add(name + "\0" + descriptor);
                            // The opcode is stored as its decimal value, so INVOKESTATIC appears
                            // as "184".
                            draft.deferred.add(new DeferredEvidence(draft.name, draft.descriptor,
                                    local ? "LOCAL_CALL_UNVERIFIED" : "FOREIGN_CALL_UNVERIFIED",
                                    Integer.toString(op), owner, name, descriptor, "callee-effect-contract"));
                        }
                    }
                    @Override public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrap, Object... args) {
                        draft.effects.add("CALLS_EXTERNAL");
                        draft.deferred.add(new DeferredEvidence(draft.name, draft.descriptor,
                                "DYNAMIC_CALL_UNVERIFIED", "INVOKEDYNAMIC", bootstrap.getOwner(), name,
                                desc, "dynamic-call-bootstrap-contract"));
                        // Puts the bootstrap handle first, then the static arguments, so every
                        // dependency is walked in one pass.
                        Object[] dependencies = new Object[args.length + 1];
                        dependencies[0] = bootstrap;
                        System.arraycopy(args, 0, dependencies, 1, args.length);
                        MaintenanceMethodEffectAnalyzer.inspectBootstrapDependencies(draft, dependencies);
                    }
                    // Only dynamic-constant and handle constants matter; other ldc constants leave
                    // no effect.
                    @Override public void visitLdcInsn(Object constant) {
                        if (constant instanceof ConstantDynamic dynamic) {
                            draft.effects.add("CALLS_EXTERNAL");
                            draft.effects.add("DYNAMIC_CONSTANT");
                            MaintenanceMethodEffectAnalyzer.inspectBootstrapDependencies(draft, dynamic);
                        } else if (constant instanceof Handle handle) {
                            draft.effects.add("TYPE_DEPENDENCY");
                            draft.deferred.add(new DeferredEvidence(draft.name, draft.descriptor,
                                    "METHOD_HANDLE_RESOLUTION", "LDC_HANDLE", handle.getOwner(),
                                    handle.getName(), handle.getDesc(), "method-handle-resolution-contract"));
                        }
                    }
                    // NEW and ANEWARRAY allocate; the other type instructions (CHECKCAST,
                    // INSTANCEOF) only add a type dependency.
                    @Override public void visitTypeInsn(int opcode, String type) {
                        if (opcode == Opcodes.NEW || opcode == Opcodes.ANEWARRAY) draft.effects.add("ALLOCATES");
                        else draft.effects.add("TYPE_DEPENDENCY");
                    }
                    @Override public void visitMultiANewArrayInsn(String desc, int dimensions) {
                        draft.effects.add("ALLOCATES");
                    }
                    // Only NEWARRAY allocates; BIPUSH and SIPUSH also arrive here and are ignored.
                    @Override public void visitIntInsn(int opcode, int operand) {
                        if (opcode == Opcodes.NEWARRAY) draft.effects.add("ALLOCATES");
                    }
                    @Override public void visitInsn(int opcode) {
                        if (opcode == Opcodes.MONITORENTER || opcode == Opcodes.MONITOREXIT)
                            draft.effects.add("SYNCHRONIZES");
                        if (opcode == Opcodes.ATHROW) draft.effects.add("THROWS");
                        // IALOAD through SALOAD form a continuous opcode range, and so do IASTORE
                        // through SASTORE below.
                        if (opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD)
                            draft.effects.add("READS_ARRAY");
                        // Array stores count as state writes, with empty target fields since the
                        // array's owner is not known.
                        if (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE) {
                            draft.effects.add("WRITES_STATE");
                            draft.deferred.add(new DeferredEvidence(draft.name, draft.descriptor,
                                    "ARRAY_WRITE_UNVERIFIED", Integer.toString(opcode), "", "", "",
                                    "array-alias-transaction-contract"));
                        }
                    }
                    // Any branch, including GOTO, marks control flow.
                    @Override public void visitJumpInsn(int opcode, Label label) {
                        draft.effects.add("CONTROL_FLOW");
                    }
                    @Override public void visitTableSwitchInsn(int low, int high, Label dflt, Label... labels) {
                        draft.effects.add("CONTROL_FLOW");
                    }
                    @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
                        draft.effects.add("CONTROL_FLOW");
                    }
                    @Override public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                        draft.effects.add("EXCEPTION_REGION");
                    }
                };
            }
        }, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        // Name plus descriptor is unique within one class, so no draft overwrites another.
        HashMap<String, Draft> bySignature = new HashMap<>();
        for (Draft draft : data) bySignature.put(draft.name + "\0" + draft.descriptor, draft);
        // Edges exist only for local calls whose target is a method declared in this image.
        HashMap<String, Set<String>> outgoing = new HashMap<>(), incoming = new HashMap<>();
        for (String key : bySignature.keySet()) { outgoing.put(key, new HashSet<>()); incoming.put(key, new HashSet<>()); }
        for (Map.Entry<String, Draft> entry : bySignature.entrySet())
            for (String target : entry.getValue().localCalls)
                if (bySignature.containsKey(target)) { outgoing.get(entry.getKey()).add(target); incoming.get(target).add(entry.getKey()); }
        // First pass of Kosaraju's algorithm: an iterative depth-first search from sorted roots
        // that records finish order; a stack of edge iterators avoids deep recursion.
        HashSet<String> discovered = new HashSet<>();
        ArrayList<String> finishOrder = new ArrayList<>();
        for (String root : new TreeSet<>(bySignature.keySet())) {
            if (!discovered.add(root)) continue;
            record Visit(String key, Iterator<String> edges) {}
            ArrayDeque<Visit> frames = new ArrayDeque<>();
            frames.push(new Visit(root, outgoing.get(root).iterator()));
            while (!frames.isEmpty()) {
                Visit visit = frames.peek();
                if (!visit.edges().hasNext()) { finishOrder.add(visit.key()); frames.pop(); }
                else {
                    String next = visit.edges().next();
                    if (discovered.add(next)) frames.push(new Visit(next, outgoing.get(next).iterator()));
                }
            }
        }
        // Second pass: roots are taken in reverse finish order and walked along incoming edges, so
        // each walk collects exactly one strongly connected component.
        discovered.clear();
        for (int i = finishOrder.size() - 1; i >= 0; i--) {
            String root = finishOrder.get(i);
            if (!discovered.add(root)) continue;
            ArrayList<String> component = new ArrayList<>();
            ArrayDeque<String> pending = new ArrayDeque<>();
            pending.push(root);
            while (!pending.isEmpty()) {
                String key = pending.pop();
                component.add(key);
                for (String next : incoming.get(key)) if (discovered.add(next)) pending.push(next);
            }
            // A component is recursive when it has more than one method or its single method calls
            // itself; for example, A calling B and B calling A form one component of size two.
            if (component.size() != 1 || outgoing.get(root).contains(root)) for (String key : component) {
                Draft draft = bySignature.get(key);
                draft.effects.add("RECURSIVE_DEPENDENCY");
                draft.deferred.add(new DeferredEvidence(draft.name, draft.descriptor,
                        "RECURSIVE_DEPENDENCY_UNVERIFIED", "CALL_GRAPH", classOwner, draft.name,
                        draft.descriptor, "recursion-termination-contract"));
            }
        }
        // Its results decide isolatedExecutable for each Method and become Study.executable.
        List<MaintenancePureMethodContract.Observed> pure =
                MaintenancePureMethodContract.discoverAll(bytes);
        HashSet<String> executableIds = new HashSet<>();
        for (MaintenancePureMethodContract.Observed found : pure)
            executableIds.add(found.methodName() + "\0" + found.descriptor());
        ArrayList<Method> methods = new ArrayList<>();
        ArrayList<DeferredEvidence> deferred = new ArrayList<>();
        ArrayList<MaintenanceStateSnapshotFoundry.Adapter> shadows = new ArrayList<>();
        ArrayList<MaintenanceStateVectorFoundry.Adapter> vectors = new ArrayList<>();
        for (Draft item : data) {
            boolean ready = executableIds.contains(item.name + "\0" + item.descriptor);
            methods.add(new Method(item.name, item.descriptor, item.effects, ready));
            deferred.addAll(item.deferred);
            // A state adapter is tried only for non-isolated methods that touch state: one local
            // static field goes to the snapshot foundry, several go to the vector foundry, and
            // none (say, only instance fields) gets no adapter.
            if (!ready && (item.effects.contains("WRITES_STATE")
                    || item.effects.contains("READS_STATE")))
                if (item.localStateFields.size() == 1) try {
                    shadows.add(MaintenanceStateSnapshotFoundry.derive(bytes, item.name, item.descriptor));
                } catch (IllegalArgumentException ignored) {
                    // No snapshot adapter could be derived; the method keeps its capability list.
                }
                else if (item.localStateFields.size() > 1) try {
                    vectors.add(MaintenanceStateVectorFoundry.derive(bytes, item.name, item.descriptor));
                } catch (IllegalArgumentException ignored) {
                    // No vector adapter could be derived; the method keeps its capability list.
                }
        }
        // The owner comes from the reader, and the image hash comes from the raw bytes.
        return new Study(reader.getClassName(), MaintenanceDynamicPrearmBridge.rawSha(bytes),
                methods, pure, shadows, vectors, deferred);
    }
    /**
     * Writes a receipt for one Study under the given scope and returns its id; the same inputs
     * always give the same id and artifact path.
     */
    public static String retain(Store store, Scope scope, Study study, Consumer<String> logger)
            throws IOException {
        if (store == null || scope == null || study == null) throw new IllegalArgumentException("Missing method research");
        // The id digests a tag string, the pack, the world and the image hash.
        String id = Digests.sha256("AO_TYPED_EFFECT_CONTRACTS_V6|" + scope.pack() + "|"
                + scope.world() + "|" + study.imageSha256());
        Path artifact = Path.of("readable", "maintenance", "typed-effects", id + ".txt");
        // Closure needs, which include inherited callee needs, supply both the header's
        // capabilities_needed and each method's closure line.
        Map<String, Set<String>> requirements = study.perMethodNeeds();
        TreeSet<String> allNeeds = new TreeSet<>();
        for (Set<String> missing : requirements.values()) allNeeds.addAll(missing);
        // Header lines are key=value pairs holding scope, owner, hash and counts.
        StringBuilder text = new StringBuilder("AO_METHOD_EFFECT_CONTRACTS_V6\n").append("pack=").append(scope.pack()).append("\nworld=").append(scope.world()).append("\nowner=").append(study.owner()).append("\nimage_sha256=").append(study.imageSha256()).append("\nmethods=").append(study.methods().size()).append("\nexecutable_isolated_adapters=").append(study.executable().size()).append("\nshadow_state_verifiers=").append(study.shadowVerifiers().size()).append("\nvector_state_verifiers=").append(study.vectorVerifiers().size()).append("\ndeferred_evidence=").append(study.deferredEvidence().size()).append("\nauthority=NONE_RESEARCH_ONLY\ncapabilities_needed=").append(String.join(",", allNeeds)).append('\n');
        int index = 0;
        for (Method method : study.methods()) {
            String key = "method." + index++ + ".";
            // Names and descriptors are hex-encoded as UTF-8, so '=' or a newline in them cannot
            // break the line format.
            text.append(key).append("name_utf8_hex=").append(HexFormat.of().formatHex(
                    method.name().getBytes(StandardCharsets.UTF_8))).append('\n');
            text.append(key).append("descriptor_utf8_hex=").append(HexFormat.of().formatHex(
                    method.descriptor().getBytes(StandardCharsets.UTF_8))).append('\n');
            text.append(key).append("effects=").append(String.join(",",
                    method.effects().stream().sorted().toList())).append('\n');
            text.append(key).append("missing=").append(method.missing()).append('\n');
            text.append(key).append("needed_capabilities=")
                    .append(String.join(",", method.missingCapabilities().stream().sorted().toList())).append('\n');
            // Unlike needed_capabilities, this line shows the needs propagated over local calls.
            text.append(key).append("closure_capabilities=")
                    .append(String.join(",", requirements.getOrDefault(
                            method.name() + "\0" + method.descriptor(), Set.of()).stream().sorted().toList())).append('\n');
            text.append(key).append("isolated_adapter=").append(method.isolatedExecutable()).append('\n');
            // Vector adapters expose method() and snapshot adapters expose methodName(), so the
            // two lookups use different accessors.
            text.append(key).append("vector_state_verifier=").append(study.vectorVerifiers().stream()
                    .anyMatch(adapter -> adapter.method().equals(method.name()) && adapter.descriptor().equals(method.descriptor()))).append('\n');
            text.append(key).append("shadow_state_verifier=").append(study.shadowVerifiers().stream()
                    .anyMatch(adapter -> adapter.methodName().equals(method.name()) && adapter.descriptor().equals(method.descriptor()))).append('\n');
        }
        int evidenceIndex = 0;
        for (DeferredEvidence fact : study.deferredEvidence()) {
            String key = "deferred." + evidenceIndex++ + ".";
            text.append(key).append("kind=").append(fact.kind()).append('\n');
            text.append(key).append("opcode=").append(fact.opcode()).append('\n');
            text.append(key).append("next_capability=").append(fact.nextCapability()).append('\n');
            text.append(key).append("method_utf8_hex=").append(hex(fact.methodName())).append('\n');
            text.append(key).append("descriptor_utf8_hex=").append(hex(fact.methodDescriptor())).append('\n');
            text.append(key).append("target_owner_utf8_hex=").append(hex(fact.targetOwner())).append('\n');
            text.append(key).append("target_member_utf8_hex=").append(hex(fact.targetMember())).append('\n');
            text.append(key).append("target_descriptor_utf8_hex=").append(hex(fact.targetDescriptor())).append('\n');
        }
        String payload = text.toString();
        // The receipt is written only once; a later run must produce the same text exactly, or
        // IOException is thrown.
        if (store.exists(artifact)) {
            if (!payload.equals(store.read(artifact))) throw new IOException("Effect contract receipt identity drift");
        } else store.text(artifact, payload);
        for (MaintenanceStateSnapshotFoundry.Adapter adapter : study.shadowVerifiers())
            MaintenanceStateSnapshotFoundry.retain(store, scope, adapter);
        // The log line repeats the main counts from the header.
        logger.accept("AO_MINIMAL phase=TYPED_EFFECT_SURVEY target=" + study.owner() +
                " methods=" + study.methods().size() + " isolated_adapters=" +
                study.executable().size() + " deferred_research=" + study.deferredEvidence().size() +
                " shadow_verifiers=" + study.shadowVerifiers().size() + " authority=NONE");
        return id;
    }
    /**
     * Hex-encodes the UTF-8 bytes of a string, used for every free-text field of a fact.
     */
    private static String hex(String input) {
        return HexFormat.of().formatHex(input.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * A mutable builder that collects one method's labels, local static fields, local call keys
     * and facts while visiting; inspect turns it into a Method.
     */
    private static final class Draft {
        final String name, descriptor; final Set<String> effects = new LinkedHashSet<>();
        final Set<String> localStateFields = new LinkedHashSet<>();
        final Set<String> localCalls = new LinkedHashSet<>();
        final List<DeferredEvidence> deferred = new ArrayList<>();
        Draft(String name, String descriptor) {
            this.name = name; this.descriptor = descriptor;
        }
    }
}
