// Stand-in for Minecraft's BlockPathTypes: how a mob's path finder rates a block.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    BLOCKED, WALKABLE, WATER, TRAPDOOR, POWDER_SNOW, DANGER_POWDER_SNOW, DANGER_OTHER, DOOR_WOOD_CLOSED,
    DOOR_IRON_CLOSED, DOOR_OPEN,
    /** A fence-like block mobs path around, not over. */
    FENCE
}
