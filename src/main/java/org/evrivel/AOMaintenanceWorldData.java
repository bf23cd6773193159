/*
 * Keeps one scope's persisted counter state (a value, a write version, a read generation and the
 * last plan id) and lets a single thread observe it and apply compare-and-set writes and
 * rollbacks. open fetches or creates the instance through the server under an identity built from
 * the scope's pack and world. On first use it binds that instance to the scope and the calling
 * thread, and later opens must match both. Each observe bumps the read generation, and each
 * successful write or rollback bumps version and calls m_77762_.
 */
package org.evrivel;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.evrivel.minimal.MaintenanceWorldCommitBridge;
import org.evrivel.minimal.Scope;

/** AO-owned per-world state, bound to one scope and to the server thread that opened it. */
public final class AOMaintenanceWorldData extends SavedData
        implements MaintenanceWorldCommitBridge.WorldPort {
    private String pack = "";
    private String world = "";
    private long state;
    private long version;
    private long reads;
    private String lastPlanId = "";
    private Scope bound;
    private Thread owner;

    private AOMaintenanceWorldData() {
    }

    /**
     * Rebuilds the persisted fields under the same keys m_7176_ writes; bound and owner are not
     * stored, so a loaded instance always starts unbound until open binds it.
     */
    private static AOMaintenanceWorldData load(CompoundTag tag) {
        AOMaintenanceWorldData value = new AOMaintenanceWorldData();
        value.pack = tag.m_128461_("pack");
        value.world = tag.m_128461_("world");
        value.state = tag.m_128454_("value");
        value.version = tag.m_128454_("version");
        value.reads = tag.m_128454_("reads");
        value.lastPlanId = tag.m_128461_("last_plan");
        return value;
    }

    public static AOMaintenanceWorldData open(MinecraftServer server, Scope scope) {
        Objects.requireNonNull(server);
        Objects.requireNonNull(scope);
        if (!server.m_18695_()) {
            throw new IllegalStateException("SavedData opened off server thread");
        }
        // Identity of the stored entry, e.g. pack "a" and world "b" give
        // adaptive_optimization_maintenance_a_b.
        String identity = "adaptive_optimization_maintenance_" + scope.pack() + "_"
                + scope.world();
        AOMaintenanceWorldData value = server.m_129783_().m_8895_().m_164861_(
                AOMaintenanceWorldData::load, AOMaintenanceWorldData::new, identity);
        // First open of this instance: check the persisted content before binding. A non-empty
        // pack means the entry was written before, so its pack and world must equal the scope's
        // exactly; a negative version or read count is rejected.
        if (value.bound == null) {
            if (!value.pack.isEmpty()
                    && (!scope.pack().equals(value.pack)
                    || !scope.world().equals(value.world))) {
                throw new IllegalStateException("SavedData scope changed; refusing inherited state");
            }
            if (value.version < 0L || value.reads < 0L) {
                throw new IllegalStateException("Invalid persisted SavedData version");
            }
            value.bound = scope;
            value.owner = Thread.currentThread();
            // An empty pack marks a fresh entry; the scope is recorded and m_77762_ is called so
            // these identity fields are kept with the entry.
            if (value.pack.isEmpty()) {
                value.pack = scope.pack();
                value.world = scope.world();
                value.m_77762_();
            }
        } else if (!value.bound.equals(scope)
                || value.owner != Thread.currentThread()) {
            // Already bound: an open with a different scope or from another thread throws instead
            // of sharing the instance.
            throw new IllegalStateException("SavedData ownership mismatch");
        }
        return value;
    }

    @Override
    public Scope scope() {
        return bound;
    }

    @Override
    public boolean isOwnerThread() {
        return bound != null && Thread.currentThread() == owner;
    }

    private void ownerCheck() {
        if (!isOwnerThread()) {
            throw new IllegalStateException("Not the world owner thread");
        }
    }

    @Override
    public MaintenanceWorldCommitBridge.Observation observe() {
        ownerCheck();
        // Checked before incrementing so reads never wraps to a negative value, which open would
        // reject on the next load.
        if (reads == Long.MAX_VALUE) {
            throw new IllegalStateException("World read generation exhausted");
        }
        reads++;
        return new MaintenanceWorldCommitBridge.Observation(
                bound, state, version, reads, lastPlanId);
    }

    @Override
    public boolean compareAndWrite(
            MaintenanceWorldCommitBridge.Observation expected, long value, String planId) {
        ownerCheck();
        // Every condition must hold for the write. Scope and last plan must match, planId must be
        // non-blank and differ from the last plan so the same plan cannot be applied twice in a
        // row, and version, state and reads must be unchanged. Because observe increments reads,
        // any observe after expected makes this return false.
        if (expected == null || !bound.equals(expected.scope())
                || version == Long.MAX_VALUE
                || !expected.lastPlanId().equals(lastPlanId)
                || planId == null || planId.isBlank()
                || lastPlanId.equals(planId)
                || version != expected.version() || state != expected.value()
                || reads != expected.reads()) {
            return false;
        }
        state = value;
        version++;
        lastPlanId = planId;
        m_77762_();
        return true;
    }

    @Override
    public boolean compareAndRollback(long commitVersion, long commitReads,
            long expectedValue, long oldValue, String planId) {
        ownerCheck();
        // Only undoes the write it matches: version, reads and state must equal the values left by
        // that commit, and lastPlanId must still be its plan. lastPlanId stays as planId, so
        // compareAndWrite still refuses that same plan afterwards.
        if (version == Long.MAX_VALUE || version != commitVersion
                || reads != commitReads || state != expectedValue
                || !lastPlanId.equals(planId)) {
            return false;
        }
        state = oldValue;
        // Version advances on rollback too, so an observation taken before it no longer matches.
        version++;
        m_77762_();
        return true;
    }

    /**
     * Writes every persisted field; state is stored under the key "value", matching load.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("pack", pack);
        tag.m_128359_("world", world);
        tag.m_128356_("value", state);
        tag.m_128356_("version", version);
        tag.m_128356_("reads", reads);
        tag.m_128359_("last_plan", lastPlanId);
        return tag;
    }
}
