/*
 * Moves learning cases that exist as byte-identical pairs (a .case file and a .txt twin) and match
 * the configured pack and world into ZIP archives named by their digest. The work is done in steps
 * bounded by time and size. compact reads the case directory through a directory stream that stays
 * open across calls and stages matching pairs in memory. It then hands them to finish, which
 * writes the archive, reads it back, checks it with unpackVerified, and only then asks the store
 * to delete both live copies. The batch size adapts to how long each archive took, and a finished
 * scan is repeated only when either directory's modification time changes; restore writes an
 * archive's cases back into both directories.
 */
package org.evrivel.minimal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Archives hash-verified legacy learning pairs into bounded, restorable
 * ZIPs and removes the live duplicate only after every member is verified in
 * the archive. The status exposes the adaptive batch size and running totals;
 * no arbitrary total file-count limit prevents backlog catch-up.
 */
public final class MaintenanceLegacyLearningCompactor implements AutoCloseable {

    /**
     * Paths are relative to store.root(): each case is a .case file under CASES with an identical
     * .txt twin under READABLE, and archives go under ARCHIVE.
     */
    private static final Path CASES =
            Path.of("generated", "maintenance", "knowledge");
    private static final Path READABLE =
            Path.of("readable", "maintenance", "learning");
    private static final Path ARCHIVE = Path.of("deleted", "legacy_learning_archive");

    private final Store store;
    private final Scope scope;
    /**
     * Cases checked by compact but not yet archived; they persist across calls, and stagedBytes
     * holds their summed lengths until an archive is verified.
     */
    private final List<Entry> staged = new ArrayList<>();
    private long stagedBytes;
    /**
     * Staging threshold that triggers an archive before the scan ends; finish doubles or halves it
     * from the time spent.
     */
    private long preferredBatchBytes = 32_768L;
    private long totalInspected;
    private long archivedTotal;
    private long skippedTotal;
    private long elapsedTotal;
    /**
     * Set when the listing has been read to the end, the case directory is missing, or close ran;
     * while set and nothing is staged, compact does nothing unless needsRescan reports a change.
     */
    private boolean exhausted;
    /**
     * Taken when the stream is opened and copied to finishedVersion when it runs out, so a change
     * made during the scan still counts as a change afterwards.
     */
    private DirectoryVersion scannedVersion;
    private DirectoryVersion finishedVersion;
    /**
     * Kept open across compact calls so each call resumes where the last one stopped.
     */
    private DirectoryStream<Path> stream;
    private Iterator<Path> iterator;

    /**
     * A component is null when that directory is missing, so a directory appearing or vanishing
     * also differs under Objects.equals.
     */
    private record DirectoryVersion(FileTime cases, FileTime readable) {}

    private DirectoryVersion directoryVersion() throws IOException {
        return new DirectoryVersion(directoryTime(CASES), directoryTime(READABLE));
    }

