// Stand-in for Minecraft's BedPart: the head or foot block of a bed.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
