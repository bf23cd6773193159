/*
 * Stages and reopens byte-exact, dormant pre-armed rewrites of single methods in a captured class.
 * stage checks the capture hashes and rejects unsupported, spongeMixin-flagged and
 * already-instrumented classes. It then takes the identity foundry's proposed edits, classifies
 * each distinct method, ranks the methods and writes a contract plus original and candidate class
 * bytes under generated/maintenance/prearmed/<id>, followed by a per-target selection file. reopen
 * reads one id back and re-checks the contract fields, both image hashes and the foundry's
 * verification. It returns the original bytes only when all checks pass. Both methods compute the
 * id as the SHA of pack|world|target|method|descriptor|baseline|candidate, so a contract whose
 * fields no longer hash to its file name is rejected.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Bridges the general identity foundry to dormant, byte-exact pre-arming at class load. */
public final class MaintenanceTypedIdentityPrearmBridge {
    private MaintenanceTypedIdentityPrearmBridge() {}

    /**
     * Outcome of staging one method; on rejection every field but the status, and sometimes the
     * target, is null.
     */
    public record Result(String status, String id, String target, String method,
            String descriptor) {}

    public record Reopened(String status, String target, String method, String descriptor,
            byte[] original) {
        /**
         * The array is copied on the way in as well, so the record shares no array with its
         * caller.
         */
        public Reopened {
            original = original == null ? null : original.clone();
        }

        /** Returns a defensive copy. */
        public byte[] original() {
            return original == null ? null : original.clone();
        }
    }

    /** Reopens identical, world-local identity evidence without creating executable authority. */
    public static Reopened reopen(Store store, Scope scope, String id) {
        // Requiring 64 lowercase hex characters also keeps path separators out of the id before it
        // becomes a file name.
        if (store == null || scope == null || id == null || !id.matches("[0-9a-f]{64}")) {
            return new Reopened("INVALID_TYPED_ID", null, null, null, null);
        }
        try {
            Path base = Path.of("generated", "maintenance", "prearmed", id);
            String contract = store.read(Path.of(base + ".contract"));
            // The header must be the first line, and contracts longer than 4096 characters are
            // refused.
            if (!contract.startsWith("AO_TYPED_IDENTITY_PREARM_V1\n")
                    || contract.length() > 4096) {
                return new Reopened("INVALID_TYPED_CONTRACT", null, null, null, null);
            }
            var fields = new HashMap<String, String>();
            // Lines without '=' or starting with '=' are skipped; a value is everything after the
            // first '=', and a repeated key rejects the whole contract so a second line cannot
            // override the first.
            for (String line : contract.split("\n")) {
                int separator = line.indexOf('=');
                if (separator > 0
                        && fields.putIfAbsent(line.substring(0, separator),
                                line.substring(separator + 1)) != null) {
                    return new Reopened("DUPLICATE_TYPED_FIELD", null, null, null, null);
                }
            }
            String target = fields.get("target");
            String method = fields.get("method");
            String descriptor = fields.get("descriptor");
            // Target must be a slash-separated internal name of ASCII identifiers, and method a
            // single identifier, which excludes names such as "<init>"; baseline and candidate
            // must be 64-hex hashes.
            if (!scope.pack().equals(fields.get("pack"))
                    || !scope.world().equals(fields.get("world"))
                    || !"DORMANT_ONLY_NOT_A_GRANT".equals(fields.get("authority"))
                    || !"EXACT_LOCAL_INTEGER_IDENTITY_RECONSTRUCTIBLE".equals(fields.get("proof"))
                    || target == null
                    || !target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                    || method == null
                    || !method.matches("[A-Za-z_$][A-Za-z0-9_$]*")
                    || descriptor == null
                    || !descriptor.startsWith("(")
                    || fields.get("baseline") == null
                    || !fields.get("baseline").matches("[0-9a-f]{64}")
                    || fields.get("candidate") == null
                    || !fields.get("candidate").matches("[0-9a-f]{64}")) {
                return new Reopened("TYPED_SCOPE_OR_CONTRACT_CHANGED",
                        null, null, null, null);
            }
            byte[] original = store.readBytes(Path.of(base + ".original.class"));
            byte[] image = store.readBytes(Path.of(base + ".candidate.class"));
            // Images flagged by spongeMixin are turned away before any hash comparison.
            if (MaintenanceClassPatchCompatibility.spongeMixin(original)
                    || MaintenanceClassPatchCompatibility.spongeMixin(image)) {
                return new Reopened("TYPED_MIXIN_SEMANTICS_NEEDS_NEW_METHOD", null, null, null, null);
            }
            // Each stored image must hash to the value recorded in the contract, and the foundry
            // must still verify the candidate as a rewrite of the original for this method.
            if (!MaintenanceDynamicPrearmBridge.rawSha(original).equals(fields.get("baseline"))
                    || !MaintenanceDynamicPrearmBridge.rawSha(image).equals(fields.get("candidate"))
                    || !MaintenanceGeneralIdentityFoundry.verify(original, image, method, descriptor)) {
                return new Reopened("TYPED_IMAGE_OR_IDENTITY_DRIFT", null, null, null, null);
            }
            // Same id formula as stage; editing any field or renaming the files makes this
            // comparison fail.
            String expectedId = MaintenanceDynamicPrearmBridge.rawSha((scope.pack() + "|"
                    + scope.world() + "|" + target + "|" + method + "|" + descriptor
                    + "|" + fields.get("baseline") + "|" + fields.get("candidate"))
                    .getBytes(StandardCharsets.UTF_8));
            if (!id.equals(expectedId)) {
                return new Reopened("TYPED_IMAGE_OR_IDENTITY_DRIFT", null, null, null, null);
            }
            // Only success carries bytes, and only the original image; the candidate is never
            // returned.
            return new Reopened("TYPED_IDENTITY_REOPENED_EXACT_SCOPE_DORMANT",
                    target, method, descriptor, original);
        } catch (IOException | RuntimeException ignored) {
            return new Reopened("TYPED_REOPEN_UNAVAILABLE", null, null, null, null);
        }
    }

