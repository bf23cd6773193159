/*
 * Computes a SHA-256 hex digest of the Operations.class bytecode resource once, when this class is
 * initialized, and returns that cached string on every call. A missing resource or a digest
 * failure throws IllegalStateException during static initialization, which leaves the class
 * unusable.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Fingerprints the bytecode of the trusted Operations backend. */
public final class OperationIdentity {
    private OperationIdentity() {}

    private static final String FINGERPRINT = read();

    public static String backendFingerprint() {
        return FINGERPRINT;
    }

    private static String read() {
        // The relative resource name resolves against the package of Operations.
        try (InputStream data = Operations.class.getResourceAsStream("Operations.class")) {
            if (data == null) throw new IllegalStateException("Operations bytecode unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = new byte[8192];
            int n;
            while ((n = data.read(bytes)) != -1) if (n != 0) digest.update(bytes, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException failure) {
            throw new IllegalStateException("Cannot fingerprint TRUSTED executable backend", failure);
        }
    }
}
