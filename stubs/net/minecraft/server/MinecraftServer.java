package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Stand-in for Minecraft's integrated (single-player) server: its world folder, its overworld's
 * data storage, its tick count and the thread that runs it (the one that created it).
 */
public class MinecraftServer {
    private final Path worldPath;
    private final ServerLevel overworld;
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.overworld = new ServerLevel(new DimensionDataStorage(worldPath.resolve("data")));
    }

    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    public boolean m_6982_() {
        return false;
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    /** One server tick: posts START, advances the tick count, posts END. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        // Only the tick count advances between the two events, where a real tick also ticks the
        // levels and autosaves.
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
