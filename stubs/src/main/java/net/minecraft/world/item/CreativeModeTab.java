// Stand-in for Minecraft's CreativeModeTab: one tab of the creative inventory.
package net.minecraft.world.item;

public class CreativeModeTab {
}
