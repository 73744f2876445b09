// Stand-in for Minecraft's MoverType: what caused an entity's move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
