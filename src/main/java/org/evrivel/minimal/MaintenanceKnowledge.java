/*
 * Persists maintenance lessons for one pack and world scope and reads them back as tuning hints.
 * Each record call appends a compressed case to a per-session ledger through
 * MaintenanceLearningLedger, and the first successful call also writes a readable pointer to that
 * ledger. Three hint kinds (validated profile, review weight and repair lesson) are each saved as
 * key=value text at a fixed path. Each kind has a matching reader that rejects anything whose
 * header, pack or world differs, returning null or 0 instead of throwing. Every public method is
 * synchronized on the instance, which guards the serial counter and the one-time publish flag.
 */
package org.evrivel.minimal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public final class MaintenanceKnowledge {
    private final Store store;
    private final Scope scope;
    /**
     * Counts record calls on this instance and is bumped before use, so the first case id starts
     * with 000001.
     */
    private long serial;
    /**
     * Random per instance, so each instance appends to its own ledger file and publishes its own
     * pointer file.
     */
    private final String session = UUID.randomUUID().toString();
    /**
     * Set only after the pointer file is written, so a failed write leaves it false and the next
     * record call tries again.
     */
    private boolean journalPublished;

    public MaintenanceKnowledge(Store store, Scope scope) {
        this.store = store;
        this.scope = scope;
    }

    public synchronized void record(
            String stage,
            String outcome,
            String signature,
            String artifactHash,
            String lesson,
            MaintenanceEvidence.Snapshot evidence) throws IOException {
        serial++;
        String caseHash = Digests.sha256(stage + "|" + signature + "|" + artifactHash);
        // Zero-padded serial, then 16 characters of the case hash, then a fresh UUID. The serial
        // keeps ledger order readable, and the UUID keeps ids distinct across sessions that reach
        // the same serial.
        String id = "%06d-%s-%s".formatted(serial, caseHash.substring(0, 16), UUID.randomUUID());
        String body = "AO_MAINTENANCE_LEARNING_V1\n" +
                "when=" + Instant.now() + "\n" +
                "who=adaptive_maintenance\n" +
                "what=" + stage + "\n" +
                "outcome=" + outcome + "\n" +
                "failure_or_change_signature=" + signature + "\n" +
                "artifact_sha256=" + artifactHash + "\n" +
                "case_fingerprint=" + caseHash + "\n" +
                "why_or_hypothesis=" + lesson + "\n" +
                "pack=" + scope.pack() + "\n" +
                "world=" + scope.world() + "\n" +
                "transfer_rule=Reuse the reason and contract across environments; never transfer TRUSTED grants\n" +
                "status=observed_not_globally_generalized\n" +
                evidence.readable();
        // The directory joins the first 16 characters of pack and world, so scopes that share both
        // prefixes share a directory but still write separate session files.
        Path ledger = Path.of("generated", "maintenance", "knowledge", "ledger",
                scope.pack().substring(0, 16) + "-" + scope.world().substring(0, 16),
                session + ".aojl");
        // If the append throws, the method exits before the pointer below, so the publish flag is
        // untouched.
        MaintenanceLearningLedger.append(store, ledger, id, body);
        if (!journalPublished) {
            // Publish a readable pointer to this session's ledger once.
            store.text(Path.of("readable", "maintenance", "learning", "ledger-" + session + ".txt"),
                    "AO_MAINTENANCE_LEARNING_LEDGER_V1\n" +
                    "pack=" + scope.pack() + "\n" +
                    "world=" + scope.world() + "\n" +
                    "ledger=" + ledger + "\n" +
                    "format=SHA256_verified_streaming_deflate_frames\n" +
                    "case_id_preserved=true\n" +
                    "negative_evidence_preserved=true\n" +
                    "grants_never_inherited=true\n");
            journalPublished = true;
        }
    }

    public synchronized void saveValidatedHint(
            MaintenanceFactory.Profile profile,
            String imageHash,
            MaintenanceEvidence.Snapshot evidence) throws IOException {
        // Fewer than three evidence samples means nothing is saved, while validatedHint separately
        // demands at least three recorded batches.
        if (profile == null || imageHash == null || evidence.samples() < 3) return;
        String body = "AO_VALIDATED_PROFILE_HINT_V1\n" +
                "pack=" + scope.pack() + "\n" +
                "world=" + scope.world() + "\n" +
                "budget_divisor=" + profile.budgetDivisor() + "\n" +
                "expected_tick_ns=" + profile.expectedTickNanos() + "\n" +
                "mod_count=" + profile.modCount() + "\n" +
                "image_sha256=" + imageHash + "\n" +
                "evidence_batches=" + evidence.batches() + "\n";
        store.text(Path.of("generated", "maintenance", "knowledge", "last-validated-profile.hint"), body);
    }

    /**
     * Returns null when there is no hint, the scope differs, a field is missing or malformed, the
     * mod count differs or values fall outside the accepted ranges. Any read or parse failure also
     * becomes null.
     */
    public synchronized MaintenanceFactory.Profile validatedHint(int modCount, long observedTickNanos) {
        try {
            Path hint = Path.of("generated", "maintenance", "knowledge", "last-validated-profile.hint");
            if (!store.exists(hint)) return null;
            String text = store.read(hint);
            if (!text.startsWith("AO_VALIDATED_PROFILE_HINT_V1\n")
                    || !text.contains("pack=" + scope.pack() + "\n")
                    || !text.contains("world=" + scope.world() + "\n")) return null;
            int divisor = (int) number(text, "budget_divisor");
            long expected = number(text, "expected_tick_ns");
            int mods = (int) number(text, "mod_count");
            long evidence = number(text, "evidence_batches");
            // The divisor must lie in 2..10,000. The tick check below rejects a gap of more than a
            // factor of 3 either way: with an observed tick of 10,000,000 ns, an expected
            // 35,000,000 is rejected while 25,000,000 passes. A non-positive observed tick skips
            // that check.
            if (mods != modCount || evidence < 3 || expected < 1 || divisor < 2 || divisor > 10_000) return null;
            // Reject only extreme disagreement with the observed tick time.
            if (observedTickNanos > 0 && (expected > observedTickNanos * 3.0 || observedTickNanos > expected * 3.0)) return null;
            return new MaintenanceFactory.Profile(divisor, expected, mods);
        } catch (RuntimeException | IOException ignored) {
            return null;
        }
    }

    /**
     * Finds a line of the exact form name=digits. The multiline flag anchors ^ and $ at each line,
     * and only unsigned digits match, so a negative value counts as missing. Missing fields throw
     * IllegalArgumentException and over-long digit runs throw NumberFormatException, which both
     * readers catch.
     */
    private static long number(String text, String name) {
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(name) + "=(\\d+)$").matcher(text);
        if (!matcher.find()) throw new IllegalArgumentException("Missing field " + name);
        return Long.parseLong(matcher.group(1));
    }

    public synchronized void saveReviewHint(int evidenceWeight, String sourceHash, long auditCount)
            throws IOException {
        // Non-positive weights or audit counts and blank source hashes are skipped silently,
        // writing nothing.
        if (evidenceWeight < 1 || sourceHash == null || sourceHash.isBlank() || auditCount < 1) return;
        String body = "AO_REVIEW_LESSON_V1\n"
                + "pack=" + scope.pack() + "\n"
                + "world=" + scope.world() + "\n"
                + "evidence_weight=" + evidenceWeight + "\n"
                + "source_sha256=" + sourceHash + "\n"
                + "observed_audits=" + auditCount + "\n"
                + "origin=AO_GENERATED_DERIVED\n"
                + "status=CONTRACT_VERIFIED_PROVISIONAL_NOT_FPS_PROOF\n";
        // The signature is the SHA-256 of everything above it, and reviewHint recomputes it before
        // trusting the file.
        store.text(Path.of("generated", "maintenance", "knowledge", "reviewer-evolution.hint"),
                body + "signature=" + Digests.sha256(body) + "\n");
    }

    public synchronized int reviewHint() {
        try {
            Path hint = Path.of("generated", "maintenance", "knowledge", "reviewer-evolution.hint");
            if (!store.exists(hint)) return 0;
            String text = store.read(hint);
            // The text before the last signature= must hash to the stored value, and that
            // signature must be the final line. A marker at position 0 is rejected because there
            // would be no body.
            int marker = text.lastIndexOf("signature=");
            if (marker <= 0 || !text.substring(marker).equals("signature="
                    + Digests.sha256(text.substring(0, marker)) + "\n")) return 0;
            if (!text.startsWith("AO_REVIEW_LESSON_V1\n")
                    || !text.contains("pack=" + scope.pack() + "\n")
                    || !text.contains("world=" + scope.world() + "\n")) return 0;
            long weight = number(text, "evidence_weight");
            // Weights outside 1..536870911 are treated as absent and yield 0.
            return weight >= 1 && weight <= 536870911L ? (int) weight : 0;
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    public synchronized void saveRepairLesson(MaintenanceRepairPlanner.Incident incident)
            throws IOException {
        MaintenanceFactory.Profile failing = incident.failingProfile();
        // Line breaks become spaces so the cause stays on one line and repairHint's cause pattern
        // reads it back whole.
        String cause = incident.observedProblem().replace('\n', ' ').replace('\r', ' ');
        // The case hash covers the profile's toString text. repairHint rebuilds the profile from
        // the stored numbers and recomputes this key, so the lesson is accepted only when the
        // rebuilt profile prints the same text.
        String caseKey = scope.pack() + "|" + scope.world() + "|" + failing + "|" + cause;
        String body = "AO_REPAIR_LESSON_V1\n" +
                "pack=" + scope.pack() + "\n" +
                "world=" + scope.world() + "\n" +
                "mod_count=" + failing.modCount() + "\n" +
                "budget_divisor=" + failing.budgetDivisor() + "\n" +
                "expected_tick_ns=" + failing.expectedTickNanos() + "\n" +
                "cause=" + cause + "\n" +
                "case_sha256=" + Digests.sha256(caseKey) + "\n" +
                "when=" + Instant.now() + "\n" +
                "status=HYPOTHESIS_REQUIRES_NEW_LIVE_EXPERIMENT\n";
        store.text(Path.of("generated", "maintenance", "knowledge", "last-repair-lesson.hint"), body);
    }

    public synchronized MaintenanceFactory.Profile repairHint(int modCount, long observedTickNanos) {
        try {
            Path hint = Path.of("generated", "maintenance", "knowledge", "last-repair-lesson.hint");
            if (!store.exists(hint)) return null;
            String text = store.read(hint);
            if (!text.startsWith("AO_REPAIR_LESSON_V1\n")
                    || !text.contains("pack=" + scope.pack() + "\n")
                    || !text.contains("world=" + scope.world() + "\n")) return null;
            int mods = (int) number(text, "mod_count");
            int divisor = (int) number(text, "budget_divisor");
            long expected = number(text, "expected_tick_ns");
            Matcher cause = Pattern.compile("(?m)^cause=([^\r\n]+)$").matcher(text);
            // An empty cause cannot match the one-or-more-character pattern, so a lesson saved
            // with a blank problem is never returned.
            if (mods != modCount || divisor < 2 || divisor > 10_000 || expected <= 0
                    || !cause.find()) return null;
            String causeValue = cause.group(1);
            String stored = new MaintenanceFactory.Profile(divisor, expected, mods).toString();
            String caseKey = scope.pack() + "|" + scope.world() + "|" + stored + "|" + causeValue;
            if (!text.contains("case_sha256=" + Digests.sha256(caseKey) + "\n")) return null;
            // Same factor-of-3 tick tolerance as validatedHint.
            if (observedTickNanos > 0 && (expected > observedTickNanos * 3.0
                    || observedTickNanos > expected * 3.0)) return null;
            // The lesson names a failed profile; let the planner propose a repair from it
            // instead of reusing it directly.
            MaintenanceFactory.Profile prior = new MaintenanceFactory.Profile(divisor, expected, mods);
            // The planner is given a snapshot from a new MaintenanceEvidence rather than this
            // caller's evidence, so the stored lesson drives the proposal.
            MaintenanceRepairPlanner.Incident prior_incident =
                    new MaintenanceRepairPlanner.Incident("historical", prior, null, causeValue,
                            null, null, 20, 0);
            return MaintenanceRepairPlanner.propose(
                    prior_incident, new MaintenanceEvidence().snapshot()).profile();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public synchronized void archiveSuperseded(String previous, String next, String reason,
            MaintenanceEvidence.Snapshot evidence) throws IOException {
        // Nothing is archived when there is no previous image or the image did not change.
        if (previous == null || previous.isBlank() || previous.equals(next)) return;
        String body = "AO_MAINTENANCE_SUPERSEDED_V1\n" +
                "when=" + Instant.now() + "\n" +
                "previous_sha256=" + previous + "\n" +
                "new_sha256=" + next + "\n" +
                "reason=" + reason + "\n" +
                "pack=" + scope.pack() + "\n" +
                "world=" + scope.world() + "\n" +
                "reversible=previous_image_preserved_in_generated_maintenance\n" +
                evidence.readable();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the deflate trailer lands in the buffer;
        // reading earlier would give an incomplete stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The name uses at most 16 characters of the previous hash and 12 of the new one, so
        // shorter hashes are used whole.
        store.write(Path.of("deleted", "maintenance", "superseded-"
                + previous.substring(0, Math.min(16, previous.length())) + "-"
                + next.substring(0, Math.min(12, next.length())) + ".deflate"),
                bytes.toByteArray());
    }
}
