package net.minecraftforge.fml;

import java.util.List;

/** Stand-in for Forge's list of loaded mods, set by the host's loader. */
public final class ModList {
    public record ModInfo(String modId, String version) {
        public String getModId() {
            return modId;
        }

        /**
         * Returns a plain string here, unlike Forge, which returns an ArtifactVersion.
         */
        public String getVersion() {
            return version;
        }
    }

    private static volatile ModList instance;
    private final List<ModInfo> mods;

    private ModList(List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static ModList of(List<ModInfo> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
