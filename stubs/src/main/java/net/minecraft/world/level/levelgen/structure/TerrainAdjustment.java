// Stand-in for Minecraft's TerrainAdjustment: how the terrain around a structure piece is shaped.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE
}
