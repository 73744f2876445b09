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

    /** hasSkyLight: dimensions without a ceiling are lit by the sky */
    public boolean f_223549_() {
        return !hasCeiling;
    }

    /** hasFixedTime: the stand-in's dimensions all follow the day clock */
    public boolean m_63967_() {
        return false;
    }

    /** timeOfDay: the fraction (0..1) of the day cycle the time stands at, noon at 0 (a day is 24000 ticks) */
    public float m_63904_(long dayTime) {
        double fraction = Math.floorMod(dayTime, 24000L) / 24000.0D - 0.25D;
        return (float) (fraction < 0.0D ? fraction + 1.0D : fraction);
    }

    /** natural: whether beds, compasses and the like work as in the overworld (dimensions without a ceiling) */
    public boolean f_63858_() {
        return !hasCeiling;
    }

    /** getStorageFolder (readable name of m_196975_) */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path worldFolder) {
        return m_196975_(dimension, worldFolder);
    }
}
