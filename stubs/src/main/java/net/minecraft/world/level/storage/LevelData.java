// Stand-in for Minecraft's LevelData: the saved settings of a level (spawn, time, weather).
package net.minecraft.world.level.storage;

public interface LevelData {
}
