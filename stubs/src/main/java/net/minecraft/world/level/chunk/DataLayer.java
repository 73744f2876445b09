// Stand-in for Minecraft's DataLayer: one section's light values (the stand-in keeps none).
package net.minecraft.world.level.chunk;

public class DataLayer {
}
