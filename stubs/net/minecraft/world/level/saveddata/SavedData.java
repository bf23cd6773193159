package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for Minecraft's saved data: world data that is written back to disk when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setClean() {
        dirty = false;
    }
}
