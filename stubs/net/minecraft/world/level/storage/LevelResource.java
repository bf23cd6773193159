package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's level resource: a path inside the world folder. */
public final class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
