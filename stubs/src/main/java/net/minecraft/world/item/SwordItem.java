// Stand-in for Minecraft's SwordItem: a melee weapon of a tool material, with its damage and attack speed.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, properties);
    }
}
