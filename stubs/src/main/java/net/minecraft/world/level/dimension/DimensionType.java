// Stand-in for Minecraft's DimensionType: the fixed properties a dimension is made with (ceiling, logical height, sky
// light, natural, lowest row and height).
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean hasCeiling;
    private final int logicalHeight;

    public DimensionType(boolean hasCeiling, int logicalHeight) {
        this(hasCeiling, logicalHeight, !hasCeiling, !hasCeiling, -64, 384);
    }

    private final boolean hasSkyLight;
    private final boolean natural;
    private final int minY;
    private final int height;

    /** A type as a dimension_type file declares it: its ceiling, logical height, sky light, natural flag, min_y and height. */
    public DimensionType(boolean hasCeiling, int logicalHeight, boolean hasSkyLight, boolean natural, int minY, int height) {
        this.hasCeiling = hasCeiling;
        this.logicalHeight = logicalHeight;
        this.hasSkyLight = hasSkyLight;
        this.natural = natural;
        this.minY = minY;
        this.height = height;
    }

    /** minY: the lowest block row */
    public int minY() {
        return minY;
    }

    /** height: how many block rows the dimension has */
    public int height() {
        return height;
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

    /** hasSkyLight */
    public boolean f_223549_() {
        return hasSkyLight;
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

    /** natural: whether beds, compasses and the like work as in the overworld */
    public boolean f_63858_() {
        return natural;
    }

    /** getStorageFolder (readable name of m_196975_) */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path worldFolder) {
        return m_196975_(dimension, worldFolder);
    }
}
