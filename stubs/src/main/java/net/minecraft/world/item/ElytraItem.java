// Stand-in for Minecraft's ElytraItem: the elytra, worn in the chest slot for gliding.
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Item.Properties properties) {
        super(properties);
    }
}
