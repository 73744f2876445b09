// Stand-in for Minecraft's DerivedLevelData: the level data of a secondary dimension, which shares the overworld's time and weather.
package net.minecraft.world.level.storage;

public class DerivedLevelData implements LevelData {
}
