/*
 * Stores learning cases as a sequence of self-checking compressed frames and reads them back in
 * order. append packs one id and body into a frame and hands it to the store to append. scan walks
 * a stream of such frames, passing each id and body to a callback, and reports how many it read
 * and whether the stream ended partway through a frame. Each frame holds a marker, the raw and
 * compressed lengths, a SHA-256 of the raw bytes and the deflated payload.
 */
package org.evrivel.minimal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BiConsumer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class MaintenanceLearningLedger {
    private static final int MAGIC = 0x41_4F_4A_4C; // AOJL
    private static final int MAX_FRAME_BYTES = 33554432;

    private MaintenanceLearningLedger() {
    }

    public record Case(String id, String body) {
    }

    /**
     * frames counts fully decoded cases. truncatedTail is true when input ended inside a frame, as
     * after an interrupted append.
     */
    public record Scan(long frames, boolean truncatedTail) {
    }

    public static void append(Store store, Path journal, String id, String body)
            throws IOException {
        // The id pattern excludes newlines, which matters because scan splits id from body at the
        // first newline.
        if (id == null || !id.matches("[A-Za-z0-9._-]{1,160}") || body == null) {
            throw new IOException("Invalid case identity");
        }
        byte[] raw = (id + "\n" + body).getBytes(StandardCharsets.UTF_8);
        if (raw.length > MAX_FRAME_BYTES) {
            throw new IOException("Learning case exceeds safe physical frame size");
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
            out.write(raw);
        }
        byte[] compressed = packed.toByteArray();
        // The extra capacity covers the 44-byte header of three ints plus the 32-byte digest.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(compressed.length + 48);
        try (DataOutputStream out = new DataOutputStream(frame)) {
            out.writeInt(MAGIC);
            out.writeInt(raw.length);
            out.writeInt(compressed.length);
            out.write(sha256(raw));
            out.write(compressed);
        }
        store.append(journal, frame.toByteArray());
    }

    public static Scan scan(InputStream input, BiConsumer<String, String> consumer)
            throws IOException {
        DataInputStream in = new DataInputStream(input);
        long frames = 0;
        while (true) {
            int magic;
            // Input ending exactly at a frame boundary is a clean finish, and ending anywhere
            // later in a frame returns truncatedTail instead of failing.
            int first = in.read();
            if (first < 0) {
                return new Scan(frames, false);
            }
            try {
                // Rebuilds the marker from the byte already read plus the next three, in the
                // big-endian order writeInt used.
                magic = (first << 24) | (in.readUnsignedShort() << 8) | in.readUnsignedByte();
            } catch (EOFException append_was_cut) {
                return new Scan(frames, true);
            }
            if (magic != MAGIC) {
                throw new IOException("Unexpected journal magic after " + frames + " cases");
            }
            int rawLength;
            int packedLength;
            try {
                rawLength = in.readInt();
                packedLength = in.readInt();
            } catch (EOFException append_was_cut) {
                return new Scan(frames, true);
            }
            // Lengths are checked against the same limit append enforces before a buffer of that
            // size is allocated.
            if (rawLength < 1 || rawLength > MAX_FRAME_BYTES
                    || packedLength < 1 || packedLength > MAX_FRAME_BYTES) {
                throw new IOException("Invalid compressed learning frame length");
            }
            byte[] declared = new byte[32];
            byte[] packed = new byte[packedLength];
            try {
                in.readFully(declared);
                in.readFully(packed);
            } catch (EOFException append_was_cut) {
                return new Scan(frames, true);
            }
            ByteArrayOutputStream inflated =
                    new ByteArrayOutputStream(Math.min(rawLength, 65_536));
            try (InflaterInputStream expanded =
                         new InflaterInputStream(new ByteArrayInputStream(packed))) {
                byte[] buffer = new byte[8_192];
                int read;
                while ((read = expanded.read(buffer)) != -1) {
                    // Decompression fails as soon as output would exceed the declared raw length,
                    // which bounds memory for a payload that inflates far beyond it.
                    if (inflated.size() + read > rawLength) {
                        throw new IOException("Learning frame decompression overflow");
                    }
                    inflated.write(buffer, 0, read);
                }
            }
            byte[] raw = inflated.toByteArray();
            // A frame is accepted only if it inflates to exactly the declared length and its
            // SHA-256 matches. A corrupt frame throws rather than being skipped, so no later frame
            // is read.
            if (raw.length != rawLength || !Arrays.equals(declared, sha256(raw))) {
                throw new IOException("Learning frame SHA-256 mismatch");
            }
            String text = new String(raw, StandardCharsets.UTF_8);
            int separator = text.indexOf('\n');
            // A separator below 1 covers both a missing newline and an empty id.
            if (separator < 1) {
                throw new IOException("Missing case identity in learning frame");
            }
            consumer.accept(text.substring(0, separator), text.substring(separator + 1));
            frames++;
        }
    }

    /**
     * Returns the SHA-256 of value as lowercase hexadecimal.
     */
    public static String digest(byte[] value) {
        return HexFormat.of().formatHex(sha256(value));
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }
}
