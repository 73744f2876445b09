// Stand-in for Minecraft's LevelTickAccess: a level's schedule of block or fluid ticks.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {

    /** clearArea: drops the scheduled ticks inside the box (the stand-in's views keep none) */
    default void m_193234_(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
    }
}
