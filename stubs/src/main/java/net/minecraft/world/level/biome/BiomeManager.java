// Stand-in for Minecraft's BiomeManager: looks up the biome at block positions of a level view.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final net.minecraft.world.level.LevelReader source;

    public BiomeManager(net.minecraft.world.level.LevelReader source) {
        this.source = source;
    }

    /** The level view biomes are read from. */
    public net.minecraft.world.level.LevelReader source() {
        return source;
    }
}
