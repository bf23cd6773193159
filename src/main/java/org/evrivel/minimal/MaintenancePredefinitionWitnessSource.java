/*
 * Reads transformer-callback observations from bootstrap classes reached through a given class
 * loader, checks them, and records them through a Store. collect and parse turn receipt strings
 * into Receipt records, and retain writes one witness file per receipt plus an index. acquire also
 * takes before and after byte images and checks their SHA-256 against the receipt; retainImages
 * writes each pair once with a contract file that later runs must reproduce exactly. reopen reads
 * a committed pair back and checks the contract, key and hashes again before returning bytes.
 * collect, acquire and reopen report failures as status strings with empty or null results instead
 * of throwing.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Parsed, read-only ModLauncher transformer-boundary observations. */
public final class MaintenancePredefinitionWitnessSource {
  private MaintenancePredefinitionWitnessSource() {
  }

  /**
   * One checked callback observation: target is a slash-separated name, both hashes are 64
   * lowercase hex characters, and rewritten is true exactly when status is AO_REWRITE_WITNESSED.
   */
  public record Receipt(String target, String backend, String beforeNodeHash, String afterNodeHash, String status, boolean rewritten) {
  }

  public record Captured(Receipt receipt, byte[] before, byte[] after) {
    /**
     * Arrays are cloned on the way in and again in each accessor, so neither the caller's arrays
     * nor arrays handed out later can change the bytes whose hashes were checked.
     */
    public Captured {
      before = before.clone();
      after = after.clone();
    }

    @Override
    public byte[] before() {
      return before.clone();
    }

    @Override
    public byte[] after() {
      return after.clone();
    }
  }

  public record Acquisition(String status, List<Captured> captured) {
    /**
     * List.copyOf gives an unmodifiable list and throws NullPointerException on null elements, so
     * a null list or null capture fails here.
     */
    public Acquisition {
      captured = List.copyOf(captured);
    }
  }

  public record Retrieval(String status, List<Receipt> receipts) {
    public Retrieval {
      receipts = List.copyOf(receipts);
    }
  }

  public static Receipt parse(String record) {
    // Input must be non-null, at most 4096 characters, and start with the exact header line
    // including its newline.
    if (record == null || record.length() > 4096 || !record.startsWith("AO_PREDEFINITION_CALLBACK_V1\n")) {
      throw new IllegalArgumentException("Not an AO callback receipt");
    }
    Map<String, String> fields = new HashMap<>();
    // Lines without '=' or starting with '=' are skipped, including the header, and unknown keys
    // are kept but never checked. The value is everything after the first '=', so "a=b=c" gives
    // key a and value "b=c". A repeated key is rejected even when both values are equal.
    for (String line : record.split("\\n")) {
      int separator = line.indexOf('=');
      if (separator > 0 && fields.putIfAbsent(line.substring(0, separator), line.substring(separator + 1)) != null) {
        throw new IllegalArgumentException("Duplicate witness field");
      }
    }
    String target = fields.get("target");
    String backend = fields.get("backend");
    String before = fields.get("before_node_sha256");
    String after = fields.get("after_node_sha256");
    String status = fields.get("status");
    String changed = fields.get("rewrite_reported");
    // Beyond per-field formats, the three change signals must agree. For example,
    // rewrite_reported=true needs status AO_REWRITE_WITNESSED and two different hashes, and false
    // needs NO_AO_REWRITE and equal hashes. The target pattern accepts "a/b/C" but rejects "a.b.C"
    // and "a//b". A missing rewrite_reported fails the true/false check.
    if (target == null || !target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
        || backend == null || !(backend.equals("SERVICE_TRANSFORMER") || backend.equals("LAUNCH_PLUGIN"))
        || before == null || !before.matches("[0-9a-f]{64}")
        || after == null || !after.matches("[0-9a-f]{64}")
        || !("true".equals(changed) || "false".equals(changed))
        || status == null || !(status.equals("AO_REWRITE_WITNESSED") || status.equals("NO_AO_REWRITE"))
        || !"SERIALIZED_CLASSNODE_INSIDE_MODLAUNCHER_CALLBACK".equals(fields.get("source"))
        || !"NONE_OBSERVATION_ONLY".equals(fields.get("authority"))
        || ("true".equals(changed) != status.equals("AO_REWRITE_WITNESSED"))
        || (before.equals(after)) == "true".equals(changed)) {
      throw new IllegalArgumentException("Unverifiable or inconsistent callback receipt");
    }
    return new Receipt(target, backend, before, after, status, "true".equals(changed));
  }

