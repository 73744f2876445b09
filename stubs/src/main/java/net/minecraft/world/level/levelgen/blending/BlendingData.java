// Stand-in for Minecraft's BlendingData: how a new chunk blends into old terrain beside it (the stand-in never blends; callers pass null).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
