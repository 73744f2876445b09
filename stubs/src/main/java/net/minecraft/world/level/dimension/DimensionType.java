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
}