    public static Result stage(Store store, Scope scope,
            MaintenancePredefinitionWitnessSource.Captured capture)
            throws IOException {
        // Unlike reopen, missing arguments throw, and store I/O errors propagate to the caller.
        if (store == null || scope == null || capture == null) {
            throw new IllegalArgumentException("Missing capture");
        }
        byte[] before = capture.before();
        // This hash of the captured class is reused as the baseline in the id, contract, exposure
        // lookup and selection file.
        String sourceHash = MaintenanceDynamicPrearmBridge.rawSha(before);
        // Both captured images must match the node hashes in the receipt, or the capture is
        // treated as changed.
        if (!sourceHash.equals(capture.receipt().beforeNodeHash())
                || !MaintenanceDynamicPrearmBridge.rawSha(capture.after())
                        .equals(capture.receipt().afterNodeHash())) {
            return new Result("BOOT_CAPTURE_CHANGED", null, null, null, null);
        }
        ClassNode node = new ClassNode();
        new ClassReader(before).accept(node, 0);
        // The parsed name must equal the receipt's target; modules, annotations and interfaces are
        // not staged.
        if (!node.name.equals(capture.receipt().target())
                || (node.access & (Opcodes.ACC_MODULE | Opcodes.ACC_ANNOTATION
                        | Opcodes.ACC_INTERFACE)) != 0) {
            return new Result("BOOT_TARGET_UNSUPPORTED", null, node.name, null, null);
        }
        if (MaintenanceClassPatchCompatibility.spongeMixin(node)) {
            MaintenanceClassPatchCompatibility.retainResearch(
                    store, scope, before, node.name, "TYPED_FIELD_BACKED_PREARM");
            return new Result("TYPED_MIXIN_SEMANTICS_NEEDS_NEW_METHOD",
                    null, node.name, null, null);
        }
        // Any field with the ao$typedEnable$ prefix marks the class as already instrumented, so
        // nothing is staged for it.
        if (node.fields.stream().anyMatch(
                field -> field.name.startsWith("ao$typedEnable$"))) {
            // Already instrumented: keep the originally selected image.
            return new Result("BOOT_ALREADY_INSTRUMENTED_KEEP_ORIGINAL_SELECTION",
                    null, node.name, null, null);
        }

        // The whole-class proposal only lists candidate edits; each method later gets its own
        // single-method proposal.
        MaintenanceGeneralIdentityFoundry.Proposal proposal =
                MaintenanceGeneralIdentityFoundry.propose(before);
        if (proposal.image() == null) {
            return new Result("BOOT_IDENTITY_NOT_FOUND", null, node.name, null, null);
        }
        // Keys join method and descriptor with '\0'; the LinkedHashSet drops repeated pairs and
        // keeps first-seen order.
        LinkedHashSet<String> distinctSelections = new LinkedHashSet<>();
        for (var edit : proposal.edits()) {
            distinctSelections.add(edit.method() + '\0' + edit.descriptor());
        }
        var selections = new ArrayList<>(distinctSelections);
        var executable = new HashMap<String, Boolean>();
        var effectFree = new HashMap<String, Boolean>();
        for (String selection : selections) {
            int separator = selection.indexOf('\0');
            String method = selection.substring(0, separator);
            String descriptor = selection.substring(separator + 1);
            // A method counts as executable if it is effect-free, or else if its own proposal
            // passes the state-rewrite contract.
            boolean free = MaintenanceTypedIdentityActivation
                    .effectFree(node, method, descriptor);
            boolean statePreserved = false;
            if (!free) {
                MaintenanceGeneralIdentityFoundry.Proposal stateProposal =
                        MaintenanceGeneralIdentityFoundry.propose(
                                before, method, descriptor);
                statePreserved = stateProposal.image() != null
                        && MaintenanceTransparentStateRewriteContract.verifies(
                                before, stateProposal.image(), method, descriptor);
            }
            executable.put(selection, free || statePreserved);
            effectFree.put(selection, free);
        }
        var estimatedSavings = new HashMap<String, Integer>();
        for (var edit : proposal.edits()) {
            String selection = edit.method() + '\0' + edit.descriptor();
            String rule = edit.rule();
            // The second assignment overrides the first, so TWO_STEP_ edits score 2,
            // REDUNDANT_ZERO_LOCAL_INCREMENT 1 and all others 2. For example, one TWO_STEP_ edit
            // plus one zero-increment edit give 3.
            int saved = rule.startsWith("TWO_STEP_") ? 4
                    : rule.startsWith("REDUNDANT_ZERO_LOCAL_INCREMENT") ? 1 : 2;
            if (rule.startsWith("TWO_STEP_")) {
                saved = 2;
            }
            estimatedSavings.merge(selection, saved, Integer::sum);
        }
        // Exposure is looked up only for executable selections; the comparator reads it only when
        // both sides are executable.
        var exposure = new HashMap<String, Integer>();
        for (String selection : selections) {
            if (executable.get(selection)) {
                int split = selection.indexOf('\0');
                exposure.put(selection, MaintenanceTypedExposureKnowledge.priority(
                        store, scope, node.name, selection.substring(0, split),
                        selection.substring(split + 1), sourceHash));
            }
        }
        // Executable first; among those, higher exposure, then effect-free before
        // state-preserving, then larger savings; remaining ties and non-executable pairs fall back
        // to the lexicographic order of the key.
        selections.sort((left, right) -> {
            boolean leftExecutable = executable.get(left);
            boolean rightExecutable = executable.get(right);
            if (leftExecutable != rightExecutable) return leftExecutable ? -1 : 1;
            if (leftExecutable) {
                int exposureDelta = Integer.compare(exposure.get(left), exposure.get(right));
                if (exposureDelta != 0) return -exposureDelta;
                if (!effectFree.get(left).equals(effectFree.get(right))) {
                    return effectFree.get(left) ? -1 : 1;
                }
                int leftSavings = estimatedSavings.getOrDefault(left, 0);
                int rightSavings = estimatedSavings.getOrDefault(right, 0);
                int delta = Integer.compare(rightSavings, leftSavings);
                if (delta != 0) return delta;
            }
            return left.compareTo(right);
        });
        List<String> executableSelections = selections.stream()
                .filter(executable::get).toList();
        // With no executable selection, only the first in sorted order is tried, and an empty
        // proposal list gives no targets.
        List<String> stageTargets = executableSelections.isEmpty()
                ? selections.subList(0, Math.min(1, selections.size()))
                : executableSelections;
        var staged = new ArrayList<Result>();
        for (String selection : stageTargets) {
            String method = selection.substring(0, selection.indexOf('\0'));
            String descriptor = selection.substring(selection.indexOf('\0') + 1);
            MethodNode match = node.methods.stream()
                    .filter(candidate -> method.equals(candidate.name)
                            && descriptor.equals(candidate.desc))
                    .findFirst().orElse(null);
            // Same name and flag exclusions as the state-rewrite contract; skipped methods just
            // drop out of staging.
            if (match == null || method.startsWith("<")
                    || method.startsWith("ao$typed")
                    || (match.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                            | Opcodes.ACC_BRIDGE | Opcodes.ACC_SYNCHRONIZED)) != 0) {
                continue;
            }
            MaintenanceGeneralIdentityFoundry.Proposal onlyProposal =
                    MaintenanceGeneralIdentityFoundry.propose(before, method, descriptor);
            // A method whose own proposal is missing or fails verification is skipped rather than
            // failing the whole stage.
            if (onlyProposal.image() == null || !MaintenanceGeneralIdentityFoundry.verify(
                    before, onlyProposal.image(), method, descriptor)) {
                continue;
            }
            String candidateHash = onlyProposal.candidateHash();
            String id = MaintenanceDynamicPrearmBridge.rawSha((scope.pack() + "|"
                    + scope.world() + "|" + node.name + "|" + method + "|" + descriptor
                    + "|" + sourceHash + "|" + candidateHash).getBytes(StandardCharsets.UTF_8));
            Path base = Path.of("generated", "maintenance", "prearmed", id);
            // reopen checks these exact keys and literals, so their names and values must stay in
            // step with it.
            String contract = "AO_TYPED_IDENTITY_PREARM_V1\n"
                    + "pack=" + scope.pack() + "\nworld=" + scope.world()
                    + "\ntarget=" + node.name + "\nmethod=" + method
                    + "\ndescriptor=" + descriptor
                    + "\nbaseline=" + sourceHash + "\ncandidate=" + candidateHash
                    + "\nproof=EXACT_LOCAL_INTEGER_IDENTITY_RECONSTRUCTIBLE"
                    + "\nauthority=DORMANT_ONLY_NOT_A_GRANT"
                    + "\nnext=BOOT_EXACT_MATCH_THEN_FRESH_WORLD_ACTIVATION_METRICS_AND_ROLLBACK\n";
            Path contractPath = Path.of(base + ".contract");
            Path originalPath = Path.of(base + ".original.class");
            Path candidatePath = Path.of(base + ".candidate.class");
            // Existing staged files are never overwritten; any mismatch returns at once, so later
            // selections are not staged and no selection file is written.
            if (store.exists(contractPath)) {
                if (!contract.equals(store.read(contractPath))
                        || !Arrays.equals(before, store.readBytes(originalPath))
                        || !Arrays.equals(onlyProposal.image(), store.readBytes(candidatePath))) {
                    return new Result("STAGED_IMAGE_CHANGED_NOT_REPLACED",
                            id, node.name, method, descriptor);
                }
            } else {
                // The contract is written last, after both images, because its presence is what
                // marks an id as already staged.
                store.write(originalPath, before);
                store.write(candidatePath, onlyProposal.image());
                store.text(contractPath, contract);
            }
            staged.add(new Result("TYPED_IDENTITY_BOOT_DORMANT_STAGED",
                    id, node.name, method, descriptor));
        }
        // Nothing survived the filters, so only the target name is reported, with the
        // needs-adapter status.
        if (staged.isEmpty()) {
            return new Result("TYPED_IDENTITY_NEEDS_SAFE_METHOD_ADAPTER",
                    null, node.name, null, null);
        }
        // The selection file is keyed by a hash of the class's internal name, so there is one per
        // target class.
        String targetSelector = MaintenanceDynamicPrearmBridge.rawSha(
                node.name.getBytes(StandardCharsets.UTF_8));
        Path selection = Path.of("generated", "maintenance", "prearmed",
                "typed-selection-" + targetSelector + ".selection");
        String selectionText;
        // One staged method gives a V1 file with its id and candidate hash; several give V2,
        // listing ids comma-separated in ranked order.
        if (staged.size() == 1) {
            Result only = staged.get(0);
            String selectedCandidate = MaintenanceGeneralIdentityFoundry.propose(
                    before, only.method(), only.descriptor()).candidateHash();
            selectionText = "AO_TYPED_IDENTITY_SELECTION_V1\n"
                    + "id=" + only.id() + "\ntarget=" + node.name
                    + "\npack=" + scope.pack() + "\nworld=" + scope.world()
                    + "\nbaseline=" + sourceHash
                    + "\ncandidate=" + selectedCandidate
                    + "\nauthority=DORMANT_ONLY_NOT_A_GRANT\n";
        } else {
            String ids = String.join(",", staged.stream().map(Result::id).toList());
            selectionText = "AO_TYPED_IDENTITY_SELECTION_V2\n"
                    + "target=" + node.name
                    + "\npack=" + scope.pack() + "\nworld=" + scope.world()
                    + "\nbaseline=" + sourceHash
                    + "\nids=" + ids
                    + "\nauthority=DORMANT_ONLY_NOT_A_GRANT\n";
        }
        // The file is only written when missing or different, so an unchanged selection is not
        // rewritten.
        if (!store.exists(selection) || !selectionText.equals(store.read(selection))) {
            store.text(selection, selectionText);
        }
        // Returns the highest-ranked staged method; the others appear only in the selection file.
        return staged.get(0);
    }
}
