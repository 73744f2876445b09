// Stand-in for Minecraft's NoiseSettings: the vertical extent of a noise generator's terrain.
package net.minecraft.world.level.levelgen;

/**
 * @param minY the lowest block y
 * @param height how many blocks tall the terrain is
 */
public record NoiseSettings(int minY, int height) {
}
