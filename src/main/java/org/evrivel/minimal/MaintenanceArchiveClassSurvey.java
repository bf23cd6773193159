/*
 * Walks the jar files in the game's mods directory in file-name order, parses class entries with
 * ASM, and collects class names whose concrete methods use arithmetic instructions, stopping once
 * a wall-clock budget is spent. A text cursor (pack, jar name, entry index) kept through Store
 * lets the next call resume where the previous one stopped, wrapping round to jars sorted before
 * the cursor. investigate drives the scan and calls persistCursor and saveIndex. saveIndex merges
 * new names with the previous index and the pending catalog, orders them, and splits them between
 * a size-capped index and an overflow catalog, each closed by an integrity line over its preceding
 * text.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Surveys mod archives within a work budget for classes with arithmetic instructions and records them as boot discovery targets. */
public final class MaintenanceArchiveClassSurvey {
    /**
     * Each line is target=<internal class name>, capped at 16 KiB including the trailing integrity
     * line; names that do not fit are kept in PENDING.
     */
    public static final Path INDEX = Path.of("generated", "maintenance", "discovery", "boot-targets.index");
    /**
     * Holds the resume position; it is rewritten at every budget stop and reset to an empty jar
     * and entry 0 after a full pass.
     */
    private static final Path CURSOR = Path.of("generated", "maintenance", "discovery", "scan-cursor.txt");
    /**
     * Catalog of every ordered target, not only the overflow, written once overflow happens and on
     * every later save while the file exists.
     */
    private static final Path PENDING = Path.of("generated", "maintenance", "discovery", "pending-observations.log");

    private final Store store;
    private final Scope scope;
    private final Path game;
    private final Consumer<String> logger;

    /**
     * promising and targetsForNextBoot both carry the number of new targets; nextJar and nextEntry
     * are empty and zero unless the scan stopped on the budget.
     */
    public record Result(
            long jarEntries,
            long parsedClasses,
            int promising,
            int targetsForNextBoot,
            String status,
            String nextJar,
            long nextEntry) {}

    /**
     * The game path is made absolute and normalized so the mods directory resolves the same way on
     * every call.
     */
    public MaintenanceArchiveClassSurvey(Store store, Scope scope, Path game, Consumer<String> logger) {
        this.store = Objects.requireNonNull(store);
        this.scope = Objects.requireNonNull(scope);
        this.game = Objects.requireNonNull(game).toAbsolutePath().normalize();
        this.logger = Objects.requireNonNull(logger);
    }

