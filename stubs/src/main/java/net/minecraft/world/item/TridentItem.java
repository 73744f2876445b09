// Stand-in for Minecraft's TridentItem: the trident, thrown or swung.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
