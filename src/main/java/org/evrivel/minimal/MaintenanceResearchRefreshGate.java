/*
 * Decides whether recorded research for a pack, world and topic can be reused, and records
 * completed research so that later calls can decide. complete writes a seven-line canonical
 * receipt plus an integrity hash to a write-once history file named by that hash, and to a
 * per-topic pointer that each completion overwrites. status re-reads the pointer and returns
 * REUSE_VALID only when the structure, integrity, observation and machinery hashes, the history
 * copy and the generated class image all check out. machineryFingerprint produces a machinery hash
 * that callers can pass in.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * Research cost ledger, not a semantic forgetting policy.
 *
 * <p>Changed observed data or changed investigation machinery force fresh research. Reuse is
 * limited to the exact same inputs with an intact recorded result.
 */
public final class MaintenanceResearchRefreshGate {
    private MaintenanceResearchRefreshGate() {}

    private static final String FORMAT = "AO_RESEARCH_REFRESH_GATE_V1";
    private static final Path POINTER_ROOT =
            Path.of("generated", "maintenance", "research", "refresh-index");
    private static final Path EVIDENCE_ROOT =
            Path.of("readable", "maintenance", "research", "refresh-history");

    public record Request(Scope scope, String topic, String observationHash,
            String machineryHash) {
        public Request {
            Objects.requireNonNull(scope);
            // Both hashes must be exactly 64 lowercase hex characters, matching the format check
            // later applied to result hashes.
            if (topic == null || topic.isBlank() || observationHash == null
                    || !observationHash.matches("[0-9a-f]{64}") || machineryHash == null
                    || !machineryHash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Incomplete research identity");
            }
        }

        /**
         * Hashes only pack, world and topic, so requests with new observation or machinery hashes
         * reach the same pointer file and are reported as INVESTIGATE_CHANGED.
         */
        public String identity() {
            return Digests.sha256(scope.pack() + "|" + scope.world() + "|" + topic);
        }
    }

    public enum Status {
        REUSE_VALID,
        INVESTIGATE_MISSING,
        INVESTIGATE_CHANGED,
        INVESTIGATE_UNTRUSTED
    }

    public static Status status(Store store, Request request) throws IOException {
        Objects.requireNonNull(store);
        Objects.requireNonNull(request);
        Path path = pointer(request);
        if (!store.exists(path)) {
            return Status.INVESTIGATE_MISSING;
        }
        try {
            String found = store.read(path);
            // A well-formed receipt has seven canonical lines, the integrity line and a trailing
            // newline; the -1 limit keeps the final empty string, so a good file splits into
            // exactly 9 parts with lines[8] empty.
            String[] lines = found.split("\\n", -1);
            // A receipt for another scope or topic, or in another format, is treated as untrusted
            // rather than as changed.
            if (lines.length != 9 || !FORMAT.equals(lines[0])
                    || !lines[1].equals("pack=" + request.scope().pack())
                    || !lines[2].equals("world=" + request.scope().world())
                    || !lines[3].equals("topic_sha256=" + Digests.sha256(request.topic()))) {
                return Status.INVESTIGATE_UNTRUSTED;
            }
            String canonical = String.join("\n", lines[0], lines[1], lines[2], lines[3],
                    lines[4], lines[5], lines[6]);
            // Integrity is checked before the observation and machinery lines, so
            // INVESTIGATE_CHANGED is returned only for an internally consistent receipt whose
            // inputs differ.
            if (!lines[7].equals("integrity=" + Digests.sha256(canonical))
                    || !lines[8].isEmpty()) {
                return Status.INVESTIGATE_UNTRUSTED;
            }
            if (!lines[4].equals("observation_sha256=" + request.observationHash())
                    || !lines[5].equals("machinery_sha256=" + request.machineryHash())) {
                return Status.INVESTIGATE_CHANGED;
            }
            if (!lines[6].startsWith("result_sha256=")
                    || !lines[6].substring("result_sha256=".length()).matches("[0-9a-f]{64}")) {
                return Status.INVESTIGATE_UNTRUSTED;
            }
            // The pointer must equal its history copy exactly, so a pointer edited after
            // completion, even with a recomputed integrity line, fails unless the history file
            // holds the same text.
            Path historic = historical(Digests.sha256(canonical));
            if (!store.exists(historic) || !store.read(historic).equals(found)) {
                return Status.INVESTIGATE_UNTRUSTED;
            }
            if (!generatedImageIntact(store, lines[6].substring("result_sha256=".length()))) {
                return Status.INVESTIGATE_UNTRUSTED;
            }
            return Status.REUSE_VALID;
        } catch (IOException ex) {
            return Status.INVESTIGATE_UNTRUSTED;
        }
    }

