/*
 * Finds every classloader resource for a slash-separated internal class name, reads each local one
 * up to a size cap, and parses its class-file header and constant pool to confirm that it declares
 * that name. observe walks the resources in loader order and returns a status-only Observation at
 * the first resource that is one too many, non-local, unreadable or mismatched. If it finds no
 * such resource, it compares SHA-256 digests of all accepted images. When they agree, the
 * Observation carries the first image, its digest and a digest of the per-URL digests. retain
 * re-verifies such an observation and writes the image and a key=value contract through Store.
 */
package org.evrivel.minimal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

/** Observes a class resource read-only; this never predefines or grants. */
public final class MaintenanceClassEvidenceSource {
  /**
   * Size cap of 8 MiB for one class image; observe reads one byte past it so it can tell an
   * oversized resource from one that is exactly at the limit.
   */
  private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

  private MaintenanceClassEvidenceSource() {}

  /** Immutable observation. A duplicate-resource value is bytes from exactly one verified URL. */
  public record Observation(
      String status,
      String internalName,
      String imageSha256,
      String sourceIdentitySha256,
      int resourceCount,
      byte[] image) {
    /**
     * The array is cloned on the way in and again in the accessor, so neither the caller's array
     * nor a returned array can change the record's bytes.
     */
    public Observation {
      image = image == null ? null : image.clone();
    }

    @Override
    public byte[] image() {
      return image == null ? null : image.clone();
    }
  }

