// Stand-in for Minecraft's SpawnEggItem: an item that spawns a creature where it is used.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