    private FileTime directoryTime(Path relative) throws IOException {
        Path path = store.root().resolve(relative);
        return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                ? Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS) : null;
    }

    /**
     * True only after a finished pass with nothing staged whose recorded directory times differ
     * from the current ones.
     */
    public synchronized boolean needsRescan() throws IOException {
        return exhausted && staged.isEmpty()
                && !Objects.equals(finishedVersion, directoryVersion());
    }

    public record Result(int inspected, int archived, int skipped, long spentNanos,
            Path archive, boolean exhausted) {}

    private record Entry(String id, byte[] bytes, String sha) {}

    public MaintenanceLegacyLearningCompactor(Store store, Scope scope) {
        this.store = store;
        this.scope = scope;
    }

    /**
     * Each call inspects at least one file even if the budget is already spent, then stops at the
     * budget, at the end of the listing, or once staged bytes reach the smaller of the preferred
     * batch and the heap budget.
     */
    public synchronized Result compact(long cpuIoBudgetNanos) throws IOException {
        if (cpuIoBudgetNanos <= 0) {
            throw new IllegalArgumentException("Nonpositive maintenance IO budget");
        }
        if (exhausted && staged.isEmpty()) {
            // Re-scan only when either learning directory changed since the
            // last completed pass.
            if (!needsRescan()) {
                return new Result(0, 0, 0, 0L, null, true);
            }
            // Clearing the flag lets the block below open a fresh stream, since the previous pass
            // closed and nulled it.
            exhausted = false;
        }
        long start = System.nanoTime();
        int inspected = 0;
        int skipped = 0;
        Path directory = store.root().resolve(CASES);
        // A missing case directory ends the pass; finish still archives anything staged earlier
        // because exhausted is now set.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            exhausted = true;
            finishedVersion = directoryVersion();
            return finish(start, inspected, skipped);
        }
        // Skipped when exhausted with cases still staged, so such a call only lets finish archive
        // them.
        if (!exhausted && stream == null) {
            scannedVersion = directoryVersion();
            stream = Files.newDirectoryStream(directory, "*.case");
            iterator = stream.iterator();
        }
        // maxMemory/1024 clamped to 256 KiB..8 MiB: a 4 GiB heap gives 4 MiB, a 16 GiB heap is
        // capped at 8 MiB, and a 128 MiB heap is raised to 256 KiB.
        long heapBudget = Math.max(256L * 1024L,
                Math.min(8L << 20, Runtime.getRuntime().maxMemory() / 1024));
        // The byte limit is checked before staging, so the last case added can push stagedBytes
        // past it by up to that case's size.
        while (!exhausted
                && iterator.hasNext()
                && (inspected <= 0 || System.nanoTime() - start < cpuIoBudgetNanos)
                && stagedBytes < Math.min(preferredBatchBytes, heapBudget)) {
            Path file = iterator.next();
            inspected++;
            String filename = file.getFileName().toString();
            if (!filename.matches(
                    "[0-9]{6,}-[0-9a-f]{16}-[A-Za-z0-9-]{36}\\.case")) {
                skipped++;
                continue;
            }
            String id = filename.substring(0, filename.length() - ".case".length());
            Path canonical = CASES.resolve(filename);
            Path twin = READABLE.resolve(id + ".txt");
            if (!store.exists(canonical) || !store.exists(twin)) {
                skipped++;
                continue;
            }
            long length = Files.size(file);
            // Checked before any bytes are read, so no case larger than 8 MiB or the heap budget
            // is loaded.
            if (length <= 0
                    || length > Math.min(8L << 20, heapBudget)) {
                // Empty or oversized cases are left in place.
                skipped++;
                continue;
            }
            byte[] raw = store.readBytes(canonical);
            byte[] copy = store.readBytes(twin);
            // A pair whose twin differs keeps both live files.
            if (!Arrays.equals(raw, copy)) {
                skipped++;
                continue;
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            if (!body.startsWith("AO_MAINTENANCE_LEARNING_V1\n")
                    || !body.contains("\npack=" + scope.pack() + "\n")
                    || !body.contains("\nworld=" + scope.world() + "\n")
                    || !body.contains("\ncase_fingerprint=")) {
                skipped++;
                continue;
            }
            // This digest goes into the manifest and is later passed to deleteIfDigest for both
            // live files.
            staged.add(new Entry(id, raw, MaintenanceLearningLedger.digest(raw)));
            stagedBytes += raw.length;
        }
        // Records the version taken before listing, not the current one, so edits made while
        // scanning trigger another pass.
        if (!exhausted && !iterator.hasNext()) {
            exhausted = true;
            finishedVersion = scannedVersion;
            stream.close();
            stream = null;
            iterator = null;
        }
        totalInspected += inspected;
        return finish(start, inspected, skipped);
    }

    /**
     * Shared by compact and close. Any IOException thrown here leaves staged and stagedBytes
     * untouched, so the same cases are retried on a later call.
     */
    private Result finish(long start, int inspected, int skipped) throws IOException {
        Path archive = null;
        int archived = 0;
        if (!staged.isEmpty()
                && (exhausted || stagedBytes >= preferredBatchBytes)) {
            List<Entry> entries = List.copyOf(staged);
            StringBuilder manifest = new StringBuilder("AO_LEGACY_LEARNING_ARCHIVE_V1\n");
            manifest.append("pack=").append(scope.pack()).append('\n');
            manifest.append("world=").append(scope.world()).append('\n');
            for (Entry entry : entries) {
                manifest.append(entry.id()).append('|').append(entry.sha()).append('\n');
            }
            byte[] packed = pack(manifest.toString(), entries);
            // The name is the digest of the ZIP bytes, which restore recomputes; an archive
            // already stored under that name is not rewritten.
            archive = ARCHIVE.resolve("archive-"
                    + MaintenanceLearningLedger.digest(packed) + ".zip");
            if (!store.exists(archive)) store.write(archive, packed);
            // Reads back what the store holds rather than reusing packed; with the count and byte
            // checks below, every staged case must be in it before anything is deleted.
            Map<String, byte[]> verified = unpackVerified(store.readBytes(archive), scope);
            if (verified.size() != entries.size()) throw new IOException("Incomplete learning archive");
            for (Entry entry : entries) {
                if (!Arrays.equals(verified.get(entry.id()), entry.bytes())) {
                    throw new IOException("Archived learning bytes differ from original");
                }
            }
            // Both files get the digest recorded at staging, since they held the same bytes.
            for (Entry entry : entries) {
                store.deleteIfDigest(CASES.resolve(entry.id() + ".case"), entry.sha());
                store.deleteIfDigest(READABLE.resolve(entry.id() + ".txt"), entry.sha());
            }
            archived = entries.size();
            staged.clear();
            stagedBytes = 0L;
        }
        long spent = Math.max(1L, System.nanoTime() - start);
        archivedTotal += archived;
        skippedTotal += skipped;
        elapsedTotal += spent;
        long memoryBudget = Math.max(256L * 1024L,
                Math.min(8L << 20, Runtime.getRuntime().maxMemory() / 1024));
        // Over 20 ms doubles the batch, up to the memory budget; under 2 ms halves it, not below
        // 16 KiB. From 32768 bytes a slow archive gives 65536 and a fast one 16384; calls that
        // archive nothing leave it unchanged.
        if (archived > 0 && spent > 20_000_000L) {
            preferredBatchBytes = Math.min(memoryBudget,
                    Math.max(preferredBatchBytes + 1L, preferredBatchBytes * 2L));
        } else if (archived > 0 && spent < 2_000_000L) {
            preferredBatchBytes = Math.max(16L * 1024L, preferredBatchBytes / 2L);
        }
        return new Result(inspected, archived, skipped, spent, archive,
                exhausted && staged.isEmpty());
    }

    public synchronized String status() {
        return "AO_LEGACY_LEARNING_COMPACTOR_V1\npack=" + scope.pack()
                + "\nworld=" + scope.world()
                + "\narchived_total=" + archivedTotal
                + "\nskipped_total=" + skippedTotal
                + "\nwork_total_ns=" + elapsedTotal
                + "\nstaged_cases=" + staged.size()
                + "\nstaged_bytes=" + stagedBytes
                + "\npreferred_batch_bytes=" + preferredBatchBytes
                + "\ninspected_total=" + totalInspected
                + "\nexhausted=" + exhausted + "\n"
                + "archive_is_restorable=true\ndelete_only_after_verified_archive=true\nno_arbitrary_retention_limit=true\n";
    }

    @Override
    public synchronized void close() throws IOException {
        // Setting exhausted first makes finish archive whatever is staged regardless of batch
        // size.
        exhausted = true;
        if (stream != null) {
            stream.close();
            stream = null;
            iterator = null;
        }
        if (!staged.isEmpty()) {
            finish(System.nanoTime(), 0, 0);
        }
    }

    private static byte[] pack(String manifest, List<Entry> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.txt"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Entry e : entries) {
                zip.putNextEntry(new ZipEntry("cases/" + e.id() + ".case"));
                zip.write(e.bytes());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Also used by restore. Accepts only manifest.txt and cases/<id>.case entries. It rejects
     * directories, duplicates and unknown names. It then requires the manifest's header, pack and
     * world to match expectedScope, and every id|sha line to name a present case with that digest.
     */
    public static Map<String, byte[]> unpackVerified(byte[] packed, Scope expectedScope)
            throws IOException {
        Map<String, byte[]> cases = new LinkedHashMap<>();
        String manifest = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(packed))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) throw new IOException("Invalid learning archive directory");
                String name = entry.getName();
                byte[] data = zip.readAllBytes();
                if (name.equals("manifest.txt")) {
                    if (manifest != null) throw new IOException("Duplicate manifest");
                    manifest = new String(data, StandardCharsets.UTF_8);
                } else if (name.matches("cases/[0-9]{6,}-[0-9a-f]{16}-[A-Za-z0-9-]{36}\\.case")) {
                    String id = name.substring("cases/".length(), name.length() - ".case".length());
                    if (cases.putIfAbsent(id, data) != null) {
                        throw new IOException("Duplicate archived case");
                    }
                } else {
                    throw new IOException("Unknown archive entry");
                }
            }
        }
        if (manifest == null
                || !manifest.startsWith("AO_LEGACY_LEARNING_ARCHIVE_V1\n")
                || !manifest.contains("\npack=" + expectedScope.pack() + "\n")
                || !manifest.contains("\nworld=" + expectedScope.world() + "\n")) {
            throw new IOException("Archive scope or format mismatch");
        }
        int listed = 0;
        // Header, pack and world lines have no '|' and are skipped.
        for (String line : manifest.split("\\n")) {
            if (!line.contains("|")) continue;
            String[] parts = line.split("\\|", -1);
            if (parts.length != 2
                    || !parts[0].matches(
                            "[0-9]{6,}-[0-9a-f]{16}-[A-Za-z0-9-]{36}")
                    || !parts[1].matches("[0-9a-f]{64}")) {
                throw new IOException("Malformed archive manifest");
            }
            byte[] raw = cases.get(parts[0]);
            if (raw == null || !MaintenanceLearningLedger.digest(raw).equals(parts[1])) {
                throw new IOException("Archived learning case corrupted");
            }
            listed++;
        }
        // Rejects an archive holding a case the manifest does not list.
        if (listed != cases.size()) throw new IOException("Unindexed archived learning case");
        return cases;
    }

    /**
     * The path must equal the name derived from the bytes' digest, so a renamed or altered archive
     * is refused before unpacking.
     */
    public static void restore(Store destination, Path archive, Scope scope) throws IOException {
        byte[] packed = destination.readBytes(archive);
        if (!archive.equals(ARCHIVE.resolve("archive-"
                + MaintenanceLearningLedger.digest(packed) + ".zip"))) {
            throw new IOException("Archived learning outer checksum mismatch");
        }
        Map<String, byte[]> entries = unpackVerified(packed, scope);
        // The first pass aborts the whole restore if any target exists on disk with different
        // bytes, or exists on disk but not as the store sees it, so nothing is written on
        // conflict. The second pass writes only missing files, so repeating a restore of the same
        // data changes nothing.
        synchronized (destination) {
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                for (Path path : List.of(CASES.resolve(item.getKey() + ".case"),
                        READABLE.resolve(item.getKey() + ".txt"))) {
                    Path full = destination.root().resolve(path);
                    if (Files.exists(full, LinkOption.NOFOLLOW_LINKS)
                            && (!destination.exists(path)
                            || !Arrays.equals(destination.readBytes(path), item.getValue()))) {
                        throw new IOException("Restoration conflicts with existing evidence");
                    }
                }
            }
            for (Map.Entry<String, byte[]> item : entries.entrySet()) {
                Path canonical = CASES.resolve(item.getKey() + ".case");
                Path twin = READABLE.resolve(item.getKey() + ".txt");
                if (!destination.exists(canonical)) destination.write(canonical, item.getValue());
                if (!destination.exists(twin)) destination.write(twin, item.getValue());
            }
        }
    }
}
