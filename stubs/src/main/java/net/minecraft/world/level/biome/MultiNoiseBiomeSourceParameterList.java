// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: a named preset of climate points for a multi-noise biome source.
package net.minecraft.world.level.biome;

public class MultiNoiseBiomeSourceParameterList {
}
