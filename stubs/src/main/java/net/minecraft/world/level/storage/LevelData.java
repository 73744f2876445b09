// Stand-in for Minecraft's LevelData: the saved settings of a level (spawn, time, weather).
package net.minecraft.world.level.storage;

public interface LevelData {
    /** getDayTime: the saved time of day in ticks (plain data has none of its own) */
    default long m_6792_() {
        return 0L;
    }
}
