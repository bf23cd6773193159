/*
 * Checks AOMaintenanceWorldData against a MinecraftServer over a temporary world folder, where
 * each scope's record is a file under data named by its pack and world digests. The first test
 * builds records on disk by saving, moving and hand-writing gzip NBT, then expects open to refuse
 * each bad one. The second walks one scope through observe, compare-and-write and
 * compare-and-rollback, expecting every stale or repeated step to be refused.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import org.evrivel.minimal.MaintenanceWorldCommitBridge.Observation;
import org.evrivel.minimal.Scope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AOMaintenanceWorldData: bound to one scope and the server thread, and writes only from its latest observation. */
class WorldDataTest {
    @TempDir Path world;
    /**
     * Both scopes share one mod list and loader and differ only in world path, so their pack
     * digests match and their world digests differ.
     */
    private final Scope scope = Scope.of(List.of("forge@47.2.0"), "/worlds/a", "forge:1.20.1");
    private final Scope other = Scope.of(List.of("forge@47.2.0"), "/worlds/b", "forge:1.20.1");

    /**
     * The record file name for a scope; the test builds it to move and overwrite records on disk.
     */
    private Path record(Scope s) { return world.resolve("data/adaptive_optimization_maintenance_" + s.pack() + "_" + s.world() + ".dat"); }

    @Test void openRefusesAnotherThreadAnotherScopeAndACorruptRecord() throws Exception {
        MinecraftServer server = new MinecraftServer(world);
        // open runs on a pool thread here, not on the thread that created the server.
        CompletableFuture<AOMaintenanceWorldData> offThread = CompletableFuture.supplyAsync(() -> AOMaintenanceWorldData.open(server, scope));
        // join wraps the failure in CompletionException; its cause must be the
        // IllegalStateException that open threw.
        assertTrue(assertThrows(CompletionException.class, offThread::join).getCause() instanceof IllegalStateException);
        AOMaintenanceWorldData data = AOMaintenanceWorldData.open(server, scope);
        assertEquals(scope, data.scope());
        // Puts the record on disk; the move below throws if the file is absent.
        server.m_129783_().m_8895_().save();
        // The file now bears other's name but holds scope's record, so opening it for other must
        // fail.
        Files.move(record(scope), record(other));
        assertThrows(IllegalStateException.class, () -> AOMaintenanceWorldData.open(new MinecraftServer(world), other));
        CompoundTag corrupt = new CompoundTag();
        // Right pack and world but version -1, so the version is what makes this record bad.
        corrupt.m_128359_("pack", scope.pack());
        corrupt.m_128359_("world", scope.world());
        corrupt.m_128356_("version", -1L);
        // Written as gzip over CompoundTag's own layout; closing the stream finishes the gzip
        // trailer before the next open reads it.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(record(scope))))) { corrupt.write(out); }
        assertThrows(IllegalStateException.class, () -> AOMaintenanceWorldData.open(new MinecraftServer(world), scope));
    }

    @Test void writesAndRollbacksRefuseStaleObservations() {
        AOMaintenanceWorldData data = AOMaintenanceWorldData.open(new MinecraftServer(world), scope);
        // Two observations in a row: only the latest may write, so first is refused below although
        // nothing changed between them.
        Observation first = data.observe();
        Observation latest = data.observe();
        assertFalse(data.compareAndWrite(first, 5L, "plan-a"));
        // A blank plan is refused even with the latest observation.
        assertFalse(data.compareAndWrite(latest, 5L, " "));
        assertTrue(data.compareAndWrite(latest, 5L, "plan-a"));
        // The same plan cannot write again, even from a fresh observation.
        assertFalse(data.compareAndWrite(data.observe(), 6L, "plan-a"));
        Observation committed = data.observe();
        assertEquals(5L, committed.value());
        // Refused because plan-b never wrote.
        assertFalse(data.compareAndRollback(committed.version(), committed.reads(), 5L, 0L, "plan-b"));
        // Refused because reads minus one is the count of an older observation.
        assertFalse(data.compareAndRollback(committed.version(), committed.reads() - 1, 5L, 0L, "plan-a"));
        assertTrue(data.compareAndRollback(committed.version(), committed.reads(), 5L, 0L, "plan-a"));
        // The same rollback cannot run twice.
        assertFalse(data.compareAndRollback(committed.version(), committed.reads(), 0L, 0L, "plan-a"));
        Observation reversed = data.observe();
        assertEquals(0L, reversed.value());
        // A plan that was rolled back cannot be written again.
        assertFalse(data.compareAndWrite(reversed, 7L, "plan-a"));
    }
}