  /** Observes local classloader evidence only. No install, hook, attach, or launcher allocation. */
  public static Observation observe(ClassLoader loader, String internalName) throws IOException {
    // Accepts identifier segments joined by single slashes, such as "a/b/C"; "a.b.C", "a//b" and
    // "1a/B" are rejected, so appending ".class" always gives a resource path.
    if (loader == null
        || internalName == null
        || !internalName.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")) {
      throw new IllegalArgumentException("Missing or malformed class observation identity");
    }
    Enumeration<URL> available = loader.getResources(internalName + ".class");
    List<byte[]> valid = new ArrayList<>();
    List<String> provenance = new ArrayList<>();
    int seen = 0;
    while (available.hasMoreElements()) {
      URL resource = available.nextElement();
      // The counter rises before the test, so the 129th resource stops the scan and reports
      // resourceCount 129.
      if (++seen > 128) {
        return new Observation(
            "SOURCE_AMBIGUOUS_TOO_MANY_RESOURCES", internalName, null, null, seen, null);
      }
      String uri = resource.toExternalForm();
      String scheme = resource.getProtocol();
      // Allowed URLs are file:, union:, and jar: URLs whose text starts with jar:file: or
      // jar:union:; a jar:http: URL is refused without being opened, and only a digest of its URL
      // text is reported.
      if (!"file".equals(scheme)
          && !"union".equals(scheme)
          && (!"jar".equals(scheme)
              || (!uri.startsWith("jar:file:") && !uri.startsWith("jar:union:")))) {
        // A URL denotes an origin, not necessarily a closed byte value. Never open remote,
        // classpath-delegated, or other non-local sources under the read-only no-install plane.
        return new Observation(
            "RESOURCE_SCHEME_NOT_LOCAL_RESEARCH_ONLY",
            internalName,
            null,
            digest(uri.getBytes(StandardCharsets.UTF_8)),
            seen,
            null);
      }
      byte[] bytes;
      try {
        URLConnection connection = resource.openConnection();
        // Caches are disabled so that this read does not reuse a cached connection resource.
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
          // An 8 MiB resource yields exactly MAX_IMAGE_BYTES bytes and passes; one byte more
          // yields MAX_IMAGE_BYTES + 1 and fails the check below.
          bytes = in.readNBytes(MAX_IMAGE_BYTES + 1);
        }
      } catch (IOException inaccessible) {
        return new Observation(
            "SOURCE_INACCESSIBLE_RESEARCH_PENDING",
            internalName,
            null,
            digest(uri.getBytes(StandardCharsets.UTF_8)),
            seen,
            null);
      }
      // readInternalName returns null for anything it cannot parse, and equals(null) is false, so
      // malformed images also take this branch.
      if (bytes.length > MAX_IMAGE_BYTES || !internalName.equals(readInternalName(bytes))) {
        return new Observation(
            "SOURCE_INVALID_OR_IDENTITY_MISMATCH",
            internalName,
            null,
            digest(uri.getBytes(StandardCharsets.UTF_8)),
            seen,
            null);
      }
      valid.add(bytes);
      // URL digests are kept in enumeration order, so the final source identity depends on both
      // the set of URLs and their order.
      provenance.add(digest(uri.getBytes(StandardCharsets.UTF_8)));
    }
    // Reached only when the loader returned no resources at all, in which case seen is 0.
    if (valid.isEmpty()) {
      return new Observation(
          "SOURCE_UNAVAILABLE_RESEARCH_PENDING", internalName, null, null, seen, null);
    }
    // Duplicates are accepted only if their bytes are identical: the same class in two jars with
    // equal bytes succeeds with resourceCount 2, and one differing byte fails.
    String first = digest(valid.get(0));
    for (byte[] bytes : valid) {
      if (!first.equals(digest(bytes))) {
        return new Observation(
            "MULTIPLE_DIFFERENT_CLASS_IMAGES_RESEARCH_PENDING",
            internalName,
            null,
            null,
            seen,
            null);
      }
    }
    // The source identity is the SHA-256 of the per-URL hex digests joined with "|".
    return new Observation(
        "CLASS_RESOURCE_OBSERVED_NO_PREDEFINITION_AUTHORITY",
        internalName,
        first,
        digest(String.join("|", provenance).getBytes(StandardCharsets.UTF_8)),
        seen,
        valid.get(0));
  }

  /** Retains only identity-contracted bytes for later independent inspection, never as authority. */
  public static Path retain(Store store, Scope scope, Observation observation) throws IOException {
    // Nothing is taken on the status alone; the digest and the class name are recomputed from the
    // image bytes themselves.
    if (store == null
        || scope == null
        || observation == null
        || observation.image() == null
        || !"CLASS_RESOURCE_OBSERVED_NO_PREDEFINITION_AUTHORITY".equals(observation.status())
        || !observation.imageSha256().equals(digest(observation.image()))
        || !observation.internalName().equals(readInternalName(observation.image()))) {
      throw new IllegalArgumentException(
          "Only verified read-only observations can be retained");
    }
    // Hashing pack|world|name|content digest means the same bytes in another scope get another
    // file, and the same observation in the same scope maps to the same paths.
    String identity =
        digest(
            (scope.pack()
                    + "|"
                    + scope.world()
                    + "|"
                    + observation.internalName()
                    + "|"
                    + observation.imageSha256())
                .getBytes(StandardCharsets.UTF_8));
    Path prefix = Path.of("generated", "maintenance", "observed-classes", identity);
    // The .class and .contract files share one prefix, and the returned Path is that prefix
    // without an extension.
    store.write(Path.of(prefix.toString() + ".class"), observation.image());
    store.text(
        Path.of(prefix.toString() + ".contract"),
        "AO_CLASS_RESOURCE_OBSERVATION_V1\n"
            + "origin=ao_derived\n"
            + "pack="
            + scope.pack()
            + "\n"
            + "world="
            + scope.world()
            + "\n"
            + "class="
            + observation.internalName()
            + "\n"
            + "content_sha256="
            + observation.imageSha256()
            + "\n"
            + "resource_identity_sha256="
            + observation.sourceIdentitySha256()
            + "\n"
            + "resource_count="
            + observation.resourceCount()
            + "\n"
            + "phase=UNKNOWN\n"
            + "authority=NONE_READ_ONLY_NO_INSTALL\n"
            + "note=Classloader resource bytes are not a predefinition ModLauncher witness\n");
    return prefix;
  }

  /**
   * Reads the magic number, version, constant pool, access flags and this_class, and returns the
   * Utf8 text that this_class names, or null for any structure it cannot follow.
   */
  private static String readInternalName(byte[] classfile) {
    if (classfile.length < 32 || classfile.length > MAX_IMAGE_BYTES) {
      return null;
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(classfile))) {
      if (in.readInt() != 0xCAFEBABE) {
        return null;
      }
      in.readUnsignedShort(); // minor
      int major = in.readUnsignedShort();
      if (major < 45 || major > 70) { // accepted class-file major version range
        return null;
      }
      int count = in.readUnsignedShort();
      // The count is one more than the number of entries, because slot 0 is unused, which is why
      // the loop starts at 1.
      if (count < 3 || count > 0xFFFF) {
        return null;
      }
      // Both arrays are indexed by pool slot; only Utf8 and Class entries are kept, and every
      // other tag is skipped by its fixed payload size.
      String[] utf8 = new String[count];
      int[] classNameIndexes = new int[count];
      for (int i = 1; i < count; i++) {
        int tag = in.readUnsignedByte();
        switch (tag) {
          case 1 -> {
            int length = in.readUnsignedShort();
            byte[] value = new byte[length];
            in.readFully(value);
            // This uses plain UTF-8 rather than modified UTF-8; for the ASCII names that observe
            // accepts, the two decodings give the same text.
            utf8[i] = new String(value, StandardCharsets.UTF_8);
          }
          case 7 -> classNameIndexes[i] = in.readUnsignedShort();
          case 8, 16, 19, 20 -> in.skipNBytes(2);
          case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipNBytes(4);
          // Long and Double entries occupy two pool slots, so the index advances an extra step.
          case 5, 6 -> {
            in.skipNBytes(8);
            i++;
          }
          case 15 -> in.skipNBytes(3);
          // For an unknown tag the entry's size is unknown, so parsing cannot continue.
          default -> {
            return null;
          }
        }
      }
      in.readUnsignedShort(); // access flags
      int thisClass = in.readUnsignedShort();
      if (thisClass <= 0 || thisClass >= count) {
        return null;
      }
      // For example, if thisClass is 7 and slot 7's Class entry holds 8, the result is utf8[8]; a
      // slot that is not a Class entry holds 0 and yields null.
      int utfIndex = classNameIndexes[thisClass];
      return utfIndex > 0 && utfIndex < count ? utf8[utfIndex] : null;
    } catch (IOException | RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Returns the SHA-256 as 64 lowercase hex characters.
   */
  private static String digest(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
