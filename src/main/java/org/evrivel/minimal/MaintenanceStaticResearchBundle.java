/*
 * Builds the static evidence for one class image. It parses the bytes once, runs the bootstrap,
 * state-write, reference-access and alias-provenance inventories over that tree, retains each
 * result and returns the witnesses with one workflow artifact per inventory. All four inventories
 * finish before the first retain, so an inventory exception leaves nothing retained by this call.
 */
package org.evrivel.minimal;

import java.io.IOException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class MaintenanceStaticResearchBundle {
    private MaintenanceStaticResearchBundle() {}

    public record Verified(
        MaintenanceBootstrapWitnessFoundry.Witness bootstrap,
        MaintenanceStateWriteWitnessFoundry.Witness writes,
        MaintenanceReferenceFootprintFoundry.Witness references,
        MaintenanceAliasProvenanceFoundry.Witness provenance,
        MaintenanceWorkflowPlanner.Artifact bootstrapArtifact,
        MaintenanceWorkflowPlanner.Artifact writeArtifact,
        MaintenanceWorkflowPlanner.Artifact referenceArtifact,
        MaintenanceWorkflowPlanner.Artifact provenanceArtifact
    ) {}

    public static Verified verifyAndRetain(
        Store store,
        Scope scope,
        byte[] exactImage,
        MaintenanceMethodEffectAnalyzer.Study study
    ) throws IOException {
        // Accepted sizes run from 8 bytes to 8 MiB (8 * 1024 * 1024 = 8,388,608 bytes).
        if (store == null || scope == null || exactImage == null || study == null
            || exactImage.length < 8 || exactImage.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Missing scoped static research evidence");
        }
        // Parse the image once and run every inventory against that same tree.
        var tree = new ClassNode();
        // Debug attributes and frames are skipped, so no inventory sees line numbers, local names
        // or frames.
        new ClassReader(exactImage)
            .accept(tree, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        var bootstrap = MaintenanceBootstrapWitnessFoundry.verifyFromTree(
            exactImage, study, tree);
        var writes = MaintenanceStateWriteWitnessFoundry.verifyFromTree(
            exactImage, study, tree);
        var references = MaintenanceReferenceFootprintFoundry.verifyFromTree(
            exactImage, study, tree);
        var provenanceResult =
            MaintenanceAliasProvenanceFoundry.verifyFromTree(
                exactImage, study, tree);
        // Retains run in this order. If a later one throws, the earlier ones have already
        // completed but their ids never reach the caller.
        String bootId = MaintenanceBootstrapWitnessFoundry.retain(
            store, scope, bootstrap);
        String writeId = MaintenanceStateWriteWitnessFoundry.retain(
            store, scope, writes);
        String referenceId =
            MaintenanceReferenceFootprintFoundry.retain(
                store, scope, references);
        // Only the wrapper's witness goes into the result, while retain receives the whole
        // wrapper.
        var provenance = provenanceResult.witness();
        String provenanceId =
            MaintenanceAliasProvenanceFoundry.retain(
                store, scope, provenanceResult);

        // Each artifact pairs a step name with its witness's certificate hash and a recheck
        // reference ending in the retained id.
        return new Verified(bootstrap, writes, references, provenance,
            new MaintenanceWorkflowPlanner.Artifact(
                "bootstrap-dependencies-inventoried",
                bootstrap.certificateSha256(),
                "exact_callback_independent_static_recheck:" + bootId),
            new MaintenanceWorkflowPlanner.Artifact(
                "state-write-sites-inventoried",
                writes.certificateSha256(),
                    "exact_callback_independent_static_write_recheck:"
                        + writeId),
            new MaintenanceWorkflowPlanner.Artifact(
                "reference-accesses-inventoried",
                references.certificateSha256(),
                    "exact_callback_independent_reference_recheck:"
                        + referenceId),
            new MaintenanceWorkflowPlanner.Artifact(
                "alias-provenance-inventoried",
                provenance.certificateSha256(),
                "exact_callback_conservative_dataflow_recheck:"
                    + provenanceId));
    }
}
