// Stand-in for Minecraft's WorldData: a world's saved data (overworld state and creation options).
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldData {
    private final ServerLevelData overworldData = new ServerLevelData();
    private final WorldOptions options;

    public WorldData(WorldOptions options) {
        this.options = options;
    }

    /** overworldData */
    public ServerLevelData m_5996_() {
        return overworldData;
    }

    /** worldGenOptions */
    public WorldOptions m_246337_() {
        return options;
    }

    /** getLevelName: the world's name (the stand-in host runs one world named "world") */
    public String m_5462_() {
        return "world";
    }
}