    /**
     * Returns early with zero counts when mods is missing, a symbolic link or holds no jars;
     * otherwise scans from the cursor until workBudgetNanos of elapsed time or the end of the
     * wrap.
     */
    public Result investigate(long workBudgetNanos) throws IOException {
        if (workBudgetNanos <= 0) {
            throw new IllegalArgumentException("Nonpositive survey budget");
        }
        Path mods = game.resolve("mods");
        // NOFOLLOW_LINKS together with the explicit symlink check refuse a mods directory reached
        // through a link; jars are filtered the same way below.
        if (!Files.isDirectory(mods, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(mods)) {
            return new Result(0, 0, 0, 0, "MOD_ARCHIVES_NOT_AVAILABLE", "", 0L);
        }
        final List<Path> jars;
        try (Stream<Path> files = Files.list(mods)) {
            // Sorting by file name gives the stable order that the string comparisons against
            // cursorJar rely on.
            jars = files.filter(p -> Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                    && !Files.isSymbolicLink(p)
                    && p.getFileName().toString().endsWith(".jar"))
                    .sorted(java.util.Comparator.comparing(p -> p.getFileName().toString())).toList();
        }
        if (jars.isEmpty()) {
            return new Result(0, 0, 0, 0, "NO_MOD_ARCHIVES", "", 0L);
        }

        String cursorJar = "";
        long cursorEntry = 0;
        // A cursor with a wrong header, another pack or an unparsable entry number leaves the scan
        // starting at the first jar, entry 0.
        if (store.exists(CURSOR)) {
            try {
                String raw = store.read(CURSOR);
                if (raw.startsWith("AO_ARCHIVE_CLASS_CURSOR_V1\n")
                        && raw.contains("\npack=" + scope.pack() + "\n")) {
                    for (String line : raw.split("\n")) {
                        if (line.startsWith("jar=")) cursorJar = line.substring(4);
                        if (line.startsWith("entry=")) cursorEntry = Long.parseLong(line.substring(6));
                    }
                }
            } catch (IOException | RuntimeException invalid) {
                cursorJar = "";
                cursorEntry = 0;
            }
        }

        long start = System.nanoTime();
        long visited = 0;
        long parsed = 0;
        List<String> targets = new ArrayList<>();
        java.util.ArrayList<String> exactRewriteCandidates = new java.util.ArrayList<>();
        java.util.ArrayList<String> executableRewriteCandidates = new java.util.ArrayList<>();
        java.util.HashSet<String> unique = new java.util.HashSet<>();
        String nextJar = "";
        long nextEntry = 0;
        boolean wrapped = false;
        // Round 0 covers the cursor jar and every jar after it, round 1 the jars sorted before it.
        // Example: jars a, b, c with cursor b at entry 40 scan b from entry 40, then c, then a,
        // and stop on reaching b. An empty cursor sorts before every name, so round 0 already
        // covers all jars.
        for (int round = 0; round < 2; round++) {
            for (Path jar : jars) {
                String name = jar.getFileName().toString();
                if (round == 0 && name.compareTo(cursorJar) < 0) continue;
                if (round == 1 && name.compareTo(cursorJar) >= 0) break;
                long entryOffset = round == 0 && name.equals(cursorJar) ? cursorEntry : 0;
                long entryIndex = 0;
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // The index counts every entry, skipped or not, so it matches the
                        // enumeration position stored in the cursor.
                        long currentIndex = entryIndex++;
                        if (currentIndex < entryOffset) continue;
                        visited++;
                        if (!entry.isDirectory() && entry.getName().endsWith(".class")
                                && entry.getSize() > 0 && entry.getSize() <= 8 * 1024 * 1024
                                && !entry.getName().startsWith("META-INF/")) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                // Reading one byte past the limit catches entries whose actual
                                // data exceeds the 8 MiB their declared size promised; those are
                                // not examined.
                                byte[] bytes = in.readNBytes(8 * 1024 * 1024 + 1);
                                if (bytes.length <= 8 * 1024 * 1024 && promising(bytes)) {
                                    // The owner must be a valid internal name outside org/evrivel,
                                    // and the unique set counts a class only once per call even
                                    // when several jars contain it.
                                    String owner = new ClassReader(bytes).getClassName();
                                    if (owner.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                                            && !owner.startsWith("org/evrivel/")
                                            && unique.add(owner)) {
                                        targets.add(owner);
                                        // A proposal with an image and an edit to a method whose
                                        // name does not begin with '<' (not a constructor or
                                        // static initializer) makes the class an exact candidate;
                                        // if any edit passes effectFree on a full tree parse, it
                                        // is an executable candidate too.
                                        var proposal = MaintenanceGeneralIdentityFoundry.propose(bytes);
                                        if (proposal.image() != null
                                                && proposal.edits().stream()
                                                .anyMatch(edit -> !edit.method().startsWith("<"))) {
                                            exactRewriteCandidates.add(owner);
                                            org.objectweb.asm.tree.ClassNode node =
                                                    new org.objectweb.asm.tree.ClassNode();
                                            new ClassReader(bytes).accept(node,
                                                    ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                                            if (proposal.edits().stream().anyMatch(edit ->
                                                    MaintenanceTypedIdentityActivation.effectFree(
                                                            node, edit.method(), edit.descriptor()))) {
                                                executableRewriteCandidates.add(owner);
                                            }
                                        }
                                    }
                                }
                                // parsed counts each class entry read without an exception,
                                // whether or not it proved promising.
                                parsed++;
                            } catch (IOException | RuntimeException ignore) {
                                // Skip malformed class entries.
                            }
                        }
                        // The check runs after every entry, and entryIndex has already moved past
                        // the current one, so stopping on index 12 stores entry=13 and the next
                        // call resumes there. The index is saved only when this call found
                        // targets.
                        if (visited > 0 && System.nanoTime() - start >= workBudgetNanos) {
                            nextJar = name;
                            nextEntry = entryIndex;
                            persistCursor(nextJar, nextEntry);
                            if (!targets.isEmpty()) saveIndex(targets, exactRewriteCandidates, executableRewriteCandidates);
                            Result result = new Result(visited, parsed, targets.size(), targets.size(),
                                    "PARTIAL_CURSOR_SAVED_NEXT_BOOT_PASSIVE", nextJar, nextEntry);
                            logger.accept("AO_MINIMAL phase=ARCHIVE_CAPABILITY_SURVEY " + result);
                            return result;
                        }
                    }
                } catch (IOException | RuntimeException ignore) {
                    // Skip an unreadable mod archive.
                }
            }
            wrapped = true;
            // With no cursor the single round has scanned every jar, so a second round would add
            // nothing.
            if (cursorJar.isEmpty()) break;
        }

        // Reaching this point means the wrap finished, so the cursor is cleared and the next call
        // starts again at the first jar.
        persistCursor("", 0);
        if (!targets.isEmpty()) saveIndex(targets, exactRewriteCandidates, executableRewriteCandidates);
        Result result = new Result(visited, parsed, targets.size(), targets.size(),
                wrapped ? "COMPLETE_SCAN_RESTART_NEXT_SESSION" : "EMPTY_SCAN", "", 0L);
        logger.accept("AO_MINIMAL phase=ARCHIVE_CAPABILITY_SURVEY " + result);
        return result;
    }

    /**
     * Orders names as priority (executable candidates, then exact ones), followed by every other
     * name from the previous index, the pending catalog and this call's targets, rotated so names
     * after the previous index's last entry come first.
     */
    private void saveIndex(List<String> targets, java.util.List<String> exactRewriteCandidates,
            java.util.List<String> executableRewriteCandidates) throws IOException {
        java.util.LinkedHashSet<String> priority = new java.util.LinkedHashSet<>();
        for (String target : executableRewriteCandidates)
            if (validTarget(target)) priority.add(target);
        for (String target : exactRewriteCandidates)
            if (validTarget(target)) priority.add(target);

        java.util.LinkedHashSet<String> combined = new java.util.LinkedHashSet<>(priority);
        String previouslyLast = null;
        if (store.exists(INDEX)) {
            String previous = store.read(INDEX);
            int marker = previous.lastIndexOf("integrity=");
            // The old index is used only when both its header and its integrity line match;
            // otherwise its names are dropped and previouslyLast stays null.
            if (previous.startsWith("AO_BOOT_DISCOVERY_TARGETS_V1\nmode=READ_ONLY_REQUEST_NEW_SERVICE_CALLBACK\n")
                    && marker >= 0 && previous.substring(marker).equals("integrity=" +
                    Digests.sha256(previous.substring(0, marker)) + "\n")) {
                for (String line : previous.substring(0, marker).split("\n")) {
                    if (line.startsWith("target=") && validTarget(line.substring(7))) {
                        String owner = line.substring(7);
                        combined.add(owner);
                        previouslyLast = owner;
                    }
                }
            }
        }
        if (store.exists(PENDING)) {
            String pending = store.read(PENDING);
            // A V2 catalog counts only for the same pack and with a matching integrity line; a
            // file that begins directly with target= lines is read without any check.
            if (pending.startsWith("AO_BOOT_DISCOVERY_OVERFLOW_V2\npack=" + scope.pack() + "\n")) {
                int marker = pending.lastIndexOf("integrity=");
                if (marker >= 0 && pending.substring(marker).equals("integrity=" +
                        Digests.sha256(pending.substring(0, marker)) + "\n")) {
                    for (String line : pending.substring(0, marker).split("\n")) {
                        if (line.startsWith("target=") && validTarget(line.substring(7)))
                            combined.add(line.substring(7));
                    }
                }
            } else if (pending.startsWith("target=")) {
                for (String line : pending.split("\n"))
                    if (line.startsWith("target=") && validTarget(line.substring(7)))
                        combined.add(line.substring(7));
            }
        }
        for (String owner : targets) if (validTarget(owner)) combined.add(owner);
        List<String> remaining = new ArrayList<>(combined);
        // remaining holds only non-priority names, because priority names are always placed first.
        remaining.removeAll(priority);
        // Example: remaining A, B, C, D with previouslyLast B gives C, D, A, B, so names beyond
        // the previous index's end move to the front. No rotation when previouslyLast is absent or
        // already last.
        int cursor = previouslyLast == null ? -1 : remaining.indexOf(previouslyLast);
        if (cursor >= 0 && cursor + 1 < remaining.size()) {
            java.util.ArrayList<String> rotated = new java.util.ArrayList<>(remaining.size());
            rotated.addAll(remaining.subList(cursor + 1, remaining.size()));
            rotated.addAll(remaining.subList(0, cursor + 1));
            remaining = rotated;
        }
        StringBuilder body = new StringBuilder(
                "AO_BOOT_DISCOVERY_TARGETS_V1\n" +
                        "mode=READ_ONLY_REQUEST_NEW_SERVICE_CALLBACK\n");
        StringBuilder deferred = new StringBuilder();
        java.util.LinkedHashSet<String> ordered = new java.util.LinkedHashSet<>(priority);
        ordered.addAll(remaining);
        for (String name : ordered) {
            String entry = "target=" + name + "\n";
            // The fit is tested entry by entry with room reserved for the integrity label, 64
            // characters and a newline, so a shorter later name can still fit after a longer one
            // was deferred.
            if (body.length() + entry.length() + "integrity=".length() + 64 + 1
                    <= 16 * 1024) {
                body.append(entry);
            } else {
                deferred.append(entry);
            }
        }
        if (!deferred.isEmpty() || store.exists(PENDING)) {
            StringBuilder catalog = new StringBuilder(
                    "AO_BOOT_DISCOVERY_OVERFLOW_V2\npack=" + scope.pack() + "\n");
            // The catalog lists every ordered name, so it can rebuild the full order even though
            // the index holds only a prefix.
            for (String name : ordered) catalog.append("target=").append(name).append('\n');
            String unsigned = catalog.toString();
            store.text(PENDING, unsigned + "integrity=" + Digests.sha256(unsigned) + "\n");
        }
        String unsigned = body.toString();
        // The index is written after the catalog, and its integrity line covers the header and
        // every target line before it.
        store.text(INDEX, unsigned + "integrity=" + Digests.sha256(unsigned) + "\n");
        if (!deferred.isEmpty()) {
            logger.accept("AO_MINIMAL phase=SERVICE_DISCOVERY_OVERFLOW_RETAINED unique=" +
                    deferred.toString().lines().count() + " bytes=" + deferred.length() +
                    " recoverable=true rotating=true");
        }
    }

    /**
     * Accepts slash-separated segments of ASCII letters, digits, underscore and dollar that do not
     * start with a digit, excluding names under org/evrivel; investigate applies the same test
     * inline.
     */
    private static boolean validTarget(String name) {
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*(/[A-Za-z_$][A-Za-z0-9_$]*)*")
                && !name.startsWith("org/evrivel/");
    }

    private void persistCursor(String jar, long entry) throws IOException {
        store.text(CURSOR, "AO_ARCHIVE_CLASS_CURSOR_V1\npack=" + scope.pack() +
                "\njar=" + jar + "\nentry=" + entry + "\n");
    }

    /** Whether a concrete, non-initializer method of the class uses an arithmetic instruction; false for unparsable bytes. */
    public static boolean promising(byte[] bytes) {
        // Arrays shorter than eight bytes are rejected before ASM sees them; the one-element array
        // lets the anonymous visitor set a flag from inside its callbacks.
        if (bytes == null || bytes.length < 8) return false;
        boolean[] supported = new boolean[] { false };
        try {
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public MethodVisitor visitMethod(int access, String name,
                        String descriptor, String signature, String[] exceptions) {
                    // Returning null makes ASM skip the body, so constructors, static
                    // initializers, abstract and native methods never count.
                    if (name.startsWith("<") || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                        return null;
                    }
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override public void visitInsn(int opcode) {
                            if (arithmeticSignal(opcode)) supported[0] = true;
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException | LinkageError invalid) {
            // LinkageError is caught alongside runtime errors so that no failure while reading the
            // class escapes this method.
            return false;
        }
        return supported[0];
    }

    /**
     * Covers add, subtract, multiply and divide for all four numeric types, integer and long
     * remainder, bitwise and, or, xor and shifts; float and double remainder, negation and
     * conversions return false.
     */
    public static boolean arithmeticSignal(int opcode) {
        return switch (opcode) {
            case Opcodes.IADD, Opcodes.LADD, Opcodes.FADD, Opcodes.DADD,
                    Opcodes.ISUB, Opcodes.LSUB, Opcodes.FSUB, Opcodes.DSUB,
                    Opcodes.IMUL, Opcodes.LMUL, Opcodes.FMUL, Opcodes.DMUL,
                    Opcodes.IDIV, Opcodes.LDIV, Opcodes.FDIV, Opcodes.DDIV,
                    Opcodes.IREM, Opcodes.LREM,
                    Opcodes.IAND, Opcodes.LAND, Opcodes.IOR, Opcodes.LOR,
                    Opcodes.IXOR, Opcodes.LXOR, Opcodes.ISHL, Opcodes.ISHR,
                    Opcodes.IUSHR, Opcodes.LSHL, Opcodes.LSHR, Opcodes.LUSHR -> true;
            default -> false;
        };
    }
}
