// Stand-in for Minecraft's DyeColor: the dye colours (the ones the mod names: white, and black, the default ink).
package net.minecraft.world.item;

public enum DyeColor {
    WHITE,
    BLACK
}