  /**
   * Loads the witness class without initializing it and calls its static readOnlyReceipts
   * reflectively, so this code needs no compile-time link to it.
   */
  public static Retrieval collect(ClassLoader bootClassLoader) {
    if (bootClassLoader == null) {
      return new Retrieval("BOOT_CLASSLOADER_BRIDGE_UNAVAILABLE", List.of());
    }
    try {
      Class<?> witness = Class.forName("org.evrivel.bootstrap.AOEarlyNodeWitness", false, bootClassLoader);
      Object raw = witness.getMethod("readOnlyReceipts").invoke(null);
      // A null return also fails this instanceof test and is reported as an unknown format.
      if (!(raw instanceof String[] records)) return new Retrieval("BOOT_RECEIPT_FORMAT_UNKNOWN", List.of());
      List<Receipt> parsed = new ArrayList<>();
      // More than 64 records rejects the whole batch rather than truncating it.
      if (records.length > 64) return new Retrieval("BOOT_RECEIPT_COUNT_INVALID", List.of());
      for (String record : records) {
        // One bad record, including a null element (which parse rejects), discards every receipt
        // already parsed, so callers get all receipts or none.
        try { parsed.add(parse(record)); }
        catch (IllegalArgumentException ignored) { return new Retrieval("BOOT_RECEIPT_INVALID_RESEARCH_PENDING", List.of()); }
      }
      return new Retrieval(parsed.isEmpty() ? "NO_TRANSFORM_CALLBACK_EVIDENCE" : "CALLBACK_RECEIPTS_OBSERVED_NO_INSTALL", parsed);
    } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
      return new Retrieval("BOOT_CLASSLOADER_BRIDGE_UNAVAILABLE", List.of());
    }
  }

  /**
   * Expects an Object[][] where each entry is {receipt string, before bytes, after bytes}, at most
   * 64 entries and 8,388,608 bytes per image; any failure returns an empty list, never a partial
   * one.
   */
  public static Acquisition acquire(ClassLoader bootClassLoader) {
    if (bootClassLoader == null) return new Acquisition("BOOT_CLASSLOADER_BRIDGE_UNAVAILABLE", List.of());
    try {
      Class<?> witness = Class.forName("org.evrivel.bootstrap.AOEarlyNodeWitness", false, bootClassLoader);
      Object raw = witness.getMethod("capturedClassNodes").invoke(null);
      if (!(raw instanceof Object[][] records)) return new Acquisition("CALLBACK_IMAGE_BRIDGE_UNAVAILABLE", List.of());
      List<Captured> result = new ArrayList<>();
      if (records.length > 64) return new Acquisition("CALLBACK_IMAGE_COUNT_UNSAFE", List.of());
      for (Object[] item : records) {
        if (item == null || item.length != 3 || !(item[0] instanceof String receipt)
            || !(item[1] instanceof byte[] before) || !(item[2] instanceof byte[] after)
            || before.length > 8 * 1024 * 1024 || after.length > 8 * 1024 * 1024) {
          return new Acquisition("CALLBACK_IMAGE_INCOMPLETE", List.of());
        }
        // parse throws IllegalArgumentException on a bad receipt; the outer catch turns that into
        // CALLBACK_IMAGE_BRIDGE_UNAVAILABLE rather than CALLBACK_IMAGE_INCOMPLETE.
        Receipt parsed = parse(receipt);
        // digest yields lowercase hex, the same form parse requires, so a plain string comparison
        // is enough.
        if (!parsed.beforeNodeHash().equals(digest(before)) || !parsed.afterNodeHash().equals(digest(after))) {
          return new Acquisition("CALLBACK_IMAGE_HASH_MISMATCH", List.of());
        }
        result.add(new Captured(parsed, before, after));
      }
      return new Acquisition(result.isEmpty() ? "NO_CALLBACK_IMAGE_YET" : "CALLBACK_IMAGES_READY_FOR_RESEARCH", result);
    } catch (ReflectiveOperationException | LinkageError | SecurityException | IllegalArgumentException ignored) {
      return new Acquisition("CALLBACK_IMAGE_BRIDGE_UNAVAILABLE", List.of());
    }
  }

  /**
   * The report is used only when it is a String that starts with the prefix, including its
   * trailing space, and is shorter than 2048 characters; otherwise the default status is recorded.
   */
  public static void retainScout(Store store, Scope scope, ClassLoader bootClassLoader, Consumer<String> log) throws IOException {
    String status = "BOOT_SCOUT_BRIDGE_UNAVAILABLE";
    try {
      Class<?> scout = Class.forName("org.evrivel.bootstrap.AOCapabilityScout", false, bootClassLoader);
      Object raw = scout.getMethod("report").invoke(null);
      if (raw instanceof String report && report.startsWith("AO_PASSIVE_CAPABILITY_SCOUT_V1 ") && report.length() < 2048) {
        status = report;
      }
    } catch (ReflectiveOperationException | LinkageError | SecurityException ignored) {
      // Scout not reachable; the default status is recorded.
    }
    // The file name derives from scope and status, so the same report in the same scope maps to
    // one file that is written only once, while a different report gets a new file.
    String key = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + status);
    Path target = Path.of("readable", "maintenance", "boot-capability-scout", key + ".txt");
    if (!store.exists(target)) {
      store.text(target, "AO_BOOT_SCOUT_OBSERVATION_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
          + "\nstatus=" + status + "\nnext=VERIFY_BOOT_CAPTURES_EXPAND_GENERATORS_NO_AUTOMATIC_GRANT\n");
    }
    log.accept("AO_MINIMAL phase=CAPABILITY_SCOUT_RECORDED " + status);
  }

  /**
   * Acquisition is a public record, so its captures need not have come from acquire; hashes are
   * checked again here before anything is written.
   */
  public static void retainImages(Store store, Scope scope, Acquisition acquisition, Consumer<String> log) throws IOException {
    if (store == null || scope == null || acquisition == null || log == null) throw new IllegalArgumentException("Missing capture context");
    StringBuilder index = new StringBuilder("AO_PREDEFINITION_IMAGES_V1\npack=").append(scope.pack())
        .append("\nworld=").append(scope.world()).append("\nstatus=").append(acquisition.status())
        .append("\nnext=DISCOVER_CONTRACT_SYNTHESIZE_TEST_AUTHORIZE_INSTALL_OR_EXPLAIN_BLOCKER\n");
    for (Captured item : acquisition.captured()) {
      Receipt receipt = item.receipt();
      // Same key formula as retain and reopen: pack|world|target|backend|before|after. reopen
      // recomputes it to check that a capture file name matches its contents.
      String key = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + receipt.target() + "|"
          + receipt.backend() + "|" + receipt.beforeNodeHash() + "|" + receipt.afterNodeHash());
      Path captureBase = Path.of("generated", "maintenance", "predefinition-images", key);
      if (!receipt.beforeNodeHash().equals(digest(item.before()))
          || !receipt.afterNodeHash().equals(digest(item.after()))) {
        throw new IOException("Callback image does not match its receipt");
      }
      // Appending to the Path's string form gives sibling files such as <key>.contract,
      // <key>.before.class and <key>.after.class.
      Path contract = Path.of(captureBase + ".contract");
      // An existing contract marks a committed capture. Its survey value is reused, so every other
      // line must match exactly. For example, stored survey=METHODS_OBSERVED_12 is copied into the
      // expected text, and both class files must still hash to the receipt. Any difference throws
      // and nothing is replaced.
      if (store.exists(contract)) {
        String previous = store.read(contract);
        String previousSurvey = field(previous, "survey");
        String expected = "AO_PREDEFINITION_IMAGE_PAIR_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
            + "\ntarget=" + receipt.target() + "\nbackend=" + receipt.backend()
            + "\nbefore_sha256=" + receipt.beforeNodeHash() + "\nafter_sha256=" + receipt.afterNodeHash()
            + "\nsurvey=" + previousSurvey
            + "\nauthority=NONE_FRESH_SCOPE_REQUIRED\nstatus=ACQUIRED_FOR_ENGINEERING_NOT_INSTALLED"
            + "\nnext=BUILD_AND_VERIFY_REVERSIBLE_ADAPTER_FOR_THIS_TARGET\n";
        if (previousSurvey == null || !previousSurvey.matches("METHODS_OBSERVED_[0-9]+|RESEARCH_UNAVAILABLE|NEEDS_BYTECODE_SURVEY_CAPABILITY")
            || !expected.equals(previous)
            || !store.exists(Path.of(captureBase + ".before.class")) || !store.exists(Path.of(captureBase + ".after.class"))
            || !receipt.beforeNodeHash().equals(digest(store.readBytes(Path.of(captureBase + ".before.class"))))
            || !receipt.afterNodeHash().equals(digest(store.readBytes(Path.of(captureBase + ".after.class"))))) {
          throw new IOException("Committed callback capture changed; no replacement");
        }
        index.append("capture=").append(key).append("\n");
        continue;
      }
      // Images are written before the contract, so if the run stops between writes no contract
      // exists and the next run rewrites the images instead of rejecting them.
      store.write(Path.of(captureBase + ".before.class"), item.before());
      store.write(Path.of(captureBase + ".after.class"), item.after());
      String survey = "RESEARCH_UNAVAILABLE";
      try {
        // survey records how many methods inspect found in the before image. An
        // IllegalArgumentException or LinkageError from inspect records
        // NEEDS_BYTECODE_SURVEY_CAPABILITY instead, and other exceptions propagate.
        MaintenanceBytecodeSurvey.Observation observation = MaintenanceBytecodeSurvey.inspect(item.before());
        survey = "METHODS_OBSERVED_" + observation.methods().size();
      } catch (IllegalArgumentException | LinkageError ignored) {
        survey = "NEEDS_BYTECODE_SURVEY_CAPABILITY";
      }
      // This text must stay identical to the expected string built above, or every later run over
      // the same capture will throw.
      store.text(contract, "AO_PREDEFINITION_IMAGE_PAIR_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
          + "\ntarget=" + receipt.target() + "\nbackend=" + receipt.backend()
          + "\nbefore_sha256=" + receipt.beforeNodeHash() + "\nafter_sha256=" + receipt.afterNodeHash()
          + "\nsurvey=" + survey
          + "\nauthority=NONE_FRESH_SCOPE_REQUIRED\nstatus=ACQUIRED_FOR_ENGINEERING_NOT_INSTALLED"
          + "\nnext=BUILD_AND_VERIFY_REVERSIBLE_ADAPTER_FOR_THIS_TARGET\n");
      index.append("capture=").append(key).append("\n");
    }
    // The index is rebuilt on each call and lists every key in this acquisition, whether newly
    // written or already committed.
    store.text(Path.of("readable", "maintenance", "predefinition-images.txt"), index.toString());
    log.accept("AO_MINIMAL phase=PREDEFINITION_IMAGES_IMPORTED status=" + acquisition.status()
        + " count=" + acquisition.captured().size());
  }

  public record Reopened(String status, String target, byte[] observedBefore, byte[] after) {
    /**
     * Failure results carry null target and null arrays, so null is allowed and passed through
     * unchanged.
     */
    public Reopened {
      observedBefore = observedBefore == null ? null : observedBefore.clone();
      after = after == null ? null : after.clone();
    }
    @Override public byte[] observedBefore() { return observedBefore == null ? null : observedBefore.clone(); }
    @Override public byte[] after() { return after == null ? null : after.clone(); }
  }

  /**
   * Checks run in order: request format, header and scope, contract fields and key, then image
   * hashes; the first failure decides the status and no bytes are returned.
   */
  public static Reopened reopen(Store store, Scope scope, String captureId) {
    // Requiring 64 lowercase hex characters also keeps captureId from adding path separators or
    // relative segments to the file path.
    if (store == null || scope == null || captureId == null || !captureId.matches("[0-9a-f]{64}")) {
      return new Reopened("INVALID_CAPTURE_REQUEST", null, null, null);
    }
    try {
      Path base = Path.of("generated", "maintenance", "predefinition-images", captureId);
      String contract = store.read(Path.of(base + ".contract"));
      // Scope matches only as whole lines, because both values are wrapped in newlines; "pack=ab"
      // does not match a stored "pack=abc".
      if (!contract.startsWith("AO_PREDEFINITION_IMAGE_PAIR_V1\n") || !contract.contains("\npack=" + scope.pack() + "\n")
          || !contract.contains("\nworld=" + scope.world() + "\n")) {
        return new Reopened("SCOPE_CHANGED_REOBSERVE", null, null, null);
      }
      String target = field(contract, "target");
      String backend = field(contract, "backend");
      String beforeHash = field(contract, "before_sha256");
      String afterHash = field(contract, "after_sha256");
      // backend is checked only against the broad [A-Z_]{2,40} pattern, but it is also part of the
      // recomputed key below, so any edit changes the digest and fails the captureId comparison.
      if (target == null || !target.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
          || backend == null || !backend.matches("[A-Z_]{2,40}")
          || beforeHash == null || !beforeHash.matches("[0-9a-f]{64}")
          || afterHash == null || !afterHash.matches("[0-9a-f]{64}")
          || !captureId.equals(Digests.sha256(scope.pack() + "|" + scope.world() + "|" + target + "|"
              + backend + "|" + beforeHash + "|" + afterHash))) {
        return new Reopened("CONTRACT_TAMPERED_NO_EXECUTION", null, null, null);
      }
      byte[] before = store.readBytes(Path.of(base + ".before.class"));
      byte[] after = store.readBytes(Path.of(base + ".after.class"));
      if (!beforeHash.equals(digest(before)) || !afterHash.equals(digest(after))) {
        return new Reopened("CLASS_IMAGE_TAMPERED_NO_EXECUTION", null, null, null);
      }
      return new Reopened("CAPTURED_CODE_READY_FOR_ENGINEERING_NOT_INSTALL_AUTHORITY", target, before, after);
    } catch (IOException | RuntimeException ignored) {
      return new Reopened("CAPTURE_INCOMPLETE_RESEARCH_PENDING", null, null, null);
    }
  }

  private static String field(String contract, String key) {
    // The first line beginning with key plus '=' wins, and the '=' keeps "survey" from matching a
    // "surveyX=" line; a missing key gives null.
    for (String line : contract.split("\n")) if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
    return null;
  }

  private static String digest(byte[] bytes) {
    // Returns 64 lowercase hex characters; every Java platform must provide SHA-256, so the
    // checked exception is only rewrapped.
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
  }

  /**
   * Writes one witness file per receipt, then an index of the keys in order; duplicate receipts
   * give the same key and so repeated index lines.
   */
  public static void retain(Store store, Scope scope, Retrieval retrieval, Consumer<String> log) throws IOException {
    if (store == null || scope == null || retrieval == null) throw new IllegalArgumentException("Missing evidence context");
    StringBuilder index = new StringBuilder("AO_PREDEFINITION_RESEARCH_INDEX_V1\n")
        .append("pack=").append(scope.pack()).append("\nworld=").append(scope.world())
        .append("\nstatus=").append(retrieval.status()).append("\nauthority=NONE_READ_ONLY_NO_INSTALL\n");
    for (Receipt receipt : retrieval.receipts()) {
      // This key matches the one retainImages gives the same receipt in the same scope, although
      // the two files sit in different directories.
      String key = Digests.sha256(scope.pack() + "|" + scope.world() + "|" + receipt.target() + "|"
          + receipt.backend() + "|" + receipt.beforeNodeHash() + "|" + receipt.afterNodeHash());
      Path target = Path.of("generated", "maintenance", "predefinition-evidence", key + ".witness");
      store.text(target, "AO_BOOT_NODE_OBSERVATION_V1\npack=" + scope.pack() + "\nworld=" + scope.world()
          + "\ntarget=" + receipt.target() + "\nbackend=" + receipt.backend()
          + "\nbefore_node_sha256=" + receipt.beforeNodeHash() + "\nafter_node_sha256=" + receipt.afterNodeHash()
          + "\nstatus=" + receipt.status()
          + "\nauthority=NONE_READ_ONLY_NO_INSTALL"
          + "\nimage_identity=SERIALIZED_CLASSNODE_NOT_RAW_INPUT_BYTES"
          + "\nfuture=acquire_exact_loader_bytes_and_verify_phase_scope_and_rollback\n");
      index.append("receipt=").append(key).append("\n");
    }
    store.text(Path.of("readable", "maintenance", "predefinition-bridge.txt"), index.toString());
    log.accept("AO_MINIMAL phase=PREDEFINITION_EVIDENCE_IMPORTED status=" + retrieval.status()
        + " count=" + retrieval.receipts().size() + " authority=NONE");
  }
}
