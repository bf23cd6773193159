/*
 * Keeps advisory per-world records of whether a pre-armed typed method was naturally called or not
 * seen in an observed world, and ranks methods by them. retainObservedWindow parses an armed line,
 * confirms it through the pre-arm bridge's reopen and the pre-armed contract manifest, then writes
 * a fixed-format record. The record's path comes from a SHA-256 digest of scope and method
 * identity, with the state name as a suffix. priority reads the natural-call record first and the
 * no-call record second, and re-validates the record text, the reopened identity and the manifest
 * descriptor before either counts.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;

/** Advisory world-local prior from typed pre-arming; it is never execution or promotion evidence. */
public final class MaintenanceTypedExposureKnowledge {
    /**
     * Every record starts with this header line; valid rejects any file that does not.
     */
    private static final String SCHEMA = "AO_TYPED_NATURAL_EXPOSURE_V1";
    private static final String ROOT = "generated/maintenance/observed-exposure/";

    private MaintenanceTypedExposureKnowledge() {}

    /**
     * The state is left out of the digest and added as a file suffix, so the natural-call and
     * no-call records for one identity are two separate files, for example
     * "<key>.NO_CALL_IN_OBSERVED_WORLD.txt".
     */
    private static Path location(Scope scope, String target, String method,
            String descriptor, String baseline, String state) {
        String key = Digests.sha256(scope.pack() + '|' + scope.world() + '|' + target
                + '|' + method + '|' + descriptor + '|' + baseline);
        return Path.of(ROOT + key + '.' + state + ".txt");
    }

    /** Records whether the armed method was naturally invoked in the observed world. */
    public static boolean retainObservedWindow(Store store, Scope scope, String armedLine,
            boolean naturallyInvoked) throws IOException {
        if (store == null || scope == null || armedLine == null) return false;
        // Limit -1 keeps trailing empty fields, so a line ending in '|' yields an empty last part
        // instead of being shortened.
        String[] parts = armedLine.split("\\|", -1);
        // The six fields are a 64-hex id, pack, world, owner, method, and a check field that must
        // equal the first 20 characters of the id.
        if (parts.length != 6
                || !parts[0].matches("[0-9a-f]{64}")
                || !scope.pack().equals(parts[1])
                || !scope.world().equals(parts[2])
                || !parts[5].equals(parts[0].substring(0, 20))) return false;
        var reopened = MaintenanceTypedIdentityPrearmBridge.reopen(store, scope, parts[0]);
        if (!"TYPED_IDENTITY_REOPENED_EXACT_SCOPE_DORMANT".equals(reopened.status())
                || !parts[3].equals(reopened.target())
                || !parts[4].equals(reopened.method())) return false;
        // The descriptor and baseline come from the pre-armed manifest, not from the armed line.
        String manifest = store.read(Path.of("generated/maintenance/prearmed/"
                + parts[0] + ".contract"));
        String descriptor = field(manifest, "descriptor");
        String baseline = field(manifest, "baseline");
        if (descriptor == null || baseline == null) return false;
        String state = naturallyInvoked ? "NATURAL_ORIGINAL_CALL_OBSERVED"
                : "NO_CALL_IN_OBSERVED_WORLD";
        Path file = location(scope, parts[3], parts[4], descriptor, baseline, state);
        // The record is fully determined by its inputs, so recording the same observation twice
        // writes identical text.
        String expected = SCHEMA + "\npack=" + scope.pack() + "\nworld=" + scope.world()
                + "\nowner=" + parts[3] + "\nmethod=" + parts[4] + "\ndescriptor="
                + descriptor + "\nbaseline=" + baseline + "\nid=" + parts[0]
                + "\nstate=" + state + "\nauthority=NONE_WORKLOAD_RESEARCH_ONLY\n";
        // An existing record with different content is left as it is and the call reports false.
        if (store.exists(file) && !expected.equals(store.read(file))) return false;
        store.text(file, expected);
        return true;
    }

    /**
     * The first line starting with key and '=' wins; including '=' keeps "id" from matching a line
     * such as "idx=".
     */
    private static String field(String text, String key) {
        for (String line : text.split("\n")) {
            if (line.startsWith(key + '=')) return line.substring(key.length() + 1);
        }
        return null;
    }

    /** Ranks observed natural calls first, unknown exposure next, and observed absence last. */
    public static int priority(Store store, Scope scope, String target, String method,
            String descriptor, String baseline) {
        // Ranks: 2 for an observed natural call, 1 when unknown, 0 for observed absence. Null
        // store or scope gets the neutral 1.
        if (store == null || scope == null) return 1;
        try {
            // A natural-call record outranks a no-call record when both exist for the same
            // identity.
            if (valid(store, scope, target, method, descriptor, baseline, true)) return 2;
            return valid(store, scope, target, method, descriptor, baseline, false) ? 0 : 1;
        } catch (IOException | RuntimeException ignored) {
            return 1;
        }
    }

    private static boolean valid(Store store, Scope scope, String target, String method,
            String descriptor, String baseline, boolean natural) throws IOException {
        String state = natural ? "NATURAL_ORIGINAL_CALL_OBSERVED"
                : "NO_CALL_IN_OBSERVED_WORLD";
        Path file = location(scope, target, method, descriptor, baseline, state);
        if (!store.exists(file)) return false;
        String text = store.read(file);
        // The contains checks expect the exact line order that retainObservedWindow writes, so a
        // record with reordered lines is not valid.
        if (!text.startsWith(SCHEMA + '\n')
                || !text.contains("\npack=" + scope.pack() + "\nworld=" + scope.world() + '\n')
                || !text.contains("\nowner=" + target + "\nmethod=" + method
                        + "\ndescriptor=" + descriptor + "\nbaseline=" + baseline + '\n')
                || !text.contains("\nstate=" + state + "\nauthority=NONE_WORKLOAD_RESEARCH_ONLY\n")
                || field(text, "id") == null
                || !field(text, "id").matches("[0-9a-f]{64}")) return false;
        // Reopen runs on every lookup, so a record only counts while its pre-armed contract and
        // images still verify.
        var reopened = MaintenanceTypedIdentityPrearmBridge.reopen(
                store, scope, field(text, "id"));
        return "TYPED_IDENTITY_REOPENED_EXACT_SCOPE_DORMANT".equals(reopened.status())
                && target.equals(reopened.target())
                && method.equals(reopened.method())
                && descriptor.equals(field(store.read(Path.of(
                        "generated/maintenance/prearmed/" + field(text, "id") + ".contract")), "descriptor"));
    }
}
