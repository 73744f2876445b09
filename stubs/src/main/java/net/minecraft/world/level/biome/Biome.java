// Stand-in for Minecraft's Biome: a biome (only its identity is used here).
package net.minecraft.world.level.biome;

public class Biome {
}
