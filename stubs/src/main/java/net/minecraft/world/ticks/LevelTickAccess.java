// Stand-in for Minecraft's LevelTickAccess: a level's schedule of block or fluid ticks.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
}
