// Stand-in for Minecraft's DimensionType: the fixed properties a dimension is made with (ceiling, logical height).
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;
    private final int logicalHeight;

    public DimensionType(boolean hasCeiling, int logicalHeight) {
        this.hasCeiling = hasCeiling;
        this.logicalHeight = logicalHeight;
    }

    /** hasCeiling */
    public boolean f_63856_() {
        return hasCeiling;
    }

    /** logicalHeight: how far above the floor portals and teleports may reach */
    public int f_63865_() {
        return logicalHeight;
    }

    /** getStorageFolder: the overworld saves in the world folder, other dimensions under dimensions/<namespace>/<path> */
    public static java.nio.file.Path m_196975_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path worldFolder) {
        if (dimension == net.minecraft.world.level.Level.f_46428_) return worldFolder;
        net.minecraft.resources.ResourceLocation id = dimension.m_135782_();
        return worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
    }
}
