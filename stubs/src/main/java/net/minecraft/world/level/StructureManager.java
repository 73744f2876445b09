// Stand-in for Minecraft's StructureManager: the level's view of structure starts (the stand-in holds none).
package net.minecraft.world.level;

public class StructureManager {

    /** forWorldGenRegion: the view of structure starts for one generation region (the stand-in holds none, so a fresh empty view). */
    public StructureManager m_220468_(net.minecraft.server.level.WorldGenRegion region) {
        return new StructureManager();
    }
}