    /**
     * Refuses to record a result whose image is absent or does not hash to resultSha256. History
     * is write-once, so existing different text throws, while the pointer is always rewritten to
     * name the latest completion.
     */
    public static void complete(Store store, Request request, String resultSha256)
            throws IOException {
        if (resultSha256 == null || !resultSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("No verified research result hash");
        }
        if (!generatedImageIntact(store, resultSha256)) {
            throw new IOException("Research result artifact missing or corrupt");
        }
        String canonical = String.join("\n", FORMAT,
                "pack=" + request.scope().pack(), "world=" + request.scope().world(),
                "topic_sha256=" + Digests.sha256(request.topic()),
                "observation_sha256=" + request.observationHash(),
                "machinery_sha256=" + request.machineryHash(),
                "result_sha256=" + resultSha256);
        String receipt = canonical + "\nintegrity=" + Digests.sha256(canonical) + "\n";
        Path history = historical(Digests.sha256(canonical));
        if (store.exists(history)) {
            if (!store.read(history).equals(receipt)) {
                throw new IOException("Research history altered");
            }
        } else {
            store.text(history, receipt);
        }
        store.text(pointer(request), receipt);
    }

    /**
     * Images are found by the first 24 hex characters of the hash; the full hash must equal
     * Digests.sha256 of the file bytes rendered as lowercase hex text, not of the raw bytes.
     */
    private static boolean generatedImageIntact(Store store, String hash) throws IOException {
        Path image = Path.of("generated", "maintenance", "capabilities",
                hash.substring(0, 24) + ".class");
        if (!store.exists(image)) {
            return false;
        }
        byte[] bytes = store.readBytes(image);
        return Digests.sha256(HexFormat.of().formatHex(bytes)).equals(hash);
    }

    /** Identity of the local investigation machinery used to interpret a topic. */
    public static String machineryFingerprint(Class<?>... classes) throws IOException {
        if (classes == null || classes.length == 0) {
            throw new IllegalArgumentException("No research machinery");
        }
        // Each class contributes a 'path:sha256' line for its class-file resource, and the result
        // hashes those lines in argument order, so the same classes passed in another order give a
        // different fingerprint.
        StringBuilder source = new StringBuilder();
        for (Class<?> type : classes) {
            if (type == null) {
                throw new IllegalArgumentException("Missing machinery type");
            }
            String name = type.getName().replace('.', '/') + ".class";
            try (InputStream in = type.getClassLoader().getResourceAsStream(name)) {
                if (in == null) {
                    throw new IOException("Research machinery image missing: " + name);
                }
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] bytes = new byte[8192];
                int n;
                while ((n = in.read(bytes)) != -1) {
                    md.update(bytes, 0, n);
                }
                source.append(name).append(':')
                        .append(HexFormat.of().formatHex(md.digest())).append('\n');
            } catch (NoSuchAlgorithmException impossible) {
                // SHA-256 is a required algorithm on every Java platform, so this branch is
                // treated as unreachable.
                throw new AssertionError(impossible);
            }
        }
        return Digests.sha256(source.toString());
    }

    /**
     * One pointer per pack, world and topic; each complete overwrites it.
     */
    private static Path pointer(Request request) {
        return POINTER_ROOT.resolve(request.identity() + ".receipt");
    }

    /**
     * Keyed by the canonical hash, so each distinct set of inputs and result gets its own history
     * file.
     */
    private static Path historical(String hash) {
        return EVIDENCE_ROOT.resolve(hash + ".receipt");
    }
}
