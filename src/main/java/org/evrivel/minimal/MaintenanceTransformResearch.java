package org.evrivel.minimal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class MaintenanceTransformResearch {
	private final Store store; private final Scope scope; private final Consumer<String> logger;

	public record Outcome(String status, String baselineHash, String replacementHash,
			String candidateStatus, String evidenceStatus, String caseId, String bundleId) { }
	public record Rechecked(String status, String baselineHash, String replacementHash, int witnesses) { }

	public MaintenanceTransformResearch(Store store, Scope scope, Consumer<String> logger) {
		this.store = store; this.scope = scope; this.logger = logger;
	}

	public Outcome investigate(byte[] original, List<MaintenanceJvmEquivalenceLab.Witness> training,
			List<MaintenanceJvmEquivalenceLab.Witness> holdout, List<MaintenanceProgram.Operator> taughtOperators,
			int depth, String source) throws IOException {
		var survey = MaintenanceBytecodeSurvey.inspect(original);
		var observed = MaintenancePureMethodContract.discover(original);
		var candidate = new MaintenanceJvmCandidateFoundry(store, scope, logger)
			.propose(observed.normalized(), training, holdout, taughtOperators, depth, source);
		String replacement = null, evidence = "NO_TRANSFORM_WITNESS", bundleId = null, status;
		if (candidate.image() == null) {
			status = "RESEARCH_OPEN_" + candidate.status();
		} else {
			var plan = MaintenanceAsmTransformWorkbench.prepare(original, candidate.image(), holdout);
			evidence = plan.status();
			if ("LAB_REWRITE_READY_NOT_INSTALLED".equals(plan.status())) {
				replacement = plan.rewrittenHash();
				bundleId = Digests.sha256(scope.pack() + "|" + scope.world() + "|"
					+ plan.originalHash() + "|" + replacement);
				Path target = Path.of("generated", "maintenance", "experimental-asm", bundleId);
				store.write(Path.of(target + ".original.class"), plan.original());
				store.write(Path.of(target + ".rewritten.class"), plan.rewritten());
				store.text(Path.of(target + ".contract"), "AO_ASM_LAB_BUNDLE_V1\n"
					+ "origin=ao_derived\npack=" + scope.pack() + "\nworld=" + scope.world()
					+ "\noriginal_hash=" + plan.originalHash()
					+ "\nrewritten_hash=" + plan.rewrittenHash()
					+ "\nclass=" + plan.className() + "\nauthority=NONE_NOT_INSTALLABLE\n");
				status = "LAB_TRANSFORM_BUNDLE_PREPARED_NO_RUNTIME_AUTHORITY";
			} else status = "RESEARCH_OPEN_" + plan.status();
		}
		String evidenceKey = Digests.sha256(scope.pack() + "|" + scope.world() + "|"
			+ survey.sourceHash() + "|" + Digests.sha256(source) + "|" + depth + "|"
			+ taughtOperators + "|" + witnesses(training) + "|" + witnesses(holdout) + "|"
			+ status + "|" + candidate.status() + "|" + evidence + "|" + replacement);
		String id = evidenceKey;
		String report = "AO_EXPERIMENTAL_TRANSFORMATION_RESEARCH_V2\n"
			+ "when=" + Instant.now() + "\nevidence_sha256=" + evidenceKey
			+ "\npack_origin=" + scope.pack() + "\nworld_origin=" + scope.world()
			+ "\nsource_sha256=" + Digests.sha256(source)
			+ "\nclass_image=" + survey.className()
			+ "\nbaseline_sha256=" + survey.sourceHash()
			+ "\nreplacement_sha256=" + (replacement == null ? "NONE" : replacement)
			+ "\nbundle_id=" + (bundleId == null ? "NONE" : bundleId)
			+ "\ncandidate_status=" + candidate.status()
			+ "\ntransform_evidence=" + evidence + "\nstatus=" + status
			+ "\nauthority=NONE_READ_ONLY_LAB_NO_MINECRAFT_INSTALL"
			+ "\nequivalence=SAMPLE_ONLY_NOT_PROOF"
			+ "\nnext=investigate_unknown_operations_or_verify_lifecycle_and_causes_before_physical_patch\n";
		Path reportPath = Path.of("readable", "maintenance", "experimental-asm", id + ".txt");
		if (store.exists(reportPath)) {
			if (!store.read(reportPath).contains("evidence_sha256=" + evidenceKey + "\n"))
				throw new IOException("ASM research receipt identity drift");
		} else store.text(reportPath, report);
		logger.accept("AO_MINIMAL phase=ASM_RESEARCH_LAB status=" + status
			+ " baseline=" + candidate.referenceHash().substring(0, 12));
		return new Outcome(status, survey.sourceHash(), replacement, candidate.status(), evidence, id, bundleId);
	}

	private static String witnesses(List<MaintenanceJvmEquivalenceLab.Witness> samples) {
		var result = new StringBuilder();
		for (var sample : samples) result.append(sample.first()).append(':').append(sample.second()).append(';');
		return Digests.sha256(result.toString());
	}

	/**
	 * Derives dormant prearm research from a real callback observation and returns either the staged status or the
	 * recorded research need.
	 */
	public String derivePrearmFromCallback(MaintenancePredefinitionWitnessSource.Captured capture) throws IOException {
		if (capture == null) throw new IllegalArgumentException("Missing real callback observation");
		var receipt = capture.receipt();
		var original = capture.before();
		if (!receipt.beforeNodeHash().equals(MaintenanceDynamicPrearmBridge.rawSha(original)))
			return "CALLBACK_ORIGIN_IDENTITY_MISMATCH";
		var study = MaintenanceMethodEffectAnalyzer.inspect(original);
		MaintenanceMethodEffectAnalyzer.retain(store, scope, study, logger);
		var staticReceipts = new MaintenanceCapabilityAutobuilder(store, scope, logger)
			.verifyObservedStaticResearch(original, study);
		var witness = staticReceipts.bootstrap(); var bootstrapArtifact = staticReceipts.bootstrapArtifact();
		var writeWitness = staticReceipts.writes(); var writeArtifact = staticReceipts.writeArtifact();
		logger.accept("AO_MINIMAL phase=BOOTSTRAP_INVENTORY_VERIFIED owner=" + study.owner()
			+ " facts=" + witness.facts() + " certificate=" + bootstrapArtifact.contentHash().substring(0, 16)
			+ " authority=NONE_RESEARCH_ONLY");
		logger.accept("AO_MINIMAL phase=STATE_WRITE_INVENTORY_VERIFIED owner=" + study.owner()
			+ " field_writes=" + writeWitness.fieldWrites() + " array_writes=" + writeWitness.arrayWrites()
			+ " methods=" + writeWitness.touchedMethods() + " certificate=" + writeArtifact.contentHash().substring(0, 16)
			+ " authority=NONE_RESEARCH_ONLY");
		var referenceWitness = staticReceipts.references();
		logger.accept("AO_MINIMAL phase=REFERENCE_FOOTPRINT_VERIFIED owner=" + study.owner()
			+ " field_reads=" + referenceWitness.fieldReads() + " array_reads=" + referenceWitness.arrayReads()
			+ " reference_returns=" + referenceWitness.referenceEscapes()
			+ " monitor_operations=" + referenceWitness.monitorOperations()
			+ " certificate=" + staticReceipts.referenceArtifact().contentHash().substring(0, 16)
			+ " authority=NONE_RESEARCH_ONLY");
		var provenance = staticReceipts.provenance();
		logger.accept("AO_MINIMAL phase=ALIAS_PROVENANCE_VERIFIED owner=" + study.owner()
			+ " sites=" + provenance.sites() + " inconclusive=" + provenance.inconclusiveMethods()
			+ " unresolved=" + provenance.unresolvedSites() + " certificate=" + staticReceipts.provenanceArtifact().contentHash().substring(0, 16)
			+ " authority=NONE_RESEARCH_ONLY");
		var general = MaintenanceGeneralIdentityFoundry.propose(original);
		if (general.image() != null) {
			var id = MaintenanceGeneralIdentityFoundry.retain(store, scope, original, general);
			logger.accept("AO_MINIMAL phase=GENERAL_IDENTITY_RESEARCH_READY target=" + receipt.target()
				+ " methods=" + general.edits().stream().map(x -> x.method() + x.descriptor()).distinct().count()
				+ " identities=" + general.edits().size() + " id=" + id.substring(0, 16)
				+ " authority=NONE next=GENERATE_TYPED_RUNTIME_ADAPTER");
		}
		try {
			var staged = MaintenanceTypedIdentityPrearmBridge.stage(store, scope, capture);
			if ("TYPED_IDENTITY_BOOT_DORMANT_STAGED".equals(staged.status()))
				logger.accept("AO_MINIMAL phase=TYPED_IDENTITY_PREARM_STAGED target=" + staged.target()
					+ " method=" + staged.method() + " descriptor=" + staged.descriptor()
					+ " id=" + staged.id().substring(0, 16)
					+ " authority=DORMANT_ONLY next=BOOT_EXACT_MATCH");
		} catch (IOException | RuntimeException stageFailure) {
			logger.accept("AO_MINIMAL phase=TYPED_IDENTITY_PREARM_GAP reason="
				+ stageFailure.getClass().getSimpleName() + " authority=NONE");
		}
		String arrayProgress = expandArrayAliasGaps(study, original);
		/* Independent evidence summaries are appended to one another rather than replacing each other. */
		String stateProgress = expandStatefulGaps(study, original);
		String learnedGraphProgress = expandLearnedFieldEffectGaps(study, original);
		if (learnedGraphProgress != null)
			stateProgress = stateProgress + ";" + learnedGraphProgress;
		String physicalStateProgress = expandTransparentStateGaps(study, original, capture, general);
		if (physicalStateProgress != null) stateProgress = stateProgress + ";" + physicalStateProgress;
		if (arrayProgress != null) stateProgress = stateProgress + ";" + arrayProgress;
		String vectorProgress = expandVectorGaps(study, original, capture);
		if (vectorProgress != null) stateProgress = stateProgress + ";" + vectorProgress;
		if (study.executable().isEmpty())
			return researchNeed(receipt.target(), stateProgress, study, bootstrapArtifact);
		/* Train once, judge once, and use an independent held-out set. AO accepts only candidates that survive it. */
		var training = List.of(new MaintenanceJvmEquivalenceLab.Witness(0, 0),
			new MaintenanceJvmEquivalenceLab.Witness(1, 1),
			new MaintenanceJvmEquivalenceLab.Witness(1, 2),
			new MaintenanceJvmEquivalenceLab.Witness(3, 5),
			new MaintenanceJvmEquivalenceLab.Witness(8, 13),
			new MaintenanceJvmEquivalenceLab.Witness(-7, 11),
			new MaintenanceJvmEquivalenceLab.Witness(Integer.MAX_VALUE, 1));
		var holdout = List.of(new MaintenanceJvmEquivalenceLab.Witness(2, 7),
			new MaintenanceJvmEquivalenceLab.Witness(11, 17),
			new MaintenanceJvmEquivalenceLab.Witness(23, 31),
			new MaintenanceJvmEquivalenceLab.Witness(127, 255),
			new MaintenanceJvmEquivalenceLab.Witness(1024, 4096),
			new MaintenanceJvmEquivalenceLab.Witness(Integer.MIN_VALUE, -1),
			new MaintenanceJvmEquivalenceLab.Witness(-101, -17));
		var inventory = new LinkedHashSet<>(List.of(MaintenanceProgram.Operator.MIN,
			MaintenanceProgram.Operator.MAX, MaintenanceProgram.Operator.WRAP_ADD,
			MaintenanceProgram.Operator.WRAP_SUBTRACT,
			MaintenanceProgram.Operator.WRAP_MULTIPLY));
		try {
			for (var learned : new MaintenanceTeachingBook(store).lessons())
				inventory.addAll(learned.lesson().operators());
		} catch (IOException | RuntimeException ignored) { }
		String lastNeed = "NEEDS_NEW_VERIFIED_OPERATOR_OR_MORE_EVIDENCE";
		var branchingMethods = new HashSet<String>();
		for (var method : study.methods()) if (method.effects().contains("CONTROL_FLOW"))
			branchingMethods.add(method.name() + "\u0000" + method.descriptor());
		var observedOperators = study.verifiedOperatorHints();
		for (var observed : study.executable()) {
			var effectiveInventory = new LinkedHashSet<MaintenanceProgram.Operator>(inventory);
			String methodKey = observed.methodName() + "\u0000" + observed.descriptor();
			/* Operator hints verified for this method widen the candidate inventory; the foundry still proposes
			 * candidates only after ordinary training and depth selection. */
			effectiveInventory.addAll(observedOperators.getOrDefault(methodKey, java.util.Set.of()));
			if (branchingMethods.contains(methodKey)) {
				effectiveInventory.add(MaintenanceProgram.Operator.GREATER_THAN);
				effectiveInventory.add(MaintenanceProgram.Operator.EQUALS);
				effectiveInventory.add(MaintenanceProgram.Operator.IF_NONZERO);
			}
			if (observed.instanceMethod()) {
				var isolated = new MaintenanceJvmCandidateFoundry(store, scope, logger).propose(
					observed.normalized(), training, holdout, List.copyOf(effectiveInventory),
					2, "instance_callback:" + receipt.target() + ':' + receipt.beforeNodeHash() + ':'
					+ observed.methodName() + observed.descriptor());
				if (isolated.image() == null) { lastNeed = isolated.status(); continue; }
				var trial = MaintenanceAsmTransformWorkbench.prepare(original, isolated.image(), holdout, observed);
				if ("LAB_REWRITE_READY_NOT_INSTALLED".equals(trial.status())) {
					String bundle = Digests.sha256(scope.pack() + "|" + scope.world() + "|"
						+ trial.originalHash() + "|" + trial.rewrittenHash());
					Path base = Path.of("generated", "maintenance", "experimental-asm", bundle);
					store.write(Path.of(base + ".original.class"), trial.original());
					store.write(Path.of(base + ".rewritten.class"), trial.rewritten());
					store.text(Path.of(base + ".contract"), "AO_INSTANCE_ASM_LAB_V1\npack=" + scope.pack()
						+ "\nworld=" + scope.world() + "\noriginal_hash=" + trial.originalHash()
						+ "\nrewritten_hash=" + trial.rewrittenHash() + "\nmethod=" + observed.methodName()
						+ "\ndescriptor=" + observed.descriptor() + "\nauthority=NONE_NOT_INSTALLABLE\n");
					logger.accept("AO_MINIMAL phase=INSTANCE_ASM_LAB_VERIFIED target=" + receipt.target()
						+ " method=" + observed.methodName()
						+ " next=RECEIVER_AWARE_RUNTIME_SELECTOR authority=NONE");
					lastNeed = "NEEDS_RECEIVER_PRESERVING_BOOT_ADAPTER"; continue;
				}
				lastNeed = trial.status(); continue;
			}
			var algebraic = MaintenanceAlgebraicIdentityFoundry.propose(observed, holdout);
			if (algebraic.image() != null) {
				var direct = MaintenanceAsmTransformWorkbench.prepare(original, algebraic.image(), holdout, observed);
				if ("LAB_REWRITE_READY_NOT_INSTALLED".equals(direct.status())) {
					var staged = MaintenanceDynamicPrearmBridge.stage(store, scope, direct, capture, holdout, observed);
					if ("PREARM_STAGED_FOR_NEXT_REAL_PREDEFINITION".equals(staged.status())) {
						logger.accept("AO_MINIMAL phase=ALGEBRAIC_PREARM_STAGED target=" + receipt.target()
							+ " method=" + observed.methodName() + " identity_pairs="
							+ algebraic.removedPairs() + " holdout=" + algebraic.independentWitnesses()
							+ " authority=BOOT_DORMANT_NO_AUTOMATIC_GRANT");
						researchUnresolvedAlongsideSuccess(receipt.target(), study, bootstrapArtifact);
						return staged.status();
					}
					lastNeed = staged.status();
				} else lastNeed = direct.status();
			}
			var candidate = new MaintenanceJvmCandidateFoundry(store, scope, logger).propose(
				observed.normalized(), training, holdout, List.copyOf(effectiveInventory),
				2, "predefinition_callback:" + receipt.target() + ':' + receipt.beforeNodeHash() + ':'
				+ observed.methodName() + observed.descriptor());
			if (candidate.image() == null) { lastNeed = candidate.status(); continue; }
			var plan = MaintenanceAsmTransformWorkbench.prepare(original, candidate.image(), holdout, observed);
			if (!"LAB_REWRITE_READY_NOT_INSTALLED".equals(plan.status())) { lastNeed = plan.status(); continue; }
			var prearmed = MaintenanceDynamicPrearmBridge.stage(store, scope, plan, capture, holdout, observed);
			logger.accept("AO_MINIMAL phase=DYNAMIC_PREARM_RESEARCH status=" + prearmed.status()
				+ " target=" + receipt.target() + " method=" + observed.methodName() + " authority=next_boot_dormant");
			if ("PREARM_STAGED_FOR_NEXT_REAL_PREDEFINITION".equals(prearmed.status())) {
				researchUnresolvedAlongsideSuccess(receipt.target(), study, bootstrapArtifact);
				return prearmed.status();
			}
			lastNeed = prearmed.status();
		}
		return researchNeed(receipt.target(), lastNeed, study, bootstrapArtifact);
	}

	/** Tries the learned object-graph effect grammar on the state-touching methods of the observed callback image. */
	public String expandLearnedFieldEffectGaps(MaintenanceMethodEffectAnalyzer.Study study,
			byte[] observed) throws IOException {
		if (study == null || observed == null || !study.imageSha256().equals(
				MaintenanceDynamicPrearmBridge.rawSha(observed)))
			throw new IOException("OBJECT_GRAPH_CALLBACK_IDENTITY_DRIFT");
		var lessons = store.root().resolve("generated/maintenance/teaching/repair-methods");
		boolean hasPriorTeaching = Files.isDirectory(lessons, LinkOption.NOFOLLOW_LINKS)
			&& !Files.isSymbolicLink(lessons);
		var available = List.of(new MaintenanceWorkflowPlanner.Tool(
			"consume-current-observed-effect-engineering", Set.of("schema", "effect-verifier"),
			Set.of("finished"), 1));
		var missing = hasPriorTeaching ? new MaintenanceRepairMethodKnowledge(store).unbuiltTransitions(
			Set.of("observed-node"), Set.of("finished"), available) : List.<MaintenanceRepairMethodKnowledge.Step>of();
		var builder = new MaintenanceCapabilityAutobuilder(store, scope, logger)
			.registerSelfEngineeringFoundry(MaintenanceSelfEngineeringHost.observedEffects(store, scope))
			.register(new MaintenanceCapabilityAutobuilder.Provider(available.get(0), (task, witnesses) -> {
				var schema = witnesses.get("schema"); var effect = witnesses.get("effect-verifier");
				if (schema != null && effect != null
					&& schema.origin().startsWith("current_bytecode_field_graph_schema")
					&& effect.origin().startsWith("ao_local_generated_jvm_object_graph_effect_verifier"))
					return Map.of("finished", new MaintenanceWorkflowPlanner.Artifact("finished",
						Digests.sha256(task.identity() + "|" + schema.contentHash()
							+ "|" + effect.contentHash()), "verified_ao_local_callback_engineering_not_installable"));
				throw new java.io.IOException("OBJECT_GRAPH_CURRENT_INDEPENDENT_ORACLE_MISSING");
			}));
		boolean witnessed = false; boolean unsupported = false;
		for (var method : study.methods()) {
			/* Only state-touching methods that mention the owner type or have reference effects are eligible. */
			if (!(method.effects().contains("WRITES_STATE") || method.effects().contains("READS_STATE"))
				|| !(method.descriptor().contains("L" + study.owner() + ";")
					|| method.effects().contains("REFERENCES"))) continue;
			var task = new MaintenanceCapabilityAutobuilder.Task(study.owner(), method.name(), method.descriptor(),
				study.imageSha256(), method.effects(), observed, List.of(new MaintenanceStateSnapshotFoundry
					.Sample(0, 0, 0)), Set.of("finished"), List.of());
			if (!MaintenanceObjectGraphEffectFoundry.supports(task)) continue;
			try {
				var result = builder.expand(task);
				if (result.goalsVerified() && result.executed().stream().anyMatch(
					step -> step.startsWith("observed-object-graph-effect-verifier-"))) {
					witnessed = true;
					logger.accept("AO_MINIMAL phase=" + (missing.isEmpty()
						? "SELF_ENGINEERED_OBJECT_GRAPH_EFFECT_VERIFIER "
						: "LEARNED_OBJECT_GRAPH_EFFECT_ENGINEERING ") + "owner=" + study.owner()
						+ " method=" + method.name() + " progress=" + result.progressId()
						+ " authority=NONE_JVM_LAB_ONLY_NO_MINECRAFT_INSTALL");
				} else unsupported = true;
			} catch (IOException | RuntimeException unavailable) { unsupported = true; }
		}
		if (witnessed) return missing.isEmpty()
			? "OBJECT_GRAPH_VERIFIER_SELF_ENGINEERED_FROM_CALLBACK_LAB_ONLY"
			: "OBJECT_GRAPH_VERIFIER_AUTOBUILT_FROM_REAL_CALLBACK_LAB_ONLY";
		return unsupported ? "OBJECT_GRAPH_ENGINEERING_CURRENT_ORACLE_INCONCLUSIVE" : null;
	}

	private void researchUnresolvedAlongsideSuccess(String target,
			MaintenanceMethodEffectAnalyzer.Study study,
			MaintenanceWorkflowPlanner.Artifact bootstrapArtifact) throws IOException {
		if (!study.perMethodNeeds().isEmpty()) researchNeed(target,
			"NEEDS_EFFECT_PROVIDERS_ALONGSIDE_STAGED_PURE_METHOD", study, bootstrapArtifact);
	}

	private String expandStatefulGaps(MaintenanceMethodEffectAnalyzer.Study study, byte[] original)
			throws IOException {
		if (study.shadowVerifiers().isEmpty()) return "NEEDS_TYPED_METHOD_AND_EFFECT_CONTRACT";
		var progress = new LinkedHashSet<String>();
		var samples = List.of(new MaintenanceStateSnapshotFoundry.Sample(0, 0, 0),
			new MaintenanceStateSnapshotFoundry.Sample(1, 3, 5),
			new MaintenanceStateSnapshotFoundry.Sample(-7, 11, 17),
			new MaintenanceStateSnapshotFoundry.Sample(Integer.MAX_VALUE, 1, 2),
			new MaintenanceStateSnapshotFoundry.Sample(Integer.MIN_VALUE, -1, -3),
			new MaintenanceStateSnapshotFoundry.Sample(Long.MAX_VALUE, 1, 7),
			new MaintenanceStateSnapshotFoundry.Sample(Long.MIN_VALUE, -9, 0));
		var builder = new MaintenanceCapabilityAutobuilder(store, scope, logger).registerKnownFoundries();
		for (var adapter : study.shadowVerifiers()) {
			try {
				var method = study.methods().stream().filter(m -> m.name().equals(adapter.methodName())
					&& m.descriptor().equals(adapter.descriptor())).findFirst().orElseThrow();
				var result = builder.expand(new MaintenanceCapabilityAutobuilder.Task(study.owner(),
					method.name(), method.descriptor(), study.imageSha256(), method.effects(), original,
					samples));
				if (result.verifiedCapabilities().contains("state-lab-verified") && result.goalsVerified()) {
					logger.accept("AO_MINIMAL phase=STATE_REWRITE_LAB_READY target=" + study.owner()
						+ " method=" + method.name() + " progress=" + result.progressId()
						+ " authority=NONE");
					progress.add("STATE_REWRITE_LAB_READY_NEEDS_LIVE_TRANSACTION_ROLLBACK"); continue;
				}
				if (result.verifiedCapabilities().contains("state-shadow-verified")) {
					progress.add("STATE_SHADOW_VERIFIER_READY_NEEDS_LIVE_TRANSACTION_ROLLBACK"); continue;
				}
				progress.add("STATE_RESEARCH_MISSING_CAPABILITY:" + String.join("+",
					result.missingCapabilities().stream().sorted().toList()));
			} catch (IllegalArgumentException malformed) {
				// Adapters the autobuilder rejects are skipped.
			}
		}
		return progress.isEmpty() ? "STATE_SHADOW_VERIFIER_NEEDS_CONTRACT" : String.join(";", progress);
	}

	private String expandArrayAliasGaps(MaintenanceMethodEffectAnalyzer.Study study, byte[] original) throws IOException {
		var builder = new MaintenanceCapabilityAutobuilder(store, scope, logger).registerKnownFoundries();
		var results = new LinkedHashSet<String>();
		for (var method : study.methods()) {
			if (!MaintenanceArrayAliasTransactionFoundry.needsArrayResearch(
				method.descriptor(), method.effects())) continue;
			try {
				var task = new MaintenanceCapabilityAutobuilder.Task(study.owner(), method.name(),
					method.descriptor(), study.imageSha256(), method.effects(), original,
					List.of(new MaintenanceStateSnapshotFoundry.Sample(0, 0, 0)),
					java.util.Set.of("array-alias-lab-verified"), List.of());
				var result = builder.expand(task);
				if (result.goalsVerified() && result.verifiedCapabilities().contains("array-alias-lab-verified")) {
					results.add("ARRAY_ALIAS_CANDIDATE_VERIFIED_LAB_ONLY_NEEDS_WORLD_TRANSACTION");
					if (result.executed().contains("synthesize-array-observed-grammar"))
						logger.accept("AO_MINIMAL phase=ARRAY_ALIAS_GRAMMAR_SELF_EXPANDED owner="
							+ study.owner() + " method=" + method.name() + " descriptor="
							+ method.descriptor() + " progress=" + result.progressId()
							+ " authority=NONE_LAB_ONLY");
					logger.accept("AO_MINIMAL phase=ARRAY_ALIAS_CANDIDATE_FRESH_VERIFIED owner="
						+ study.owner() + " method=" + method.name() + " descriptor="
						+ method.descriptor() + " progress=" + result.progressId()
						+ " authority=NONE_LAB_ONLY");
				} else if (result.verifiedCapabilities().contains("array-alias-shadow-replayed")) {
					results.add("ARRAY_ALIAS_SHADOW_REPLAYED_NEEDS_CANDIDATE_AND_WORLD_TRANSACTION");
					String blocker = result.failed().stream().filter(f -> f.startsWith(
						"synthesize-array-alias-rewrite:")).findFirst().orElse("MISSING_VERIFIED_CANDIDATE_ADAPTER");
					logger.accept("AO_MINIMAL phase=ARRAY_ALIAS_SHADOW_REPLAYED owner=" + study.owner()
						+ " method=" + method.name() + " descriptor=" + method.descriptor()
						+ " progress=" + result.progressId() + " blocker=" + blocker
						+ " authority=NONE_LAB_ONLY");
				} else results.add("ARRAY_ALIAS_ORACLE_NEEDS_EXPANDED_EFFECT_ENVELOPE");
			} catch (IllegalArgumentException | LinkageError unavailable) {
				results.add("ARRAY_ALIAS_ORACLE_NEEDS_EXPANDED_EFFECT_ENVELOPE");
			}
		}
		return results.isEmpty() ? null : String.join(";", results);
	}

	private String expandTransparentStateGaps(MaintenanceMethodEffectAnalyzer.Study study,
			byte[] original, MaintenancePredefinitionWitnessSource.Captured capture,
			MaintenanceGeneralIdentityFoundry.Proposal general) {
		if (general.image() == null) return null;
		var methods = new HashMap<String, MaintenanceMethodEffectAnalyzer.Method>();
		for (var method : study.methods()) methods.put(method.name() + '\u0000' + method.descriptor(), method);
		var distinct = new LinkedHashSet<String>();
		for (var edit : general.edits()) distinct.add(edit.method() + '\u0000' + edit.descriptor());
		if (distinct.isEmpty()) return null;
		var builder = new MaintenanceCapabilityAutobuilder(store, scope, logger).registerTransparentStatePrearm(capture);
		var independent = List.of(new MaintenanceStateSnapshotFoundry.Sample(0, 0, 0));
		boolean progress = false;
		for (String key : distinct) {
			var method = methods.get(key); if (method == null || !method.effects().contains("WRITES_STATE")) continue;
			var candidate = MaintenanceGeneralIdentityFoundry.propose(original, method.name(), method.descriptor());
			if (candidate.image() == null || !MaintenanceTransparentStateRewriteContract.verifies(
				original, candidate.image(), method.name(), method.descriptor())) continue;
			try {
				var task = new MaintenanceCapabilityAutobuilder.Task(study.owner(), method.name(),
					method.descriptor(), study.imageSha256(), method.effects(), original, independent,
					java.util.Set.of("transparent-state-boot-dormant"), List.of());
				var result = builder.expand(task);
				if (result.goalsVerified() && result.verifiedCapabilities().contains("transparent-state-boot-dormant")) {
					progress = true;
					logger.accept("AO_MINIMAL phase=TRANSPARENT_STATE_PHYSICAL_ADAPTER_STAGED owner="
						+ study.owner() + " method=" + method.name() + " progress=" + result.progressId()
						+ " authority=DORMANT_ONLY next=NATURAL_CALL_AND_FRESH_WORLD_RECHECK");
				}
			} catch (IOException | IllegalArgumentException failed) {
				logger.accept("AO_MINIMAL phase=TRANSPARENT_STATE_ADAPTER_RESEARCH_PENDING method="
					+ method.name() + " reason=" + failed.getClass().getSimpleName() + " authority=NONE");
			}
		}
		return progress ? "TRANSPARENT_STATE_BOOT_DORMANT_STAGED_NO_LIVE_GRANT" : null;
	}

	private String expandVectorGaps(MaintenanceMethodEffectAnalyzer.Study study, byte[] original,
			MaintenancePredefinitionWitnessSource.Captured capture) throws IOException {
		if (study.vectorVerifiers().isEmpty()) return null;
		var seeds = List.of(new MaintenanceStateSnapshotFoundry.Sample(0, 0, 0),
			new MaintenanceStateSnapshotFoundry.Sample(1, 3, 5),
			new MaintenanceStateSnapshotFoundry.Sample(-7, 11, 17),
			new MaintenanceStateSnapshotFoundry.Sample(Integer.MAX_VALUE, 1, 2),
			new MaintenanceStateSnapshotFoundry.Sample(Long.MIN_VALUE, -9, 0));
		var builder = new MaintenanceCapabilityAutobuilder(store, scope, logger).registerKnownFoundries()
			.registerVectorPrearm(capture);
		var progress = new LinkedHashSet<String>();
		for (var vector : study.vectorVerifiers()) {
			var method = study.methods().stream().filter(m -> m.name().equals(vector.method())
				&& m.descriptor().equals(vector.descriptor())).findFirst().orElseThrow();
			var probes = new ArrayList<MaintenanceStateVectorFoundry.Sample>();
			for (var seed : seeds) {
				var cells = new ArrayList<Long>();
				/* Each cell follows a quadratic progression derived from the seed. */
				for (int i = 0; i < vector.fields().size(); i++)
					cells.add(seed.initialState() + i * seed.first()
						+ i * i * seed.second());
				probes.add(new MaintenanceStateVectorFoundry.Sample(cells, seed.first(), seed.second()));
			}
			try {
				var result = builder.expand(new MaintenanceCapabilityAutobuilder.Task(study.owner(),
					method.name(), method.descriptor(), study.imageSha256(), method.effects(), original,
					seeds, java.util.Set.of("state-vector-boot-dormant"), probes));
				if (result.verifiedCapabilities().contains("state-vector-boot-dormant") && result.goalsVerified()) {
					progress.add("VECTOR_BOOT_DORMANT_STAGED_NEEDS_LIVE_TRANSACTION");
					logger.accept("AO_MINIMAL phase=STATE_VECTOR_BOOT_PREARM target=" + study.owner()
						+ " method=" + method.name() + " progress=" + result.progressId()
						+ " authority=NONE");
				} else if (result.verifiedCapabilities().contains("state-vector-lab-verified"))
					progress.add("VECTOR_REWRITE_VERIFIED_NEEDS_NEXT_BRIDGE");
				else if (result.verifiedCapabilities().contains("state-vector-shadow-verified"))
					progress.add("STATE_VECTOR_SHADOW_READY_NEEDS_NEW_REWRITE_GRAMMAR");
				else progress.add("STATE_VECTOR_RESEARCH_MISSING_CAPABILITY:" + String.join("+",
					result.missingCapabilities().stream().sorted().toList()));
			} catch (IllegalArgumentException unsupported) {
				logger.accept("AO_MINIMAL phase=STATE_VECTOR_SHADOW_GAP method=" + method.name()
					+ " reason=" + unsupported.getClass().getSimpleName());
			}
		}
		return progress.isEmpty() ? "STATE_VECTOR_REWRITE_NEEDS_VERIFIED_PROVIDER" : String.join(";", progress);
	}

	private String researchNeed(String target, String reason, MaintenanceMethodEffectAnalyzer.Study study,
			MaintenanceWorkflowPlanner.Artifact bootstrapArtifact) throws IOException {
		String name = Digests.sha256("AO_DYNAMIC_PREARM_GAP_V7|" + scope.pack() + "|" + scope.world()
			+ "|" + target + "|" + study.imageSha256() + "|" + reason);
		Path report = Path.of("readable", "maintenance", "dynamic-prearm-research", name + ".txt");
		var goals = study.missingCapabilities().isEmpty() ? java.util.Set.of("verified-method-grammar")
			: study.missingCapabilities();
		/* Offline readiness diagnosis: ask the known foundries which providers are missing for the needed goals. */
		var diagnosis = new MaintenanceCapabilityAutobuilder(store, scope, logger).registerKnownFoundries()
			.diagnoseEffectContracts(bootstrapArtifact == null ? java.util.Set.of("observed-node")
				: java.util.Set.of("observed-node", bootstrapArtifact.name()), goals);
		var content = new StringBuilder("AO_DYNAMIC_PREARM_GAP_V7\npack=").append(scope.pack())
			.append("\nworld=").append(scope.world()).append("\ntarget=").append(target)
			.append("\ncallback_image_sha256=").append(study.imageSha256())
			.append("\nbootstrap_inventory_witness=").append(bootstrapArtifact == null
				? "NONE_NO_BOOTSTRAP_FACTS" : bootstrapArtifact.contentHash())
			.append("\nbootstrap_inventory_authority=NONE_STATIC_RESEARCH_ONLY")
			.append("\nmissing_capability=").append(reason)
			.append("\ncapabilities_needed=").append(String.join(",", goals.stream().sorted().toList())).append('\n')
			.append("\nmissing_registered_providers=").append(String.join(",",
				diagnosis.missingProviders().stream().sorted().toList())).append('\n')
			.append("\npotentially_reachable_not_executed=").append(String.join(",",
				goals.stream().filter(diagnosis.reachable()::contains).sorted().toList())).append('\n');
		for (var entry : study.perMethodNeeds().entrySet()) {
			var identity = entry.getKey().split("\u0000", 2);
			content.append("method_name_utf8_hex=").append(HexFormat.of().formatHex(identity[0]
				.getBytes(java.nio.charset.StandardCharsets.UTF_8))).append('\n')
				.append("method_descriptor_utf8_hex=").append(HexFormat.of().formatHex(identity[1]
					.getBytes(java.nio.charset.StandardCharsets.UTF_8))).append('\n')
				.append("method_capability_needs=").append(String.join(",",
					entry.getValue().stream().sorted().toList())).append('\n');
		}
		content.append("authority=NONE_RESEARCH_ONLY\n")
			.append("next=GENERATE_REQUIRED_ANALYZER_OR_VERIFIER_AND_RETRY\n");
		String payload = content.toString();
		if (store.exists(report)) {
			if (!payload.equals(store.read(report))) throw new IOException("Effect research receipt identity drift");
		} else store.text(report, payload);
		logger.accept("AO_MINIMAL phase=DYNAMIC_PREARM_GAP target=" + target
			+ " missing=" + reason + " independent_capabilities=" + study.missingCapabilities().size());
		return reason;
	}

	public Outcome investigateClassResource(ClassLoader loader, String internalName,
			List<MaintenanceJvmEquivalenceLab.Witness> training,
			List<MaintenanceJvmEquivalenceLab.Witness> holdout,
			List<MaintenanceProgram.Operator> taughtOperators, int depth, String source) throws IOException {
		var observation = MaintenanceClassEvidenceSource.observe(loader, internalName);
		if (observation.image() == null) return recordObservedGap(observation);
		MaintenanceClassEvidenceSource.retain(store, scope, observation);
		try {
			return investigate(observation.image(), training, holdout, taughtOperators, depth, source);
		} catch (IllegalArgumentException unsupported) {
			return recordObservedGap(new MaintenanceClassEvidenceSource.Observation(
				"RESEARCH_NEEDS_NEW_TYPED_METHOD_CONTRACT", observation.internalName(),
				observation.imageSha256(), observation.sourceIdentitySha256(),
				observation.resourceCount(), null));
		}
	}

	private Outcome recordObservedGap(MaintenanceClassEvidenceSource.Observation observation) throws IOException {
		String name = observation.internalName(); String reason = observation.status();
		String imageHash = observation.imageSha256() == null ? "UNKNOWN" : observation.imageSha256();
		String sourceHash = observation.sourceIdentitySha256() == null ? "UNKNOWN"
			: observation.sourceIdentitySha256();
		String evidence = scope.pack() + "|" + scope.world() + "|" + name + "|" + reason + "|" + imageHash
			+ "|" + sourceHash + "|" + observation.resourceCount();
		String caseId = Digests.sha256(evidence);
		String status = "RESEARCH_OPEN_" + reason;
		Path path = Path.of("readable", "maintenance", "observed-bytecode", caseId + ".txt");
		String receipt = "AO_OBSERVED_CLASS_RESEARCH_V2\npack=" + scope.pack() + "\nworld=" + scope.world()
			+ "\ninternal_class=" + name + "\nsource_sha256=" + imageHash
			+ "\nresource_identity_sha256=" + sourceHash
			+ "\nresource_count=" + observation.resourceCount()
			+ "\nevidence_sha256=" + caseId + "\nstatus=" + status
			+ "\nauthority=NONE_NO_PHYSICAL_INSTALL\n"
			+ "next=derive_missing_contract_or_discover_verified_phase_and_retry\n";
		if (store.exists(path)) {
			if (!receipt.equals(store.read(path)))
				throw new IOException("Observed class research receipt identity drift");
		} else store.text(path, receipt);
		logger.accept("AO_MINIMAL phase=ASM_SOURCE_RESEARCH status=" + status
			+ " class_sha256=" + Digests.sha256(name).substring(0, 12));
		return new Outcome(status, observation.imageSha256(), null, "NO_CANDIDATE_YET", reason, caseId, null);
	}

	public Rechecked recheckBundle(String bundleId, List<MaintenanceJvmEquivalenceLab.Witness> witnesses) {
		if (bundleId == null || !bundleId.matches("[0-9a-f]{64}") || witnesses == null || witnesses.isEmpty())
			throw new IllegalArgumentException("Malformed research recheck");
		String base = "generated/maintenance/experimental-asm/" + bundleId;
		try {
			String contract = new String(store.readBytes(Path.of(base + ".contract")), StandardCharsets.UTF_8);
			if (!contract.contains("\npack=" + scope.pack() + "\n")
				|| !contract.contains("\nworld=" + scope.world() + "\n"))
				return new Rechecked("RESEARCH_SCOPE_DIFFERENT_NEEDS_NEW_AUTHORITY", null, null, 0);
			byte[] before = store.readBytes(Path.of(base + ".original.class"));
			byte[] after = store.readBytes(Path.of(base + ".rewritten.class"));
			String prior = Digests.sha256(HexFormat.of().formatHex(before));
			String current = Digests.sha256(HexFormat.of().formatHex(after));
			/* The bundle id must equal the address recomputed from both class images, and the contract must name
			 * both hashes. */
			String expectedBundle = Digests.sha256(scope.pack() + "|" + scope.world()
				+ "|" + prior + "|" + current);
			if (!expectedBundle.equals(bundleId) || !contract.contains("\noriginal_hash=" + prior + "\n")
				|| !contract.contains("\nrewritten_hash=" + current + "\n"))
				return new Rechecked("RESEARCH_INTEGRITY_MISMATCH_NO_EXECUTION", prior, current, 0);
			var a = MaintenancePureMethodContract.discover(before);
			var b = MaintenancePureMethodContract.discover(after);
			if (!a.className().equals(b.className()) || !a.methodName().equals(b.methodName()))
				return new Rechecked("RESEARCH_CONTRACT_DRIFT_NO_EXECUTION", prior, current, 0);
			var result = MaintenanceJvmEquivalenceLab.compare(a.normalized(), b.normalized(), witnesses);
			String status = "SAMPLES_MATCH_NOT_FORMAL_PROOF".equals(result.status())
				? "RECHECKED_SAMPLES_ONLY_NO_RUNTIME_AUTHORITY" : "RESEARCH_RECHECK_" + result.status();
			return new Rechecked(status, prior, current, result.compared());
		} catch (IOException | RuntimeException | LinkageError problem) {
			return new Rechecked("RESEARCH_BUNDLE_INCOMPLETE_OR_UNSAFE_NO_EXECUTION", null, null, 0);
		}
	}
}
