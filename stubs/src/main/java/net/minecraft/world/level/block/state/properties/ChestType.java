// Stand-in for Minecraft's ChestType: a single chest or a half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
