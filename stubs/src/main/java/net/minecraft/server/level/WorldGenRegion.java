// Stand-in for Minecraft's WorldGenRegion: the view of a few chunks that world generation writes through (the stand-in generates no worlds, so no region is made by the host).
package net.minecraft.server.level;

public abstract class WorldGenRegion implements net.minecraft.world.level.WorldGenLevel {
    private final ServerLevel level;

    protected WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    /** getLevel */
    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    /** getLevel (readable name of m_6018_). */
    public ServerLevel getLevel() {
        return level;
    }
}
