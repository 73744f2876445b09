// Stand-in for Minecraft's SuspiciousStewItem: the suspicious stew, a bowl food with an effect.
package net.minecraft.world.item;

public class SuspiciousStewItem extends BowlFoodItem {
    public SuspiciousStewItem(Item.Properties properties) {
        super(properties);
    }
}
