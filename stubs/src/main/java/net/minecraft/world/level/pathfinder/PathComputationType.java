// Stand-in for Minecraft's PathComputationType: how a path is travelled (walking, swimming, flying).
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
