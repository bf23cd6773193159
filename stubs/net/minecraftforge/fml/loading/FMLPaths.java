package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Stand-in for Forge's well-known paths, laid under the game directory by the host's loader. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        // Only resolves the paths, where Forge's loadAbsolutePaths also creates directories such
        // as config.
        for (FMLPaths path : values()) path.absolute = gameDirectory.resolve(path.relative).toAbsolutePath().normalize();
    }

    public Path get() {
        return absolute;
    }
}
