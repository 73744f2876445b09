// Stand-in for Minecraft's BowlFoodItem: a food served in a bowl (stews, soups).
package net.minecraft.world.item;

public class BowlFoodItem extends Item {
    public BowlFoodItem(Item.Properties properties) {
        super(properties);
    }
}
