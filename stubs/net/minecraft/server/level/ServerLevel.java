package net.minecraft.server.level;

import net.minecraft.world.level.storage.DimensionDataStorage;

/** Stand-in for Minecraft's server level: only its data storage. */
public class ServerLevel {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(DimensionDataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }
}
