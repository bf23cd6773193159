/*
 * Hashes a string by encoding it as UTF-8 and handing the bytes to
 * MaintenanceLearningLedger.digest.
 */
package org.evrivel.minimal;

import java.nio.charset.StandardCharsets;

/** Lowercase 64-character hex SHA-256 of a string's UTF-8 bytes. */
public final class Digests {
    private Digests() {
    }

    public static String sha256(String value) {
        return MaintenanceLearningLedger.digest(value.getBytes(StandardCharsets.UTF_8));
    }
}
