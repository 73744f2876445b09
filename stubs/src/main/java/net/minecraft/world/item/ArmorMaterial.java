// Stand-in for Minecraft's ArmorMaterial: the stats an armor set shares.
package net.minecraft.world.item;

public interface ArmorMaterial {
}
