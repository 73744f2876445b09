// Stand-in for Minecraft's LightChunk: a chunk as the light engine reads it.
package net.minecraft.world.level.chunk;

public interface LightChunk extends net.minecraft.world.level.BlockGetter {
}
