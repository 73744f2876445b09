// Stand-in for Minecraft's PositionalRandomFactory: makes random sources keyed by position (no member is called).
package net.minecraft.world.level.levelgen;

public interface PositionalRandomFactory {
}
