// Stand-in for Minecraft's LevelResource: a named place inside a world's save directory.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the save directory itself */
    public static final LevelResource f_78182_ = new LevelResource(".");

    /** PLAYER_DATA_DIR: where players' saved data lies */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    /** PLAYER_ADVANCEMENTS_DIR: where players' advancements lie (host use) */
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** The path relative to the save directory. */
    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }

    /** ROOT (readable name of f_78182_) */
    public static final LevelResource ROOT = f_78182_;
}
