/*
 * Writes a small per-world receipt file under a path derived from pack and world, rewriting it in
 * full on open, on each stage change and on close. At construction, any earlier receipt for the
 * same pack and world that lacks the closed status is copied into a uniquely named recovery file,
 * and the instance remembers that it found one. `stage` may be called repeatedly until the journal
 * is closed. `closeAfterRollback` marks the receipt closed only when both confirmations are true.
 */
package org.evrivel.minimal;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A small per-world session receipt. A previous receipt that was never closed is reported on the
 * next world open only as UNCONFIRMED; it is never described as an attributed crash.
 */
public final class MaintenanceSessionJournal {
    private final Store store;
    private final Scope scope;
    private final Consumer<String> logger;
    private final Path active;
    /**
     * A new random id per instance tells this session's receipt apart from the one it replaces.
     */
    private final String session = UUID.randomUUID().toString();
    private final boolean interrupted;
    private String stage = "WORLD_OPEN";
    private boolean optimizerWitness;
    private boolean closed;

    public MaintenanceSessionJournal(Store store, Scope scope, Consumer<String> logger) throws IOException {
        this.store = store;
        this.scope = scope;
        this.logger = logger;
        // The first 24 characters of a digest of "pack|world" name the state file, so each
        // pack/world pair reuses one path across sessions.
        String key = Digests.sha256(scope.pack() + "|" + scope.world()).substring(0, 24);
        active = Path.of("generated", "maintenance", "session-journal", key + ".state");
        boolean interruptedBefore = false;
        if (store.exists(active)) {
            String past = store.read(active);
            // The old receipt counts as interrupted only if it names this pack and world and has
            // no closed-confirmed status line. Its full text, prefixed with a digest of it, is
            // kept in a recovery file named with time and a random id so that it is not
            // overwritten.
            if (past.contains("pack=" + scope.pack() + "\n")
                    && past.contains("world=" + scope.world() + "\n")
                    && !past.contains("status=CLOSED_CONFIRMED\n")) {
                interruptedBefore = true;
                store.text(Path.of("readable", "maintenance", "recovery",
                        "interrupted-" + Instant.now().toEpochMilli() + "-" + UUID.randomUUID() + ".txt"),
                        "AO_PREVIOUS_SESSION_UNCONFIRMED_V1\n"
                                + "observation=TERMINAL_RECEIPT_ABSENT\n"
                                + "attribution=UNKNOWN_MAY_INCLUDE_EXTERNAL_CRASH_OR_PROCESS_KILL\n"
                                + "grants=NOT_TRANSFERRED_NO_REACTIVATION_AUTHORIZED\n"
                                + "previous_receipt_sha256=" + Digests.sha256(past) + "\n"
                                + past);
                logger.accept("AO_MINIMAL phase=PREVIOUS_SESSION_INTERRUPTED status=UNCONFIRMED_NOT_CRASH_ATTRIBUTION");
            }
        }
        interrupted = interruptedBefore;
        // Overwrites the earlier receipt, so the check above must read it before this call.
        write("OPEN_UNVERIFIED");
    }

    public synchronized boolean previousInterrupted() { return interrupted; }

    public synchronized void stage(String newStage, boolean physicalOptimizerWitnessed) throws IOException {
        if (closed) throw new IOException("Closed journal");
        // Stages are 1 to 80 characters of uppercase letters, digits or underscore. Null or
        // anything else throws.
        if (newStage == null || !newStage.matches("[A-Z0-9_]{1,80}")) {
            throw new IllegalArgumentException("Invalid stage");
        }
        stage = newStage;
        // The witness flag is cumulative: once true, it stays true in every later receipt.
        optimizerWitness |= physicalOptimizerWitnessed;
        write("OPEN_UNVERIFIED");
    }

    public synchronized void closeAfterRollback(boolean rollbackConfirmed, boolean writersDrained) throws IOException {
        if (closed) return;
        stage = "TERMINAL_ROLLBACK_ATTEMPTED";
        // Without both confirmations the receipt stays open, so the next world open reports it as
        // interrupted. The method can be called again later to try closing.
        if (rollbackConfirmed && writersDrained) {
            write("CLOSED_CONFIRMED");
            closed = true;
            logger.accept("AO_MINIMAL phase=SESSION_JOURNAL_CLOSED status=CONFIRMED");
        } else {
            write("OPEN_UNVERIFIED");
            logger.accept("AO_MINIMAL phase=SESSION_CLOSURE_PENDING reason=rollback_or_writers_unconfirmed");
        }
    }

    /**
     * Each call replaces the whole file with the current stage, witness flag and given status.
     */
    private void write(String status) throws IOException {
        store.text(active,
                "AO_SESSION_JOURNAL_V1\nwhen=" + Instant.now() + "\nsession=" + session
                        + "\npack=" + scope.pack() + "\nworld=" + scope.world()
                        + "\nstage=" + stage
                        + "\nphysical_optimizer_witness=" + optimizerWitness
                        + "\nstatus=" + status + "\n");
    }
}
